/*
 * Checks password-based encryption against the JDK's SunJCE provider. PKCS#12 key and IV
 * derivation through PBEKeyGenerator.deriveKey feeds DESede, RC2 and RC4 ciphers, whose output is
 * compared with SunJCE's matching PBEWithSHA1 ciphers, which derive internally. The provider's
 * PBEWithMD5AndTripleDES cipher is checked by round trips only. All ciphers share one password and
 * salt.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class PbeTest {

    static final Provider PROVIDER = new IBMJCE();
    static final char[] PASSWORD = "password".toCharArray();
    static final byte[] SALT = CipherTest.bytes(8, 30);

    /**
     * The same SunJCE PBE key object is given both to SunJCE's ciphers and to the provider's
     * cipher.
     */
    static SecretKey passwordKey() throws Exception {
        return SecretKeyFactory.getInstance("PBEWithMD5AndDES", "SunJCE")
            .generateSecret(new PBEKeySpec(PASSWORD));
    }

    static byte[] jdkPkcs12(String algorithm, byte[] data) throws Exception {
        Cipher jdk = Cipher.getInstance(algorithm, "SunJCE");
        // The salt and the 1000 iterations must match those in derive, or the two sides derive
        // different keys.
        jdk.init(Cipher.ENCRYPT_MODE, passwordKey(), new PBEParameterSpec(SALT, 1000));
        return jdk.doFinal(data);
    }

    static byte[] derive(int id, int length) throws Exception {
        // In PKCS#12 derivation, ID 1 asks for key bytes and ID 2 for IV bytes, both hashed with
        // SHA-1 over the same password and salt.
        return PBEKeyGenerator.deriveKey((byte)id, "SHA1", PASSWORD, SALT, 1000,
            length);
    }

    @Test
    void pkcs12DerivationWithRc2AndRc4MatchesTheJdk() throws Exception {
        byte[] data = CipherTest.bytes(29, 31);

        Cipher desede = Cipher.getInstance("DESede/CBC/PKCS5Padding", "SunJCE");
        // A derived 24-byte key and a derived 8-byte IV in plain DESede CBC must give exactly what
        // PBEWithSHA1AndDESede gives.
        desede.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(derive(1, 24), "DESede"),
            new IvParameterSpec(derive(2, 8)));
        assertArrayEquals(jdkPkcs12("PBEWithSHA1AndDESede", data),
            desede.doFinal(data));

        RC2 rc2 = new RC2("CBC", "PKCS5Padding");
        // RC2_40 uses a 5-byte key with 40 effective bits. The SPI is called directly, with a null
        // SecureRandom.
        rc2.engineInit(Cipher.ENCRYPT_MODE, new RC2SecretKey(derive(1, 5)),
            new RC2ParameterSpec(40, derive(2, 8)), null);
        byte[] encrypted = rc2.engineDoFinal(data, 0, data.length);
        assertArrayEquals(jdkPkcs12("PBEWithSHA1AndRC2_40", data), encrypted);
        rc2.engineInit(Cipher.DECRYPT_MODE, new RC2SecretKey(derive(1, 5)),
            new RC2ParameterSpec(40, derive(2, 8)), null);
        assertArrayEquals(data, rc2.engineDoFinal(encrypted, 0, encrypted.length));

        RC4 rc4 = new RC4();
        // RC4 is a stream cipher with no IV, so only a 16-byte key is derived.
        rc4.engineInit(Cipher.ENCRYPT_MODE, new RC4SecretKey(derive(1, 16)), null);
        assertArrayEquals(jdkPkcs12("PBEWithSHA1AndRC4_128", data),
            rc4.engineDoFinal(data, 0, data.length));
    }

    @Test
    void pbeWithMd5AndTripleDesRoundTrips() throws Exception {
        PBEParameterSpec params = new PBEParameterSpec(SALT, 100);
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndTripleDES", PROVIDER);
        // Both lengths are whole multiples of 8 bytes. The cipher is initialised again before
        // every encrypt and decrypt, using the same salt and iteration count.
        for (byte[] data : new byte[][] { CipherTest.bytes(16, 32),
                CipherTest.bytes(40, 33) }) {
            cipher.init(Cipher.ENCRYPT_MODE, passwordKey(), params);
            byte[] encrypted = cipher.doFinal(data);
            cipher.init(Cipher.DECRYPT_MODE, passwordKey(), params);
            assertArrayEquals(data, cipher.doFinal(encrypted));
        }
    }
}
