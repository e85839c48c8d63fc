/*
 * Stand-in for the runtime's PKCS#12 PFX class (com.ibm.security.pkcs12.PFX),
 * which these machines lack: a PKCS#12 file's certificates and keys, with
 * their friendly names and local key ids, read, MAC-checked and written by
 * BouncyCastle's PKCS#12 classes.
 */
package com.ibm.security.pkcs12;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

/**
 * Holds certificates and keys as bags, each with an optional friendly name and local key id. A PFX
 * read from bytes decodes its bags through BouncyCastle on the first query and caches them with
 * that password; an empty PFX answers from the bags added to it. encode() writes only the added
 * bags, and only after protect() has set the algorithm and password.
 */
public class PFX {

    /** The PBE algorithms protect() takes, by their PKCS#12 names. */
    private static final Map<String, ASN1ObjectIdentifier> ALGORITHMS = Map.of(
        "PBEWithSHAAnd3KeyTripleDES", PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC,
        "PBEWithSHAAnd2KeyTripleDES", PKCSObjectIdentifiers.pbeWithSHAAnd2_KeyTripleDES_CBC,
        "PBEWithSHAAnd40BitRC2", PKCSObjectIdentifiers.pbeWithSHAAnd40BitRC2_CBC,
        "PBEWithSHAAnd128BitRC2", PKCSObjectIdentifiers.pbeWithSHAAnd128BitRC2_CBC);

    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    /** One bag: a Certificate, PrivateKeyInfo or EncryptedPrivateKeyInfo. */
    private static final class Bag {
        final Object item;
        final String friendlyName;
        final byte[] localKeyId;

        Bag(Object item, String friendlyName, byte[] localKeyId) {
            this.item = item;
            this.friendlyName = friendlyName;
            this.localKeyId = (localKeyId == null) ? null : localKeyId.clone();
        }
    }

    private final PKCS12PfxPdu pdu;
    private final List<Bag> added = new ArrayList<>();
    private ASN1ObjectIdentifier algorithm = null;
    private char[] password = null;

    // The bags last read from the parsed PFX, and the password they were read with
    private List<Bag> readBags = null;
    private char[] readPassword = null;

    /** An empty PFX, to be filled and encoded. */
    public PFX() {
        pdu = null;
    }

    /** Reads a PFX from its DER encoding. */
    public PFX(byte[] encoded) throws IOException {
        pdu = new PKCS12PfxPdu(encoded);
    }

    /**
     * Checks the MAC with the password; a PFX without a MAC passes.
     */
    public boolean verifyMac(char[] password) throws IOException {
        if (pdu == null || !pdu.hasMac()) {
            return true;
        }
        try {
            return pdu.isMacValid(new BcPKCS12MacCalculatorBuilderProvider(
                BcDefaultDigestProvider.INSTANCE), password);
        } catch (Exception e) {
            throw new IOException("cannot check the PFX MAC: " + e.getMessage(), e);
        }
    }

    private List<Bag> bags(char[] password) throws IOException, GeneralSecurityException {
        if (pdu == null) {
            return added;
        }
        // The cache is used only for an equal password; a different password reads the file again
        // and replaces the cache.
        if (readBags != null && Arrays.equals(password, readPassword)) {
            return readBags;
        }
        List<Bag> bags = new ArrayList<>();
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        try {
            for (ContentInfo ci : pdu.getContentInfos()) {
                // Only encryptedData content needs the password for decryption; plain data content
                // is read without it.
                PKCS12SafeBagFactory factory =
                    ci.getContentType().equals(PKCSObjectIdentifiers.encryptedData)
                    ? new PKCS12SafeBagFactory(ci, new JcePKCSPBEInputDecryptorProviderBuilder()
                        .setProvider(BC).build(password))
                    : new PKCS12SafeBagFactory(ci);
                for (PKCS12SafeBag bag : factory.getSafeBags()) {
                    Object value = bag.getBagValue();
                    Object item;
                    if (value instanceof X509CertificateHolder) {
                        item = cf.generateCertificate(new ByteArrayInputStream(
                            ((X509CertificateHolder)value).getEncoded()));
                    } else if (value instanceof org.bouncycastle.asn1.pkcs.PrivateKeyInfo) {
                        item = new PrivateKeyInfo(((ASN1Encodable)value)
                            .toASN1Primitive().getEncoded());
                    } else if (value instanceof PKCS8EncryptedPrivateKeyInfo) {
                        item = new EncryptedPrivateKeyInfo(
                            ((PKCS8EncryptedPrivateKeyInfo)value).getEncoded());
                    } else {
                        // Bags of any other kind, such as secret or CRL bags, are skipped and
                        // never returned.
                        continue;
                    }
                    String name = null;
                    byte[] id = null;
                    for (Attribute a : bag.getAttributes()) {
                        ASN1Encodable v = a.getAttrValues().getObjectAt(0);
                        if (a.getAttrType().equals(PKCS12SafeBag.friendlyNameAttribute)) {
                            name = ((DERBMPString)v).getString();
                        } else if (a.getAttrType().equals(PKCS12SafeBag.localKeyIdAttribute)) {
                            id = ASN1OctetString.getInstance(v).getOctets();
                        }
                    }
                    bags.add(new Bag(item, name, id));
                }
            }
        } catch (org.bouncycastle.pkcs.PKCSException e) {
            throw new GeneralSecurityException(e.getMessage(), e);
        }
        readBags = bags;
        readPassword = (password == null) ? null : password.clone();
        return bags;
    }

    /**
     * Keeps file order, and returns an empty array, not null, when nothing matches.
     */
    private <T> T[] select(char[] password, Class<T> type, Predicate<Bag> which)
            throws IOException, GeneralSecurityException {
        List<T> found = new ArrayList<>();
        for (Bag b : bags(password)) {
            if (type.isInstance(b.item) && which.test(b)) {
                found.add(type.cast(b.item));
            }
        }
        @SuppressWarnings("unchecked")
        T[] array = (T[])java.lang.reflect.Array.newInstance(type, found.size());
        return found.toArray(array);
    }

    private static Predicate<Bag> named(String name) {
        return b -> name.equals(b.friendlyName);
    }

    public Certificate[] getCertificates(char[] password)
            throws IOException, GeneralSecurityException {
        return select(password, Certificate.class, b -> true);
    }

    public PrivateKeyInfo[] getPrivateKeys(char[] password)
            throws IOException, GeneralSecurityException {
        return select(password, PrivateKeyInfo.class, b -> true);
    }

    public EncryptedPrivateKeyInfo[] getShroudedKeys(char[] password)
            throws IOException, GeneralSecurityException {
        return select(password, EncryptedPrivateKeyInfo.class, b -> true);
    }

    /** The distinct friendly names, in the order of the file. */
    public String[] getFriendlyNames(char[] password)
            throws IOException, GeneralSecurityException {
        Set<String> names = new LinkedHashSet<>();
        for (Bag b : bags(password)) {
            if (b.friendlyName != null) {
                names.add(b.friendlyName);
            }
        }
        return names.toArray(new String[0]);
    }

    public Certificate[] getCertificatesByFriendlyName(char[] password, String name)
            throws IOException, GeneralSecurityException {
        return select(password, Certificate.class, named(name));
    }

    public PrivateKeyInfo[] getPrivateKeysByFriendlyName(char[] password, String name)
            throws IOException, GeneralSecurityException {
        return select(password, PrivateKeyInfo.class, named(name));
    }

    public EncryptedPrivateKeyInfo[] getShroudedKeysByFriendlyName(char[] password,
            String name) throws IOException, GeneralSecurityException {
        return select(password, EncryptedPrivateKeyInfo.class, named(name));
    }

    public Certificate[] getCertificatesByLocalKeyId(char[] password, byte[] id)
            throws IOException, GeneralSecurityException {
        return select(password, Certificate.class,
            b -> Arrays.equals(id, b.localKeyId));
    }

    /**
     * Matches key bags by their encoded bytes, so an equal key read into another object is still
     * found. Certificate bags never match, because their comparison bytes stay null.
     */
    private Bag bagOf(Object item, byte[] encoding, char[] password)
            throws IOException, GeneralSecurityException {
        for (Bag b : bags(password)) {
            byte[] e = (b.item instanceof PrivateKeyInfo)
                ? ((PrivateKeyInfo)b.item).getEncoded()
                : (b.item instanceof EncryptedPrivateKeyInfo)
                ? ((EncryptedPrivateKeyInfo)b.item).encode() : null;
            if (b.item.getClass() == item.getClass() && Arrays.equals(encoding, e)) {
                return b;
            }
        }
        return null;
    }

    public byte[] getLocalKeyIdOfPrivateKey(PrivateKeyInfo key, char[] password)
            throws IOException, GeneralSecurityException {
        Bag b = bagOf(key, key.getEncoded(), password);
        return (b == null || b.localKeyId == null) ? null : b.localKeyId.clone();
    }

    public byte[] getLocalKeyIdOfShroudedKey(EncryptedPrivateKeyInfo key,
            char[] password) throws IOException, GeneralSecurityException {
        Bag b = bagOf(key, key.encode(), password);
        return (b == null || b.localKeyId == null) ? null : b.localKeyId.clone();
    }

    public String getFriendlyNameOfShroudedKey(EncryptedPrivateKeyInfo key,
            char[] password) throws IOException, GeneralSecurityException {
        Bag b = bagOf(key, key.encode(), password);
        return (b == null) ? null : b.friendlyName;
    }

    public void addCertificate(Certificate cert, String friendlyName, byte[] localKeyId) {
        added.add(new Bag(cert, friendlyName, localKeyId));
    }

    public void addPrivateKey(PrivateKey key, String friendlyName, byte[] localKeyId)
            throws IOException {
        added.add(new Bag(new PrivateKeyInfo(key.getEncoded()), friendlyName, localKeyId));
    }

    public void addShroudedKey(EncryptedPrivateKeyInfo key, String friendlyName,
            byte[] localKeyId) {
        added.add(new Bag(key, friendlyName, localKeyId));
    }

    /**
     * Sets the PBE algorithm (a PKCS#12 name such as
     * "PBEWithSHAAnd3KeyTripleDES") and the password that encode() uses.
     *
     * @exception NoSuchAlgorithmException for an unknown algorithm name
     */
    public void protect(String algorithm, char[] password)
            throws NoSuchAlgorithmException {
        ASN1ObjectIdentifier oid = ALGORITHMS.get(algorithm);
        if (oid == null) {
            throw new NoSuchAlgorithmException("no PFX protection: " + algorithm);
        }
        this.algorithm = oid;
        this.password = password.clone();
    }

    /**
     * Writes the added bags, encrypted and MAC-protected as protect() set.
     */
    public void encode(OutputStream out) throws IOException {
        if (algorithm == null) {
            throw new IOException("protect() was not called");
        }
        try {
            List<PKCS12SafeBag> safeBags = new ArrayList<>();
            for (Bag b : added) {
                ASN1EncodableVector attributes = new ASN1EncodableVector();
                if (b.friendlyName != null) {
                    attributes.add(new Attribute(PKCS12SafeBag.friendlyNameAttribute,
                        new DERSet(new DERBMPString(b.friendlyName))));
                }
                if (b.localKeyId != null) {
                    attributes.add(new Attribute(PKCS12SafeBag.localKeyIdAttribute,
                        new DERSet(new DEROctetString(b.localKeyId))));
                }
                SafeBag bag;
                if (b.item instanceof Certificate) {
                    bag = new SafeBag(PKCSObjectIdentifiers.certBag,
                        new CertBag(PKCSObjectIdentifiers.x509Certificate,
                            new DEROctetString(((Certificate)b.item).getEncoded())),
                        new DERSet(attributes));
                } else if (b.item instanceof PrivateKeyInfo) {
                    bag = new SafeBag(PKCSObjectIdentifiers.keyBag,
                        org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(
                            ((PrivateKeyInfo)b.item).getEncoded()),
                        new DERSet(attributes));
                } else {
                    bag = new SafeBag(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag,
                        org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo.getInstance(
                            ((EncryptedPrivateKeyInfo)b.item).encode()),
                        new DERSet(attributes));
                }
                safeBags.add(new PKCS12SafeBag(bag));
            }
            PKCS12PfxPduBuilder builder = new PKCS12PfxPduBuilder();
            // Every added bag goes into one encrypted content, and the same password also keys the
            // MAC.
            builder.addEncryptedData(new JcePKCSPBEOutputEncryptorBuilder(algorithm)
                .setProvider(BC).build(password), safeBags.toArray(new PKCS12SafeBag[0]));
            out.write(builder.build(new BcPKCS12MacCalculatorBuilder(), password)
                .getEncoded());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot encode the PFX: " + e.getMessage(), e);
        }
    }
}
