/*
 * Checks the provider's ciphers against the JDK's SunJCE and against fixed vectors. Keys, IVs and
 * data come from the deterministic pattern in bytes. run splits each input across update and
 * doFinal so that buffering between calls is exercised. The tests cover default padding, rejection
 * of damaged ciphertext, key wrapping, and feedback modes driven directly rather than through
 * Cipher.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.Key;
import java.security.Provider;
import java.util.HexFormat;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class CipherTest {

    /**
     * Used directly through getInstance, so no registration is needed.
     */
    static final Provider PROVIDER = new IBMJCE();
    static final HexFormat HEX = HexFormat.of();

    static byte[] bytes(int length, int seed) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            // Values wrap modulo 256, so bytes(3, 1) is 01 08 0F. Different seeds give different
            // arrays of the same length.
            b[i] = (byte)(seed + 7 * i);
        }
        return b;
    }

    static byte[] run(Cipher cipher, byte[] data) throws Exception {
        // two calls, so that the cipher buffers between them
        byte[] first = cipher.update(data, 0, 5);
        byte[] last = cipher.doFinal(data, 5, data.length - 5);
        byte[] all = new byte[(first == null ? 0 : first.length) + last.length];
        if (first != null) {
            System.arraycopy(first, 0, all, 0, first.length);
        }
        // The final part goes at the end, after any bytes update returned.
        System.arraycopy(last, 0, all, all.length - last.length, last.length);
        return all;
    }

    @Test
    void defaultCiphersMatchTheJdksEcbPkcs5() throws Exception {
        // Names without a mode or padding must behave as ECB with PKCS#5 padding. The key sizes
        // follow the same order as the names.
        String[] names = { "DES", "DESede", "AES", "Blowfish" };
        int[] keySizes = { 8, 24, 16, 16 };
        for (int n = 0; n < names.length; n++) {
            Key key = new SecretKeySpec(bytes(keySizes[n], n), names[n]);
            // 29 bytes needs partial padding. 32 is a whole number of blocks for both 8-byte and
            // 16-byte block ciphers, so a full padding block is added.
            for (byte[] data : new byte[][] { bytes(29, 1), bytes(32, 2) }) {
                Cipher ours = Cipher.getInstance(names[n], PROVIDER);
                ours.init(Cipher.ENCRYPT_MODE, key);
                byte[] encrypted = run(ours, data);
                Cipher jdk = Cipher.getInstance(names[n] + "/ECB/PKCS5Padding",
                    "SunJCE");
                jdk.init(Cipher.ENCRYPT_MODE, key);
                assertArrayEquals(jdk.doFinal(data), encrypted, names[n]);
                ours.init(Cipher.DECRYPT_MODE, key);
                // Decryption also goes through run, so the cipher must hold back the last block
                // until doFinal in order to strip the padding.
                assertArrayEquals(data, run(ours, encrypted), names[n]);
            }
        }
    }

    @Test
    void damagedCiphertextIsRefused() throws Exception {
        Key key = new SecretKeySpec(bytes(8, 3), "DES");
        Cipher cipher = Cipher.getInstance("DES", PROVIDER);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(bytes(8, 4));
        // Decrypting under another key leaves garbage in the padding bytes, which the padding
        // check must reject.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(bytes(8, 5), "DES"));
        assertThrows(BadPaddingException.class, () -> cipher.doFinal(encrypted));
        cipher.init(Cipher.DECRYPT_MODE, key);
        // 12 bytes is not a multiple of the 8-byte block, so the length check fails before the
        // padding is examined.
        assertThrows(IllegalBlockSizeException.class,
            () -> cipher.doFinal(encrypted, 0, 12));
    }

    @Test
    void marsMatchesPublishedVectors() throws Exception {
        // Each row is key, plaintext and ciphertext in hex, with 16-byte and 32-byte keys; both
        // directions are checked.
        String[][] vectors = {
            { "CB14A1776ABBC1CDAFE7243DEF2CEA02",
              "F94512A9B42D034EC4792204D708A69B",
              "225DA2CB64B73F79069F21A5E3CB8522" },
            { "FBA167983E7AEF22317CE28C02AAE1A3E8E5CC3CEDBEA82A99DBC39AD65E7227",
              "1344ABA4D3C44708A8A72116D4F49384",
              "458335D95EA42A9F4DCCD41AECC2390D" } };
        for (String[] v : vectors) {
            Key key = new SecretKeySpec(HEX.parseHex(v[0]), "MARS");
            Cipher cipher = Cipher.getInstance("MARS", PROVIDER);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            assertArrayEquals(HEX.parseHex(v[2]), cipher.doFinal(HEX.parseHex(v[1])));
            cipher.init(Cipher.DECRYPT_MODE, key);
            assertArrayEquals(HEX.parseHex(v[1]), cipher.doFinal(HEX.parseHex(v[2])));
        }
    }

    @Test
    void aesWrapMatchesTheJdk() throws Exception {
        Key kek = new SecretKeySpec(bytes(32, 6), "AES");
        Key secret = new SecretKeySpec(bytes(24, 7), "AES");
        Cipher ours = Cipher.getInstance("AESWrap", PROVIDER);
        ours.init(Cipher.WRAP_MODE, kek);
        // A 24-byte key is a multiple of eight, so plain AESWrap output is expected.
        byte[] wrapped = ours.wrap(secret);
        Cipher jdk = Cipher.getInstance("AESWrap", "SunJCE");
        jdk.init(Cipher.WRAP_MODE, kek);
        assertArrayEquals(jdk.wrap(secret), wrapped);
        ours.init(Cipher.UNWRAP_MODE, kek);
        assertArrayEquals(secret.getEncoded(),
            ours.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded());
        // keys not a multiple of eight bytes are wrapped with padding (RFC 5649)
        Cipher padded = Cipher.getInstance("AES/KWP/NoPadding", "SunJCE");
        // 5 and 20 bytes are not multiples of eight, so the output is compared with SunJCE's
        // padded wrap and must unwrap to the same bytes.
        for (int length : new int[] { 5, 20 }) {
            Key odd = new SecretKeySpec(bytes(length, 15), "HmacSHA1");
            ours.init(Cipher.WRAP_MODE, kek);
            wrapped = ours.wrap(odd);
            padded.init(Cipher.WRAP_MODE, kek);
            assertArrayEquals(padded.wrap(odd), wrapped);
            ours.init(Cipher.UNWRAP_MODE, kek);
            assertArrayEquals(odd.getEncoded(),
                ours.unwrap(wrapped, "HmacSHA1", Cipher.SECRET_KEY).getEncoded());
        }
    }

    @Test
    void desWrapsAndUnwrapsASecretKey() throws Exception {
        Key kek = new SecretKeySpec(bytes(8, 8), "DES");
        // Only a round trip is checked: the unwrapped key bytes must equal the original.
        Key secret = new SecretKeySpec(bytes(16, 9), "AES");
        Cipher cipher = Cipher.getInstance("DES", PROVIDER);
        cipher.init(Cipher.WRAP_MODE, kek);
        byte[] wrapped = cipher.wrap(secret);
        cipher.init(Cipher.UNWRAP_MODE, kek);
        Key back = cipher.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
        assertArrayEquals(secret.getEncoded(), back.getEncoded());
    }

    /**
     * Drives a feedback mode directly on a cipher core and compares it with the named SunJCE
     * transformation under the same key and IV. The output buffer is exactly as long as the input,
     * so the mode must add no padding.
     */
    static void assertModeMatches(FeedbackCipher mode, CipherMode core,
            String jdkName, Key key, byte[] data) throws Exception {
        mode.init(core);
        // The IV is one block long, taken from the core's block size after the mode is linked to
        // it.
        IvParameterSpec iv = new IvParameterSpec(bytes(core.getBlockSize(), 10));
        Cipher jdk = Cipher.getInstance(jdkName, "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, key, iv);
        byte[] expected = jdk.doFinal(data);
        byte[] out = new byte[data.length];
        mode.init(key, iv);
        mode.encryptFinal(data, 0, data.length, out, 0);
        assertArrayEquals(expected, out, jdkName);
        // The reset separates the two passes, so decryption is checked from the same starting
        // state that encryption used.
        mode.reset();
        byte[] back = new byte[data.length];
        mode.decryptFinal(out, 0, out.length, back, 0);
        assertArrayEquals(data, back, jdkName);
    }

    @Test
    void modesMatchTheJdk() throws Exception {
        Key des = new SecretKeySpec(bytes(8, 11), "DES");
        Key aes = new SecretKeySpec(bytes(16, 12), "AES");
        byte[] blocks = bytes(32, 13);
        byte[] odd = bytes(29, 14);
        // Whole-block modes get 32 bytes. CFB and OFB take 8 for full-block feedback and 1 for
        // 8-bit feedback, matching CFB/CFB8 and OFB/OFB8, and run on 29 bytes because they need no
        // whole blocks.
        assertModeMatches(new CBCMode(), new CipherCore(), "DES/CBC/NoPadding",
            des, blocks);
        assertModeMatches(new PCBCMode(), new CipherCore(), "DES/PCBC/NoPadding",
            des, blocks);
        assertModeMatches(new CFBMode(8), new CipherCore(), "DES/CFB/NoPadding",
            des, odd);
        assertModeMatches(new CFBMode(1), new CipherCore(), "DES/CFB8/NoPadding",
            des, odd);
        assertModeMatches(new OFBMode(8), new CipherCore(), "DES/OFB/NoPadding",
            des, odd);
        assertModeMatches(new OFBMode(1), new CipherCore(), "DES/OFB8/NoPadding",
            des, odd);
        // CTR and CTS run on AES. CTS is checked with both a partial last block (29 bytes) and
        // whole blocks only (32 bytes).
        assertModeMatches(new CtrMode(), new CipherState(), "AES/CTR/NoPadding",
            aes, odd);
        assertModeMatches(new CtsMode(null), new CipherState(), "AES/CTS/NoPadding",
            aes, odd);
        assertModeMatches(new CtsMode(null), new CipherState(), "AES/CTS/NoPadding",
            aes, blocks);
    }
}
