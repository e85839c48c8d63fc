/*
 * Checks the provider's parameter encodings and key factories against the JDK. Keys and parameters
 * are generated and encoded by the default JDK providers, then read or re-encoded by this
 * provider, which must give byte-identical results. Malformed or mismatched specs must raise
 * InvalidKeySpecException. A PBKDF2 comparison covers the provider's derived-key factory.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.Test;

class KeyFactoryTest {

    static final Provider PROVIDER = new IBMJCE();

    static KeyPair jdkPair(String algorithm, int size) throws Exception {
        // Uses the default provider order rather than PROVIDER, so pairs come from whichever
        // installed provider is first for the algorithm.
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(size);
        return generator.generateKeyPair();
    }

    @Test
    void ivParametersEncodeLikeTheJdkAndReadBack() throws Exception {
        String[] names = { "AES", "DES", "DESede" };
        // IV lengths match each algorithm's block size: 16 bytes for AES, and 8 for DES and
        // DESede.
        int[] sizes = { 16, 8, 8 };
        for (int n = 0; n < names.length; n++) {
            IvParameterSpec iv = new IvParameterSpec(CipherTest.bytes(sizes[n], n));
            AlgorithmParameters ours = AlgorithmParameters.getInstance(names[n], PROVIDER);
            ours.init(iv);
            byte[] encoded = ours.getEncoded();
            AlgorithmParameters jdk = AlgorithmParameters.getInstance(names[n], "SunJCE");
            jdk.init(iv);
            assertArrayEquals(jdk.getEncoded(), encoded, names[n]);
            AlgorithmParameters again = AlgorithmParameters.getInstance(names[n], PROVIDER);
            // Decoding our own encoding and encoding it again must give the same bytes.
            again.init(encoded);
            assertArrayEquals(encoded, again.getEncoded(), names[n]);
        }
    }

    @Test
    void dsaParametersEncodeLikeTheJdk() throws Exception {
        // Takes p, q and g from a freshly generated 1024-bit DSA key, so both providers encode the
        // same values.
        DSAParams p = ((DSAPublicKey)jdkPair("DSA", 1024).getPublic()).getParams();
        DSAParameterSpec spec = new DSAParameterSpec(p.getP(), p.getQ(), p.getG());
        AlgorithmParameters ours = AlgorithmParameters.getInstance("DSA", PROVIDER);
        ours.init(spec);
        AlgorithmParameters jdk = AlgorithmParameters.getInstance("DSA", "SUN");
        jdk.init(spec);
        assertArrayEquals(jdk.getEncoded(), ours.getEncoded());
        AlgorithmParameters again = AlgorithmParameters.getInstance("DSA", PROVIDER);
        // Decodes the JDK's bytes, so reading is checked as well as writing.
        again.init(jdk.getEncoded());
        assertArrayEquals(jdk.getEncoded(), again.getEncoded());
    }

    @Test
    void keyFactoriesReadTheJdksEncodings() throws Exception {
        String[] names = { "DSA", "DH", "EC" };
        // Sizes are in bits per algorithm: 1024 for DSA, 2048 for DH and 256 for EC.
        int[] sizes = { 1024, 2048, 256 };
        for (int n = 0; n < names.length; n++) {
            KeyPair pair = jdkPair(names[n], sizes[n]);
            KeyFactory factory = KeyFactory.getInstance(names[n], PROVIDER);
            PublicKey pub = factory.generatePublic(
                new X509EncodedKeySpec(pair.getPublic().getEncoded()));
            PrivateKey priv = factory.generatePrivate(
                new PKCS8EncodedKeySpec(pair.getPrivate().getEncoded()));
            assertEquals(names[n], pub.getAlgorithm());
            assertArrayEquals(pair.getPublic().getEncoded(), pub.getEncoded(), names[n]);
            assertArrayEquals(pair.getPrivate().getEncoded(), priv.getEncoded(), names[n]);
            if (priv instanceof DSAPrivateKey) {
                // A DSA private key's text form must not reveal its private value x.
                assertFalse(priv.toString().contains(((DSAPrivateKey)priv).getX().toString()));
            }
        }
    }

    @Test
    void ecKeySpecsOfTwoKeysEncodeLikeTheJdk() throws Exception {
        KeyFactory factory = KeyFactory.getInstance("EC", PROVIDER);
        // Uses two fresh key pairs, so a match on a single point is not enough to pass.
        for (int i = 0; i < 2; i++) {
            ECPublicKey jdk = (ECPublicKey)jdkPair("EC", 256).getPublic();
            PublicKey ours = factory.generatePublic(
                new ECPublicKeySpec(jdk.getW(), jdk.getParams()));
            assertArrayEquals(jdk.getEncoded(), ours.getEncoded());
        }
    }

    @Test
    void aWrongKeySpecIsRefused() throws Exception {
        KeyFactory factory = KeyFactory.getInstance("DSA", PROVIDER);
        // An RSA spec given to a DSA factory must be refused.
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(
            new RSAPublicKeySpec(BigInteger.TEN, BigInteger.TWO)));
        // A DER sequence that announces three content bytes but holds only two.
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(
            new X509EncodedKeySpec(new byte[] { 0x30, 0x03, 0x02, 0x01 })));
        BigInteger one = BigInteger.ONE;
        // A null y here, and a null x below, must be refused as a bad spec rather than failing
        // with some other exception.
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(
            new DSAPublicKeySpec(null, one, one, one)));
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePrivate(
            new DSAPrivateKeySpec(null, one, one, one)));
    }

    @Test
    void pkcs5DerivedKeyMatchesTheJdksPbkdf2() throws Exception {
        char[] password = "password".toCharArray();
        byte[] salt = CipherTest.bytes(16, 20);
        // The 256 is a bit length, as in PBEKeySpec below, so both derive 32 bytes. The last
        // argument names the resulting key's algorithm, which the next line checks.
        SecretKey key = SecretKeyFactory.getInstance("PKCS5DerivedKey", PROVIDER)
            .generateSecret(new PKCS5DerivedKeySpec(password, salt, 1000, 256,
                "HmacSHA1"));
        assertEquals("HmacSHA1", key.getAlgorithm());
        byte[] ours = key.getEncoded();
        byte[] jdk = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1", "SunJCE")
            .generateSecret(new PBEKeySpec(password, salt, 1000, 256)).getEncoded();
        assertArrayEquals(jdk, ours);
    }
}
