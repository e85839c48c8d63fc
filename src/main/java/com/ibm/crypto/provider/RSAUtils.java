/*
 * Implements RSA signing and verification over PKCS#1 v1.5 type 1 blocks built by pad. Both
 * signing forms pad the data into a number below the modulus and raise it to the private exponent,
 * either directly or by the Chinese remainder route. Verify raises the signature to the public
 * exponent and compares it with a fresh padding of the same data. All byte lengths come from
 * length, which is the modulus size rounded up to whole bytes.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.SignatureException;

/**
 * RSA signatures with PKCS#1 v1.5 type 1 padding of the given data:
 * 00 01 FF..FF 00, an optional DigestInfo prefix, then the data.
 */
final class RSAUtils {

    private RSAUtils() {
    }

    /**
     * Signs with the exponent form of the key.
     *
     * @param key { modulus, private exponent } as big-endian bytes
     * @param prefix bytes put before the data (a DigestInfo prefix), or null
     */
    static byte[] sign(byte[][] key, byte[] data, int off, int len,
            byte[] prefix) throws SignatureException {
        BigInteger n = new BigInteger(1, key[0]);
        BigInteger d = new BigInteger(1, key[1]);
        BigInteger m = pad(n, data, off, len, prefix);
        return Bytes.unsignedBytes(m.modPow(d, n), length(n));
    }

    /**
     * Signs with the Chinese remainder form of the key.
     *
     * @param check true to verify the result with the public exponent
     * before it is returned
     */
    static byte[] signCrt(BigInteger n, BigInteger e, BigInteger d,
            BigInteger p, BigInteger q, BigInteger dp, BigInteger dq,
            BigInteger qInv, byte[] data, int off, int len, byte[] prefix,
            boolean check) throws SignatureException {
        BigInteger m = pad(n, data, off, len, prefix);
        BigInteger s1 = m.modPow(dp, p);
        BigInteger s2 = m.modPow(dq, q);
        // Recombines the two half results as s = s2 + q * ((s1 - s2) * qInv mod p). Because mod
        // returns a non-negative value, a negative s1 - s2 needs no extra handling.
        BigInteger s = s1.subtract(s2).multiply(qInv).mod(p).multiply(q).add(s2);
        // Checking s^e mod n against the padded message stops a wrong CRT result from being
        // returned.
        if (check && !s.modPow(e, n).equals(m)) {
            throw new SignatureException("RSA CRT signature failed its check");
        }
        return Bytes.unsignedBytes(s, length(n));
    }

    /**
     * Verifies a signature over the data.
     *
     * @param key { modulus, public exponent } as big-endian bytes
     * @param strictLength true to refuse signatures shorter than the modulus
     */
    static boolean verify(byte[][] key, byte[] data, int off, int len,
            byte[] sig, int sigOff, int sigLen, boolean strictLength,
            byte[] prefix) throws SignatureException {
        BigInteger n = new BigInteger(1, key[0]);
        BigInteger e = new BigInteger(1, key[1]);
        // A signature longer than the modulus fails. With strictLength a shorter one fails too;
        // otherwise it is read with leading zeros implied.
        if (sigLen > length(n) || (strictLength && sigLen != length(n))) {
            return false;
        }
        byte[] sigBytes = new byte[sigLen];
        System.arraycopy(sig, sigOff, sigBytes, 0, sigLen);
        BigInteger s = new BigInteger(1, sigBytes);
        // A value not below the modulus is refused before exponentiation.
        if (s.compareTo(n) >= 0) {
            return false;
        }
        return s.modPow(e, n).equals(pad(n, data, off, len, prefix));
    }

    private static BigInteger pad(BigInteger n, byte[] data, int off, int len,
            byte[] prefix) throws SignatureException {
        int k = length(n);
        int prefixLen = (prefix == null) ? 0 : prefix.length;
        // Room left for FF bytes after the 00 01 start, the 00 separator, the prefix and the data.
        // For example, k = 256 with a 19-byte prefix and 32 data bytes gives 202, and anything
        // under 8 is refused.
        int padLen = k - 3 - prefixLen - len;
        if (padLen < 8) {
            throw new SignatureException("data too long for the RSA key");
        }
        // block[0] and the separator at index 2 + padLen stay zero from the array's initial value.
        byte[] block = new byte[k];
        block[1] = 1;
        for (int i = 2; i < 2 + padLen; i++) {
            block[i] = (byte)0xff;
        }
        if (prefixLen > 0) {
            System.arraycopy(prefix, 0, block, 3 + padLen, prefixLen);
        }
        System.arraycopy(data, off, block, 3 + padLen + prefixLen, len);
        return new BigInteger(1, block);
    }

    private static int length(BigInteger n) {
        // Rounds up to whole bytes, so a 2047-bit modulus gives 256.
        return (n.bitLength() + 7) / 8;
    }
}
