/*
 * Computes TLS key-derivation output. The TLS 1.0 form splits the secret in two and XORs MD5-based
 * and SHA-1-based P_hash streams, while the TLS 1.2 form runs a single P_hash. P_hash chains HMAC
 * calls, and HMAC is built here directly on a MessageDigest that is reset and reused inside each
 * call, so a digest object passed in must not be used elsewhere at the same time. Labels and the
 * SSL 3.0 salts are fixed byte constants for callers.
 */
package com.ibm.crypto.provider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The TLS pseudo-random functions: TLS 1.0 and 1.1 (RFC 2246, section 5:
 * P_MD5 XOR P_SHA-1 over the two halves of the secret) and TLS 1.2
 * (RFC 5246, section 5: P_hash of one digest), with HMAC built on the
 * given digests.
 */
final class TlsPrfFunction {

    private TlsPrfFunction() {
    }

    static final byte[] LABEL_MASTER_SECRET = label("master secret");
    static final byte[] LABEL_KEY_EXPANSION = label("key expansion");
    static final byte[] LABEL_CLIENT_WRITE_KEY = label("client write key");
    static final byte[] LABEL_SERVER_WRITE_KEY = label("server write key");
    static final byte[] LABEL_IV_BLOCK = label("IV block");

    /**
     * The SSL 3.0 salts "A", "BB", "CCC", ... of its key derivation.
     */
    static final byte[][] SSL3_CONST = new byte[26][];

    static {
        // Entry i is i + 1 copies of the letter 'A' + i. Entry 0 is one 'A', entry 2 is three
        // 'C's, and entry 25 is 26 'Z's.
        for (int i = 0; i < SSL3_CONST.length; i++) {
            SSL3_CONST[i] = new byte[i + 1];
            Arrays.fill(SSL3_CONST[i], (byte)('A' + i));
        }
    }

    private static byte[] label(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The TLS 1.0 PRF.
     */
    static byte[] tls10Prf(byte[] secret, byte[] label, byte[] seed,
            int length) throws NoSuchAlgorithmException {
        return tls10PrfWithDigests(secret, label, seed, length,
            MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA-1"));
    }

    /**
     * The TLS 1.0 PRF on the given MD5 and SHA-1 digests.
     *
     * @param secret the secret, or null for an empty one
     */
    static byte[] tls10PrfWithDigests(byte[] secret, byte[] label, byte[] seed,
            int length, MessageDigest md5, MessageDigest sha1) {
        if (secret == null) {
            secret = new byte[0];
        }
        // Halves are rounded up, so they overlap by one byte for odd lengths. A 5-byte secret
        // gives bytes 0-2 and 2-4, and an empty one gives two empty halves.
        int half = (secret.length + 1) / 2;
        byte[] s1 = Arrays.copyOfRange(secret, 0, half);
        byte[] s2 = Arrays.copyOfRange(secret, secret.length - half, secret.length);
        byte[] labelSeed = Bytes.concat(label, seed);
        // Both streams are exactly length bytes long, so the XOR loop stays in bounds.
        byte[] out = pHash(md5, 64, s1, labelSeed, length);
        byte[] other = pHash(sha1, 64, s2, labelSeed, length);
        for (int i = 0; i < length; i++) {
            out[i] ^= other[i];
        }
        return out;
    }

    /**
     * The TLS 1.2 PRF on the named digest.
     *
     * @param hashLength the digest's output length in bytes
     * @param blockSize the digest's block size in bytes
     */
    static byte[] tls12Prf(byte[] secret, byte[] label, byte[] seed,
            int length, String hashAlg, int hashLength, int blockSize)
            throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(hashAlg);
        // Refuses a digest whose output length differs from the length the caller stated.
        if (md.getDigestLength() != hashLength) {
            throw new NoSuchAlgorithmException(hashAlg + " does not give "
                + hashLength + " bytes");
        }
        return pHash(md, blockSize, secret, Bytes.concat(label, seed), length);
    }

    // P_hash(secret, seed) = HMAC(secret, A(1) + seed) + HMAC(secret, A(2) + seed) + ...
    private static byte[] pHash(MessageDigest md, int blockSize, byte[] secret,
            byte[] seed, int length) {
        byte[] out = new byte[length];
        byte[] a = seed;
        // A starts as the seed; each round computes A(i) = HMAC(A(i-1)) and then emits HMAC(A(i) +
        // seed). With 20-byte blocks and length 48 it runs three rounds, copying 20, 20 and 8
        // bytes, and length 0 runs none.
        for (int done = 0; done < length; ) {
            a = hmac(md, blockSize, secret, a);
            byte[] block = hmac(md, blockSize, secret, Bytes.concat(a, seed));
            int n = Math.min(block.length, length - done);
            System.arraycopy(block, 0, out, done, n);
            done += n;
        }
        return out;
    }

    private static byte[] hmac(MessageDigest md, int blockSize, byte[] key,
            byte[] data) {
        // Keys longer than the block are hashed first, as HMAC requires.
        if (key.length > blockSize) {
            key = md.digest(key);
        }
        byte[] ipad = new byte[blockSize];
        byte[] opad = new byte[blockSize];
        for (int i = 0; i < blockSize; i++) {
            byte k = (i < key.length) ? key[i] : 0;
            ipad[i] = (byte)(k ^ 0x36);
            opad[i] = (byte)(k ^ 0x5c);
        }
        // The reset discards any partial input left on the shared digest. Each digest call then
        // resets it again, so the outer hash starts clean after the inner one.
        md.reset();
        md.update(ipad);
        byte[] inner = md.digest(data);
        md.update(opad);
        return md.digest(inner);
    }
}
