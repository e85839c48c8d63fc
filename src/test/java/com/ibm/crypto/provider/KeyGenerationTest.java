/*
 * Checks the provider's key generators, its DES and DESede secret key factories, its MD5 digest
 * and its class check. Results are compared with fixed sizes, with DES key rules, and with what
 * the JDK's SunJCE and SUN providers give for the same input. Each test fetches its engine by name
 * from one shared provider instance through the JCA. The key helper generates one key with default
 * settings and returns its encoding, which assertOddParity and the length checks then examine.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.Provider;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

import org.junit.jupiter.api.Test;

class KeyGenerationTest {

    /**
     * One provider object is shared by every test, and each engine is fetched from it by name.
     */
    static final Provider PROVIDER = new IBMJCE();

    static byte[] key(String algorithm) throws Exception {
        return KeyGenerator.getInstance(algorithm, PROVIDER).generateKey()
            .getEncoded();
    }

    static void assertOddParity(byte[] key) {
        for (byte b : key) {
            // b & 0xff gives the byte's eight bits as a value from 0 to 255, and the byte passes
            // only when its count of set bits is odd: 0x01 (one bit) passes, while 0x03 (two bits)
            // fails.
            assertEquals(1, Integer.bitCount(b & 0xff) & 1);
        }
    }

    @Test
    void verifyClassAcceptsOnlyTheProvidersOwnClasses() {
        // DESKey, from the provider's package, is accepted. A JDK class, this test class (even
        // though it shares that package) and null are all refused.
        assertTrue(IBMJCE.verifyClass(DESKey.class));
        assertFalse(IBMJCE.verifyClass(String.class));
        assertFalse(IBMJCE.verifyClass(getClass()));
        assertFalse(IBMJCE.verifyClass(null));
    }

    @Test
    void desKeysHaveOddParityAndAreNotWeak() throws Exception {
        byte[] des = key("DES");
        assertEquals(8, des.length);
        assertOddParity(des);
        // isWeak checks the eight bytes from offset 0 against the DES weak and semi-weak keys.
        assertFalse(DESKeySpec.isWeak(des, 0));
        byte[] desede = key("DESede");
        // 24 bytes are three 8-byte DES keys.
        assertEquals(24, desede.length);
        // three keys by default, not two with the first repeated
        assertFalse(Arrays.equals(desede, 0, 8, desede, 16, 24));
        assertOddParity(desede);
        assertThrows(InvalidParameterException.class,
            () -> KeyGenerator.getInstance("DES", PROVIDER).init(64));
    }

    @Test
    void secretKeyFactoriesMatchTheJdk() throws Exception {
        // These are 24 ASCII bytes: DESKeySpec uses the first 8 and DESedeKeySpec uses all 24, so
        // one array feeds both factories.
        byte[] raw = "01234567abcdefghABCDEFGH".getBytes("US-ASCII");
        SecretKey des = SecretKeyFactory.getInstance("DES", PROVIDER)
            .generateSecret(new DESKeySpec(raw));
        // The provider's key must encode to exactly the bytes SunJCE gives for the same spec.
        assertArrayEquals(SecretKeyFactory.getInstance("DES", "SunJCE")
            .generateSecret(new DESKeySpec(raw)).getEncoded(), des.getEncoded());
        SecretKey desede = SecretKeyFactory.getInstance("DESede", PROVIDER)
            .generateSecret(new DESedeKeySpec(raw));
        assertArrayEquals(SecretKeyFactory.getInstance("DESede", "SunJCE")
            .generateSecret(new DESedeKeySpec(raw)).getEncoded(),
            desede.getEncoded());
    }

    @Test
    void hmacKeyGeneratorsGiveTheirDefaultOrAskedLength() throws Exception {
        // Each default length equals the block size of the hash in bytes: 16 for MD2, 64 for MD5,
        // SHA-1, SHA-224 and SHA-256, and 128 for SHA-384.
        assertEquals(16, key("HmacMD2").length);
        assertEquals(64, key("HmacMD5").length);
        assertEquals(64, key("HmacSHA1").length);
        assertEquals(64, key("HmacSHA224").length);
        assertEquals(64, key("HmacSHA256").length);
        assertEquals(128, key("HmacSHA384").length);
        KeyGenerator generator = KeyGenerator.getInstance("HmacSHA256", PROVIDER);
        // Sizes are given in bits and round up to whole bytes, so 100 bits, which is 12.5 bytes,
        // gives a 13-byte key.
        generator.init(100);
        assertEquals(13, generator.generateKey().getEncoded().length);
    }

    @Test
    void marsAndSealKeyGenerators() throws Exception {
        assertEquals(16, key("MARS").length);
        SecretKey seal = KeyGenerator.getInstance("SEAL", PROVIDER).generateKey();
        // A default SEAL key is 20 bytes, yet a request for 128 bits is refused.
        assertEquals(20, seal.getEncoded().length);
        assertThrows(InvalidParameterException.class,
            () -> KeyGenerator.getInstance("SEAL", PROVIDER).init(128));
    }

    @Test
    void md5MatchesTheJdk() throws Exception {
        // 200 bytes fill three 64-byte MD5 blocks with 8 bytes over, so this input crosses block
        // boundaries that "abc" never reaches.
        byte[] longer = new byte[200];
        for (int i = 0; i < longer.length; i++) {
            longer[i] = (byte)i;
        }
        for (byte[] data : new byte[][] { "abc".getBytes("US-ASCII"), longer }) {
            MessageDigest md5 = MessageDigest.getInstance("MD5", PROVIDER);
            // The first two bytes go in apart from the rest, so the digest must carry a partial
            // block between update calls; "abc" goes in as "ab" and then "c".
            md5.update(data, 0, 2);
            md5.update(data, 2, data.length - 2);
            assertArrayEquals(MessageDigest.getInstance("MD5", "SUN").digest(data),
                md5.digest());
        }
    }
}
