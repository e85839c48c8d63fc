package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Class which encapsulates logic for checking the certificate's key usage and extended key
 * usage.
 */
class CertUsageChecker {

    private static final String purposeCertType;

    private static final String requiredCertTypeEkuOid;

    private static final String tertiaryEkuOid;

    // critical extension ignored by every check
    private static final String commonCriticalOid;

    private static final String optionalCertTypeEkuOid;

    // EKU OID to represent if any purpose is allowed
    private static final String anyEkuOid;

    private static final String requiredEkuOid;

    private static final String optionalCertType;

    // decoded but not used by any check
    private static final String auxiliaryOid;

    private static final String requiredCertType;

    private static final String primaryEkuOid;
    private static final String secondaryEkuOid;

    private static final int digitalSignatureBit = 0;
    private static final int keyEnciphermentBit = 2;
    private static final int keyAgreementBit = 4;

    private static final Collection<String> encryptionPurposes;
    private static final Collection<String> signingPurposes;
    private static final Collection<String> agreementPurposes;

    // decoded string table: usage names, messages and extension OIDs
    private static final String[] strings;

    static {
        requiredCertType = decode("");
        secondaryEkuOid = decode("");
        optionalCertType = decode("");
        requiredEkuOid = decode("");
        auxiliaryOid = decode("");
        optionalCertTypeEkuOid = decode("");
        anyEkuOid = decode("");
        requiredCertTypeEkuOid = decode("");
        purposeCertType = decode("");
        tertiaryEkuOid = decode("");
        primaryEkuOid = decode("");
        commonCriticalOid = decode("");

        String[] table = new String[23];
        table[0] = decode("");
        table[1] = decode("");
        table[2] = decode("");
        table[3] = decode("");
        table[4] = decode("");
        table[5] = decode("");
        table[6] = decode("");
        table[7] = decode("");
        table[8] = decode("");
        table[9] = decode("");
        table[10] = decode("");
        table[11] = decode("");
        table[12] = decode("");
        table[13] = decode("");
        table[14] = decode("");
        table[15] = decode("");
        table[16] = decode("");
        table[17] = decode("");
        table[18] = decode("");
        table[19] = decode("");
        table[20] = decode("");
        table[21] = decode("");
        table[22] = decode("");
        strings = table;

        String[] signing = new String[6];
        signing[0] = decode("");
        signing[1] = decode("");
        signing[2] = decode("");
        signing[3] = decode("");
        signing[4] = decode("");
        signing[5] = decode("");
        signingPurposes = Arrays.asList(signing);

        String[] encryption = new String[1];
        encryption[0] = decode("");
        encryptionPurposes = Arrays.asList(encryption);

        String[] agreement = new String[4];
        agreement[0] = decode("");
        agreement[1] = decode("");
        agreement[2] = decode("");
        agreement[3] = decode("");
        agreementPurposes = Arrays.asList(agreement);
    }

    private final String usage;
    private final String name;

    private CertUsageChecker(String name, String usage) {
        this.name = name;
        this.usage = usage;
    }

    /**
     * Creates a new certificate usage checker with the specified name and the specified usage.
     */
    static CertUsageChecker create(String name, String usage) {
        return new CertUsageChecker(name, usage);
    }

    /**
     * Checks the key usage and extended key usage extensions on this certificate according to the
     * {@code authType} and the currently configured usage.
     */
    void check(X509Certificate certificate, Object authType) throws CertificateException {

        // this usage needs no checks
        if (usage.equals(strings[3])) {
            return;
        }

        // Check the cert based on the usage policy.
        if (usage.equals(strings[0]))
            checkByPurpose(certificate, (String) authType);
        else if (usage.equals(strings[6]))
            checkWithRequiredCertType(certificate);
        else if (usage.equals(strings[5]))
            checkWithOptionalCertType(certificate);
        else if (usage.equals(strings[7]))
            checkWithOptionalCertType(certificate);
        else if (usage.equals(strings[2]))
            checkWithOptionalCertType(certificate);
        else if (usage.equals(strings[4]))
            checkWithRequiredEku(certificate);
        else
        // unknown usage
            throw new CertificateException(strings[1] + usage);

    }

    /**
     * Gets the certificate's explicitly marked critical extensions.
     * 
     * Returns an empty set if there are no marked extensions (rather than null).
     */
    private Set<String> getCriticalExtensions(X509Certificate certificate) {
        Set<String> ext = certificate.getCriticalExtensionOIDs();
        if (ext == null)
            ext = Collections.emptySet();
        return ext;
    }

    /**
     * Checks whether ExtendedKeyUsage allows the given purpose.
     * 
     * <p>
     * If ExtendedKeyUsage is absent, any usage is allowed.
     * 
     * @param certificate - cert to be checked
     * @param ext - the set of extensions marked critical (not examined)
     * @param mustInclude - a purpose OID that must be present
     * @return true if the extension is absent, or 'anyKeyUsage' or the purpose OID is present in it
     */
    private boolean hasExtendedKeyUsage(X509Certificate certificate, Set<String> ext,
            String mustInclude) throws CertificateException {

        // List of ExtendedKeyUsage OIDs will be 'null' if extension is not present
        List<String> extendedKeyUsage = certificate.getExtendedKeyUsage();
        if (extendedKeyUsage == null)
            return true;

        // if ExtendedKeyUsage present, check if purpose is allowed
        return extendedKeyUsage.contains(mustInclude) || extendedKeyUsage.contains(anyEkuOid);
    }

    /**
     * Examines the KeyUsage extension and determines if the key usage is allowed.
     * 
     * If the extension is not present, any usage is allowed.
     * 
     * @param certificate - the cert whose key usage should be examined
     * @param bit - the keyUsage bit that should be true
     * @return true if the bit is set or KeyUsage is absent
     */
    private boolean hasKeyUsage(X509Certificate certificate, int bit) throws CertificateException {

        // get the boolean array from KeyUsage
        boolean[] keyUsage = certificate.getKeyUsage();
        if (keyUsage == null)
            return true;

        // check to see if boolean array is long enough and the requested bit is set
        return keyUsage.length > bit && keyUsage[bit];
    }

    /**
     * Checks digital signature key usage, the extended key usage and the Netscape certificate
     * type of this certificate.
     * 
     * @param certificate - the certificate to check
     * @throws ChainValidationException if the certificate is not allowed to be used for this purpose
     */
    private void checkWithRequiredCertType(X509Certificate certificate) throws CertificateException {

        // this is the set of all non-null extensions marked critical
        Set<String> ext = getCriticalExtensions(certificate);

        // KeyUsage must contain digital signature
        if (!hasKeyUsage(certificate, digitalSignatureBit))
            throw new ChainValidationException(strings[11],
                    ChainValidationException.reasonInvalidPath, certificate);

        if (!hasExtendedKeyUsage(certificate, ext, requiredCertTypeEkuOid))
            throw new ChainValidationException(strings[16],
                    ChainValidationException.reasonInvalidPath, certificate);

        if (!CertChainValidator.hasNetscapeCertType(certificate, requiredCertType))
            throw new ChainValidationException(strings[17],
                    ChainValidationException.reasonInvalidPath, certificate);

        // Ignore these critical extensions
        ext.remove(strings[12]);
        ext.remove(commonCriticalOid);
        ext.remove(strings[10]);
        removeIgnoredExtension(ext);

    }

    /**
     * Checks whether this certificate is allowed to be used for the specified purpose.
     * 
     * @param certificate - the certificate to check
     * @throws ChainValidationException if the certificate is not allowed to be used for this purpose
     */
    private void checkByPurpose(X509Certificate certificate, String purpose)
            throws CertificateException {

        // KeyUsage should have the bit for the purpose and match the ExtendedKeyUsage

        // this is the set of all non-null extensions marked critical
        Set<String> ext = getCriticalExtensions(certificate);

        // KeyUsage must contain appropriate bit

        if (encryptionPurposes.contains(purpose)) {
            if (!hasKeyUsage(certificate, keyEnciphermentBit))
                throw new ChainValidationException(strings[21],
                        ChainValidationException.reasonInvalidPath, certificate);
        }
        else if (signingPurposes.contains(purpose)) {
            if (!hasKeyUsage(certificate, digitalSignatureBit))
                throw new ChainValidationException(strings[11],
                        ChainValidationException.reasonInvalidPath, certificate);
        }
        else if (agreementPurposes.contains(purpose)) {
            if (!hasKeyUsage(certificate, keyAgreementBit))
                throw new ChainValidationException(strings[22],
                        ChainValidationException.reasonInvalidPath, certificate);
        }
        else
        // Purpose is not recognized.
            throw new CertificateException(strings[20] + purpose);

        // Content of extended key usage must match one of the primary, secondary, or tertiary OIDs
        if (!(hasExtendedKeyUsage(certificate, ext, primaryEkuOid)
                || hasExtendedKeyUsage(certificate, ext, secondaryEkuOid) || hasExtendedKeyUsage(
                certificate, ext, tertiaryEkuOid)))
            throw new ChainValidationException(strings[19],
                    ChainValidationException.reasonInvalidPath, certificate);

        // netscape cert type must match
        if (!CertChainValidator.hasNetscapeCertType(certificate, purposeCertType))
            throw new ChainValidationException(strings[18],
                    ChainValidationException.reasonInvalidPath, certificate);

        ext.remove(strings[12]);
        ext.remove(commonCriticalOid);
        ext.remove(strings[10]);
        removeIgnoredExtension(ext);
    }

    /**
     * Checks digital signature key usage and the extended key usage of this certificate; the
     * Netscape certificate type is checked for all but one of the usages handled here.
     * 
     * @param certificate - the certificate to check
     * @throws ChainValidationException if the certificate is not allowed to be used for this purpose
     */
    private void checkWithOptionalCertType(X509Certificate certificate) throws CertificateException {

        // this is the set of all non-null extensions marked critical
        Set<String> ext = getCriticalExtensions(certificate);

        // KeyUsage must contain digital signature
        if (!hasKeyUsage(certificate, digitalSignatureBit))
            throw new ChainValidationException(strings[11],
                    ChainValidationException.reasonInvalidPath, certificate);

        if (!hasExtendedKeyUsage(certificate, ext, optionalCertTypeEkuOid))
            throw new ChainValidationException(strings[9],
                    ChainValidationException.reasonInvalidPath, certificate);

        // the cert type is not checked for this usage
        if (!usage.equals(strings[7])) {

            if (!CertChainValidator.hasNetscapeCertType(certificate, optionalCertType))
                throw new ChainValidationException(strings[8],
                        ChainValidationException.reasonInvalidPath, certificate);

            ext.remove(strings[10]);
        }

        // Ignore these critical extensions
        ext.remove(strings[12]);
        ext.remove(commonCriticalOid);
        removeIgnoredExtension(ext);
    }

    private void checkWithRequiredEku(X509Certificate certificate) throws CertificateException {

        // this is the set of all non-null extensions marked critical
        Set<String> ext = getCriticalExtensions(certificate);

        // KeyUsage must contain digital signature
        if (!hasKeyUsage(certificate, digitalSignatureBit))
            throw new ChainValidationException(strings[11],
                    ChainValidationException.reasonInvalidPath, certificate);

        // extended key usage must be specified
        if (certificate.getExtendedKeyUsage() == null)
            throw new ChainValidationException(strings[15],
                    ChainValidationException.reasonInvalidPath, certificate);

        if (!hasExtendedKeyUsage(certificate, ext, requiredEkuOid))
            throw new ChainValidationException(strings[14],
                    ChainValidationException.reasonInvalidPath, certificate);

        // Ignore these critical extensions
        ext.remove(strings[12]);
        ext.remove(commonCriticalOid);
        removeIgnoredExtension(ext);
    }

    /**
     * Removes one further critical extension that is ignored by every check,
     * then refuses the certificate if any critical extension is left.
     */
    private void removeIgnoredExtension(Set<String> ext) throws CertificateException {
        ext.remove(strings[13]);
        if (!ext.isEmpty())
            throw new CertificateException("unrecognized critical extensions " + ext);
    }

    // decodes one entry of the string table
    private static String decode(String encoded) {
        return unmask(toMaskedChars(encoded));
    }

    // single-character strings get an extra mask on their only character
    private static char[] toMaskedChars(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x74;
        }
        return chars;
    }

    // XORs every character with a repeating five-value key
    private static String unmask(char[] chars) {
        int length = chars.length;
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 116;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars).intern();
    }

}
