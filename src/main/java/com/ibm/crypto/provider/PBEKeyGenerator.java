package com.ibm.crypto.provider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The PKCS#12 key derivation (RFC 7292, appendix B.2).
 */
final class PBEKeyGenerator {

    private PBEKeyGenerator() {
    }

    /**
     * Derives key material from a password.
     *
     * @param id 1 for a key, 2 for an IV, 3 for a MAC key
     * @param hashAlg the digest's algorithm name
     * @param password the password; it is taken as a BMPString with a
     * two-byte terminator
     * @param length how many bytes to derive
     * @exception NoSuchAlgorithmException if the digest is not available
     */
    static byte[] deriveKey(byte id, String hashAlg, char[] password,
            byte[] salt, int iterations, int length)
            throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(hashAlg);
        int u = md.getDigestLength();
        // v is the digest's input block size in bytes: 16 for MD2, 128 for digests longer than 32
        // bytes, and 64 otherwise.
        int v = "MD2".equalsIgnoreCase(hashAlg) ? 16 : (u > 32 ? 128 : 64);

        // Each char becomes two big-endian bytes, and the last two bytes stay zero as the
        // terminator, so a two-char password gives 6 bytes.
        byte[] pass = new byte[2 * password.length + 2];
        for (int i = 0; i < password.length; i++) {
            pass[2 * i] = (byte)(password[i] >>> 8);
            pass[2 * i + 1] = (byte)password[i];
        }
        // Lengths round up to a multiple of v: a 20-byte salt with v = 64 becomes 64 bytes. An
        // empty salt adds nothing, and the password is never empty because of its terminator.
        byte[] s = repeat(salt, v * ((salt.length + v - 1) / v));
        byte[] p = repeat(pass, v * ((pass.length + v - 1) / v));
        byte[] in = new byte[s.length + p.length];
        System.arraycopy(s, 0, in, 0, s.length);
        System.arraycopy(p, 0, in, s.length, p.length);

        byte[] d = new byte[v];
        java.util.Arrays.fill(d, id);
        byte[] out = new byte[length];
        // Each round yields u bytes and the last copy is cut to what remains. Example: 24 bytes
        // from SHA-1 take 20 bytes, then 4.
        for (int done = 0; done < length; done += u) {
            md.update(d);
            md.update(in);
            byte[] a = md.digest();
            // With fewer than 2 iterations there is a single hash.
            for (int r = 1; r < iterations; r++) {
                a = md.digest(a);
            }
            System.arraycopy(a, 0, out, done, Math.min(u, length - done));
            // I_j = (I_j + B + 1) mod 2^(8v), B being A repeated to v bytes
            byte[] b = repeat(a, v);
            // Each v-byte chunk is added as a big-endian number, with the carry running from its
            // last byte to its first. A carry out of the first byte is dropped, which gives the
            // mod 2^(8v).
            for (int j = 0; j < in.length; j += v) {
                int carry = 1;
                for (int k = v - 1; k >= 0; k--) {
                    int sum = (in[j + k] & 0xff) + (b[k] & 0xff) + carry;
                    in[j + k] = (byte)sum;
                    carry = sum >>> 8;
                }
            }
        }
        return out;
    }

    /**
     * Fills length bytes by cycling through b; b must not be empty when length is positive.
     */
    private static byte[] repeat(byte[] b, int length) {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++) {
            out[i] = b[i % b.length];
        }
        return out;
    }
}
