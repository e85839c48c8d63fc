/*
 * Builds the provider by filling its property table with "Type.Algorithm" keys that map to class
 * names in this package. The JCA looks these strings up when a service is requested, so a wrong
 * class name fails only then. No service class is loaded here. verifyClass is a separate static
 * check that compares where two classes were loaded from.
 */
package com.ibm.crypto.provider;

import java.security.CodeSource;
import java.security.Provider;

/**
 * The provider: registers every service of this package under the name
 * "IBMJCE".
 *
 * Install it with <code>Security.addProvider(new IBMJCE())</code>, or with a
 * <code>security.provider.N=com.ibm.crypto.provider.IBMJCE</code> line.
 */
public final class IBMJCE extends Provider {

    static final long serialVersionUID = 1L;

    /**
     * This prefix is joined to every class name, so each value is a fully qualified name string.
     */
    private static final String PKG = "com.ibm.crypto.provider.";

    /**
     * Example: "PBEWithMD5AndDES" and "PBEWithMD5AndTripleDES" map to classes named with an added
     * Cipher suffix, while "PBEWithSHAAnd40BitRC2" maps to a class of the same name.
     */
    private static final String[] PBE_CIPHERS = {
        "PBEWithMD2AndDES", "PBEWithMD5AndDES", "PBEWithSHA1AndDES",
        "PBEWithMD2AndRC2", "PBEWithMD5AndRC2", "PBEWithSHA1AndRC2",
        "PBEWithMD2AndTripleDES", "PBEWithMD5AndTripleDES",
        "PBEWithSHA1AndTripleDES", "PBEWithSHAAnd40BitRC2",
        "PBEWithSHAAnd128BitRC2", "PBEWithSHAAnd40BitRC4",
        "PBEWithSHAAnd128BitRC4", "PBEWithSHAAnd2KeyTripleDES",
        "PBEWithSHAAnd3KeyTripleDES"
    };

    /**
     * Creates the provider and registers its services.
     */
    public IBMJCE() {
        // This is the constructor that takes a String version. The name given here is what callers
        // pass to getInstance to pick this provider.
        super("IBMJCE", "1.0", "IBMJCE provider");

        put("Cipher.DES", PKG + "DESCipher");
        put("Cipher.DESede", PKG + "DESedeCipher");
        put("Cipher.AES", PKG + "AESCipher");
        put("Cipher.Blowfish", PKG + "BlowfishCipher");
        put("Cipher.MARS", PKG + "Mars");
        put("Cipher.SEAL", PKG + "Seal");
        put("Cipher.AESWrap", PKG + "AESWrapCipher");
        // When a caller asks for AES/GCM/NoPadding, the JCA tries this full transformation key
        // before "Cipher.AES".
        put("Cipher.AES/GCM/NoPadding", PKG + "AESGCMCipher");
        put("Cipher.ElGamal", PKG + "ELGamalCipher");
        for (String name : PBE_CIPHERS) {
            // The classes of the DES and TripleDES ones end in "Cipher".
            put("Cipher." + name,
                PKG + name + (name.endsWith("DES") ? "Cipher" : ""));
        }

        put("KeyGenerator.DES", PKG + "DESKeyGenerator");
        put("KeyGenerator.DESede", PKG + "DESedeKeyGenerator");
        put("KeyGenerator.HmacMD2", PKG + "HmacMD2KeyGenerator");
        put("KeyGenerator.HmacMD5", PKG + "HmacMD5KeyGenerator");
        put("KeyGenerator.HmacSHA1", PKG + "HmacSHA1KeyGenerator");
        put("KeyGenerator.HmacSHA224", PKG + "HmacSHA224KeyGenerator");
        put("KeyGenerator.HmacSHA256", PKG + "HmacSHA256KeyGenerator");
        put("KeyGenerator.HmacSHA384", PKG + "HmacSHA384KeyGenerator");
        put("KeyGenerator.MARS", PKG + "MarsKeyGenerator");
        put("KeyGenerator.SEAL", PKG + "SealKeyGenerator");
        put("KeyGenerator.TlsRsaPremasterSecret",
            PKG + "TlsRsaPremasterSecretGenerator");
        put("KeyGenerator.TlsMasterSecret", PKG + "TlsMasterSecretGenerator");
        put("KeyGenerator.TlsKeyMaterial", PKG + "TlsKeyMaterialGenerator");

        put("SecretKeyFactory.DES", PKG + "DESKeyFactory");
        put("SecretKeyFactory.DESede", PKG + "DESedeKeyFactory");
        put("SecretKeyFactory.PKCS5DerivedKey", PKG + "PKCS5DerivedKeyFactory");

        put("Mac.HmacSHA1", PKG + "HmacSHA1");
        put("Mac.HmacSHA224", PKG + "HmacSHA224");
        put("Mac.HmacSHA256", PKG + "HmacSHA256");
        put("Mac.HmacSHA384", PKG + "HmacSHA384");

        put("MessageDigest.MD5", PKG + "MD5");

        put("Signature.MD2withRSA", PKG + "MD2withRSA");
        put("Signature.MD5withRSA", PKG + "MD5withRSA");
        put("Signature.SHA1withRSA", PKG + "SHA1withRSA");
        put("Signature.SHA1withDSA", PKG + "SHA1withDSA");
        put("Signature.SHA1withECDSA", PKG + "SHA1withECDSA");
        // Keys and class names need not match: the NONEwith signatures map to Datawith classes.
        put("Signature.NONEwithDSA", PKG + "DatawithDSA");
        put("Signature.NONEwithECDSA", PKG + "DatawithECDSA");
        put("Signature.NONEwithRSA", PKG + "DatawithRSA");

        put("KeyAgreement.DH", PKG + "DHKeyAgreement");
        put("KeyAgreement.ECDH", PKG + "ECDHKeyAgreement");

        put("KeyFactory.DH", PKG + "DHKeyFactory");
        put("KeyFactory.DSA", PKG + "DSAKeyFactory");
        put("KeyFactory.EC", PKG + "ECKeyFactory");

        put("KeyPairGenerator.DSA", PKG + "DSAKeyPairGenerator");
        put("AlgorithmParameterGenerator.DSA", PKG + "DSAParameterGenerator");

        put("AlgorithmParameters.AES", PKG + "AESParameters");
        put("AlgorithmParameters.DES", PKG + "DESParameters");
        put("AlgorithmParameters.DESede", PKG + "DESedeParameters");
        put("AlgorithmParameters.DSA", PKG + "DSAParameters");

        put("KeyStore.PKCS12", PKG + "PKCS12KeyStore");
        put("KeyStore.JCERACFKS", PKG + "JceRACFKeyStore");
    }

    /**
     * Tells whether a class is one of this provider's own: loaded from the
     * same code source as the provider class.
     *
     * @param c the class to check
     * @return true if the class may run as part of this provider
     */
    static boolean verifyClass(Class<?> c) {
        // A null class is refused rather than causing an exception.
        if (c == null) {
            return false;
        }
        // A null CodeSource or location means no match. This includes classes loaded by the
        // bootstrap loader, whose CodeSource is null.
        CodeSource own = IBMJCE.class.getProtectionDomain().getCodeSource();
        CodeSource other = c.getProtectionDomain().getCodeSource();
        if (own == null || other == null || own.getLocation() == null) {
            return false;
        }
        // URL.equals may resolve host names to compare them. Equal locations mean both classes
        // came from the same jar or directory.
        return own.getLocation().equals(other.getLocation());
    }
}
