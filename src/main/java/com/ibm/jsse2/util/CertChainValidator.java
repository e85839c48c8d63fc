/*
 * Validates an X.509 certificate chain against a fixed set of trusted certificates. The
 * constructor indexes the trusted certificates by subject name. validate first calls buildChain,
 * which either cuts the given chain at its first trusted member or appends a trusted issuer of its
 * last certificate, and then walks the result from the anchor down to index 0. Each step checks
 * algorithms, validity dates, issuer name and signature against the next certificate up, and each
 * CA below the anchor goes through checkCertificate, which tracks the remaining path length and
 * rejects critical extensions that no check handled. Failures surface as ChainValidationException
 * carrying a reason and the offending certificate.
 */
package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.cert.AlgorithmChecker;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * A Certificate validator that builds chains in the most ordinary way.
 */
@SuppressWarnings("all")
public final
class CertChainValidator
    extends ValidatorBase
{
    // OIDs related to X.509 extensions that we deal with.
    static final String basicConstraintsOid;
    static final String netscapeCertTypeOid;
    static final String keyUsageOid;
    static final String extendedKeyUsageOid;
    static final String certificatePoliciesOid;
    static final ObjectIdentifier netscapeCertTypeId;

    /**
     * Flag names read from the Netscape cert-type extension by hasNetscapeCertType; which one is
     * required depends on the variant.
     */
    private static final String sslCaType;
    private static final String objectSigningCaType;

    private static final Debug debug;
    
    /**
     * Trusted certificates grouped by subject name and filled once in the constructor; several
     * roots may share one subject, so each key maps to a list and lookups compare whole
     * certificates after matching the name.
     */
    private Map<X500Principal, List<X509Certificate>> certsBySubject;
    private Collection<X509Certificate> trustedCerts;

    /**
     * Roots sharing a subject are appended to the same list in the order the collection yields
     * them, and findTrustedCertificate and buildChain both search this index.
     */
    CertChainValidator(String type, Collection<X509Certificate> roots) {
        super(strings[0], type);
        this.trustedCerts = roots;
        certsBySubject = new HashMap<X500Principal, List<X509Certificate>>();
        for (X509Certificate cert : roots) {
            X500Principal subject = cert.getSubjectX500Principal();
            List<X509Certificate> list = certsBySubject.get(subject);
            if (list == null) {
                list = new ArrayList<X509Certificate>(2);
                certsBySubject.put(subject, list);
            }
            list.add(cert);
        }
    }
    
    @Override
    public Collection<X509Certificate> getTrustedCertificates() {
        return trustedCerts;
    }

    @Override
    X509Certificate[] validate(X509Certificate[] chain, 
        Collection<X509Certificate> additionalTrustedCerts,
        AlgorithmConstraints algorithmConstraints, Object obj) 
        throws CertificateException {
        // An empty chain has no leaf to validate, so it is rejected before buildChain indexes its
        // last element.
        if ((chain == null) || (chain.length == 0)) {
            throw new CertificateException(strings[19]);
        }
        // A preset validationDate wins; otherwise the current time is used for every date check in
        // this call, including issuer selection in buildChain.
        Date validationDate = this.validationDate;
        if (validationDate == null) {
            validationDate = new Date();
        }
        X509Certificate[] newChain = buildChain(chain, validationDate);
        
        // Both checkers are anchored at the last certificate of the built chain, which is the
        // trusted one; the second adds the caller's algorithm constraints and exists only when
        // constraints are given.
        AlgorithmChecker algChecker = 
            new AlgorithmChecker(new TrustAnchor(newChain[newChain.length-1],
                                                                   null));
        AlgorithmChecker limitsChecker = null;
        if (algorithmConstraints != null) {
            limitsChecker = new AlgorithmChecker(
                new TrustAnchor(newChain[newChain.length-1], null), 
                algorithmConstraints);
        }
        
        // Budget of CA certificates that may still follow, starting at the number of certificates
        // below the anchor; checkBasicConstraints lowers it for each CA and caps it by that CA's
        // own path length.
        int allowedCACertPath = newChain.length - 1;
        X509Certificate cert = null;
        X509Certificate signer = null;;
        // Walks downward so each certificate is checked against its signer at i + 1 after that
        // signer has itself been checked. With [leaf, intermediate, root] the loop visits the
        // intermediate (i = 1, signer root) and then the leaf (i = 0, signer intermediate); a
        // single-certificate chain skips the loop entirely.
        for (int i=newChain.length-2; i>=0; i--) {
            signer = newChain[i+1];
            cert = newChain[i];
            
            try {
                algChecker.check(cert, Collections.<String>emptySet());
                if (limitsChecker != null) {
                    limitsChecker.check(cert, Collections.<String>emptySet());
                }
            } catch (CertPathValidatorException e) {
                throw new ChainValidationException(ChainValidationException.reasonPathCheckFailed, cert, e);
            }
            
            // Date checks are skipped for two variants; for all others an expired or not-yet-valid
            // certificate stops validation with the matching reason.
            try {
                if (!variant.equals(strings[13]) &&
                        !variant.equals(strings[12])) {
                    cert.checkValidity(validationDate);
                }
            } catch (CertificateExpiredException e) {
                throw new ChainValidationException(ChainValidationException.reasonExpired,cert);
            } catch (CertificateNotYetValidException e) {
                throw new ChainValidationException(ChainValidationException.reasonNotYetValid,cert);
            }
            
            // A misordered chain is reported as an issuer mismatch here, before any signature is
            // tried.
            if (!cert.getIssuerX500Principal().equals(signer.getSubjectX500Principal())) {
                throw new ChainValidationException(ChainValidationException.reasonIssuerMismatch,cert);
            }
            
            try {
                cert.verify(signer.getPublicKey());
            } catch (GeneralSecurityException e3) {
                throw new ChainValidationException(ChainValidationException.reasonBadSignature,cert,e3);
            }
            
            // the signature is verified; check the extensions of
            // every CA certificate except the first one in the chain
            
            if (i != 0) {
                // Only certificates above the leaf are held to CA rules, and the returned budget
                // carries into the next lower CA. For [leaf, A, B, root] with B's path length 0,
                // the budget goes from 3 to 2 and is capped to 0 at B, so A then fails because no
                // CA step is left.
                allowedCACertPath = checkCertificate(cert, allowedCACertPath);
            }
        }
        
        // for the last certificate of the chain
        int pos = newChain.length - 1;
        X509Certificate endCert = newChain[pos];
        try {
            // The anchor's dates are checked for every variant, unlike those of the certificates
            // below it.
            endCert.checkValidity(validationDate);

        } catch (CertificateExpiredException e) {
            throw new ChainValidationException(ChainValidationException.reasonExpired,endCert);
        } catch (CertificateNotYetValidException e) {
            throw new ChainValidationException(ChainValidationException.reasonNotYetValid,endCert);
        }
        // A lone certificate is both leaf and anchor and is not held to CA rules; a longer chain's
        // anchor is, but only when it is version 3, and the budget it returns is not used.
        if (pos != 0) {
            if (endCert.getVersion() == 3) {
                checkCertificate(endCert, newChain.length - 1);
            }
        }
        return newChain;
    }
    
    /**
     * Each check removes the critical extension OIDs it handles from the set, so anything still in
     * it afterwards is a critical extension no check understood and makes the certificate unusable
     * as a CA. A missing set is treated as empty. The returned value is the path budget from
     * checkBasicConstraints.
     */
    private int checkCertificate(X509Certificate cert,
                                        int allowedCACertPath) 
        throws CertificateException {
        Set<String> criticalOids = cert.getCriticalExtensionOIDs();
        if (criticalOids == null) {
            criticalOids = Collections.emptySet();
        }

        allowedCACertPath = checkBasicConstraints(cert, criticalOids, 
                                                             allowedCACertPath);

        checkKeyUsage(cert, criticalOids);

        checkExtendedKeyUsage(cert, criticalOids);

        if (!criticalOids.isEmpty()) {
            throw new ChainValidationException("unrecognized critical extensions "
                + criticalOids, ChainValidationException.reasonNotCa, cert);
        }

        return allowedCACertPath;
    }
    
    /**
     * Checks the Netscape cert-type extension according to the variant, not extended key usage.
     * One variant skips the check and leaves that OID in the critical set, two require the SSL CA
     * flag, two require the object-signing CA flag, and any other variant is an error. A
     * certificate without the extension passes, because hasNetscapeCertType returns true then.
     */
    private void checkExtendedKeyUsage(X509Certificate leaf, 
                                        Set<String> criticalOids) 
        throws CertificateException {
        
        if (variant.equals(strings[10])) {
            return;
        }
        
        if (variant.equals(strings[11]) || 
                variant.equals(strings[14])) {
            if (hasNetscapeCertType(leaf, sslCaType) == false) {
                throw new ChainValidationException(strings[9],
                    ChainValidationException.reasonNotCa, leaf);
            } 
            criticalOids.remove(netscapeCertTypeOid);
            return;
        }
        
        if (variant.equals(strings[13]) ||
                variant.equals(strings[12])) {
            if (hasNetscapeCertType(leaf, objectSigningCaType) == false) {
                throw new ChainValidationException(strings[15],
                    ChainValidationException.reasonNotCa, leaf);
            }
            criticalOids.remove(netscapeCertTypeOid);
            return;
        }
        
        // Reached only for a variant that none of the branches above accepts; the variant is
        // appended to the message.
        throw new CertificateException(strings[8] + variant);
    }
    
    /**
     * Reads one named flag from the Netscape cert-type extension. An absent extension counts as
     * permitted and returns true, while a parse failure returns false. Implementation certificates
     * supply the parsed extension directly; any other X509Certificate goes through the raw path
     * below.
     */
    static boolean hasNetscapeCertType(X509Certificate leaf, 
                                    String type) {
        try {
            NetscapeCertTypeExtension ext = null;
            if (leaf instanceof X509CertImpl) {
                X509CertImpl certImpl = (X509CertImpl)leaf;
                ext = (NetscapeCertTypeExtension)certImpl.getExtension(netscapeCertTypeId);
                if (ext == null) {
                    return true;
                }
            } else {
                // getExtensionValue returns the DER OCTET STRING wrapping the extension value, so
                // it is unwrapped first and the inner BIT STRING's bytes are then parsed as the
                // extension.
                byte[] encoded = leaf.getExtensionValue(netscapeCertTypeOid);
                if (encoded == null) {
                    return true;
                }
                DerInputStream in = 
                    new DerInputStream(encoded);
                byte[] oct = in.getOctetString();
                DerValue der = 
                    new DerValue(oct);
                byte[] data = der.getUnalignedBitString().toByteArray();
                ext = new NetscapeCertTypeExtension(data);
            }
            // The extension reports each flag as a Boolean keyed by its name.
            return ((Boolean)ext.get(type)).booleanValue();
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * Rejects a certificate that is not a CA, since getBasicConstraints returns -1 then. A
     * self-issued CA does not use up the budget; any other CA needs a budget above zero and lowers
     * it by one. The result is then capped at the certificate's own path length, so a budget of 2
     * with a path length of 0 drops to 1 and is then capped to 0.
     */
    private int checkBasicConstraints(X509Certificate leaf, 
                                        Set<String> criticalOids,
                                        int allowedCACertPath) 
        throws CertificateException {
        criticalOids.remove(basicConstraintsOid);
        int maxPathLen = leaf.getBasicConstraints();
        if (maxPathLen < 0) {
            throw new ChainValidationException(strings[17], 
                ChainValidationException.reasonNotCa, leaf);
        } 
        
        if (X509CertImpl.isSelfIssued(leaf) == false) {
            if (allowedCACertPath <= 0) {
                throw new ChainValidationException(strings[16], 
                    ChainValidationException.reasonNotCa, leaf);
            }
            allowedCACertPath--;
        }
           
        if (allowedCACertPath > maxPathLen) {
            allowedCACertPath = maxPathLen;
        }

        return allowedCACertPath;
    }
    
    /**
     * Both key-usage OIDs are taken off the critical set here, and extended key usage is not
     * checked anywhere else. If a key-usage extension is present, its keyCertSign bit (index 5)
     * must be set, and an array too short to hold that bit fails as well; a certificate with no
     * key-usage extension passes.
     */
    private void checkKeyUsage(X509Certificate leaf, 
                                Set<String> criticalOids)
        throws CertificateException {
        criticalOids.remove(keyUsageOid);
        criticalOids.remove(extendedKeyUsageOid);
        
        boolean[] keyUsage = leaf.getKeyUsage();
        if (keyUsage != null) {
            if (keyUsage.length < 6 || 
                    keyUsage[5] == false) {
                throw new ChainValidationException(strings[18], 
                    ChainValidationException.reasonNotCa, leaf);
            }
        }
    }


    /**
     * Expects the given chain ordered from the leaf toward its issuers. If any element equals a
     * trusted certificate, the chain is cut right after it: with four certificates and a trusted
     * one at index 1, the first two are returned and the rest are dropped. Otherwise the whole
     * chain is kept, and the first trusted certificate named as issuer of its last element that is
     * valid at the date and verifies that element's signature is appended. A last element whose
     * subject equals its issuer, or one with no such issuer, throws with the unknown reason.
     */
    private X509Certificate[] buildChain(X509Certificate[] original, Date date) throws CertificateException{
        List<X509Certificate> list = new ArrayList<X509Certificate>(original.length);
        X509Certificate cert;
        // Tracing goes to standard output only when a debug instance exists and its option is on.
        boolean loggable = (debug != null) && Debug.isOn(strings[1]);
        for (int i=0; i<original.length; i++) {
            cert = findTrustedCertificate(original[i]);
            if (cert != null) {
                if (loggable) {
                    System.out.println(strings[7]);
                    System.out.println(cert);
                }
                // the chain ends at its trusted certificate
                return Arrays.copyOf(original, i + 1);
            }
        }
        for (int i=0; i<original.length; i++) {
            list.add(original[i]);
            if (loggable) {
                System.out.println(strings[2] + original[i].toString());
            }
        }
        
        X509Certificate start = original[original.length-1];

        X500Principal subject = start.getSubjectX500Principal();
        X500Principal issuer = start.getIssuerX500Principal();

        // Start must be signed by a trusted certificate.
        if (!subject.equals(issuer)) {
            List<X509Certificate> issuers = certsBySubject.get(issuer);
            if (issuers != null) {
                // Candidates are tried in the order they were indexed; one that is out of date or
                // fails verification is logged and skipped, and the first success ends the search.
                for (X509Certificate c : issuers) {
                    try {
                        c.checkValidity(date);
                        start.verify(c.getPublicKey());
                        list.add(c);
                        if (loggable) {
                            System.out.println(strings[7]);
                            System.out.println(c);
                        }
                        X509Certificate[] result = new X509Certificate[list.size()];
                        return list.toArray(result);
                    } catch (CertificateExpiredException e) {
                        if (loggable) {
                            System.out.println(strings[3]);
                            System.out.println(c);
                        }
                    } catch (CertificateNotYetValidException e2) {
                        if (loggable) {
                            System.out.println(strings[6]);
                            System.out.println(c);
                        }
                    } catch (GeneralSecurityException e3) {
                        if (loggable) {
                            System.out.println(strings[4]);
                            System.out.println(c);
                        }
                    }
                }
            }
        }
        if (loggable) {
            System.out.println(strings[5]);
        }
        throw new ChainValidationException(ChainValidationException.reasonUnknown);
    }

    /**
     * Matches on subject name first and then on equals against each trusted certificate with that
     * name; returns null when none matches.
     */
    private X509Certificate findTrustedCertificate(X509Certificate c) {
       X500Principal subject = c.getSubjectX500Principal();
       List<X509Certificate> list = certsBySubject.get(subject);
       if (list == null) {
           // not found
           return null;
       } else {
           for (X509Certificate cert : list) {
               if (cert.equals(c)) {
                   // return the matching trusted certificate
                   return c;
               }
           }
       }
       return null;
    }

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        // Each character is XORed with one of five fixed keys picked by its index modulo 5, after
        // one extra XOR when the input has a single character; the result is interned.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x16;
        }
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 11;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 22;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    private final static String[] strings;
    static {
        sslCaType = decode("");
        basicConstraintsOid = decode("");
        extendedKeyUsageOid = decode("");
        certificatePoliciesOid = decode("");
        keyUsageOid = decode("");
        netscapeCertTypeOid = decode("");
        objectSigningCaType = decode("");
        // Strings used by index throughout the class: index 0 goes to the base constructor, index
        // 1 is the debug option tested in buildChain, and indices 10 to 14 are compared with the
        // variant.
        String[] result = new String[20];
        result[0] = decode("");
        result[1] = decode("");
        result[2] = decode("");
        result[3] = decode("");
        result[4] = decode("");
        result[5] = decode("");
        result[6] = decode("");
        result[7] = decode("");
        result[8] = decode("");
        result[9] = decode("");
        result[10] = decode("");
        result[11] = decode("");
        result[12] = decode("");
        result[13] = decode("");
        result[14] = decode("");
        result[15] = decode("");
        result[16] = decode("");
        result[17] = decode("");
        result[18] = decode("");
        result[19] = decode("");
        strings = result;
    }
    static {
    netscapeCertTypeId = NetscapeCertTypeExtension.NetscapeCertType_Id;
    // buildChain tests debug for null before logging, so a missing instance only turns tracing
    // off.
    debug = Debug.getInstance(decode(""));
    }
}
