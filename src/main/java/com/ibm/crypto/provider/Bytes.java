/*
 * Static helpers that turn BigIntegers into unsigned big-endian bytes and copy or join byte
 * arrays; they keep no state and always return new arrays.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;

/**
 * Byte helpers of the ElGamal cipher, also used by the RSA signatures,
 * the EC private keys and the TLS key derivation.
 */
final class Bytes {

    private Bytes() {
    }

    /**
     * Returns the magnitude of a non-negative number as big-endian bytes,
     * without a sign byte.
     */
    static byte[] unsignedBytes(BigInteger value) {
        byte[] b = value.toByteArray();
        // toByteArray adds a zero sign byte when the top bit is set: 255 gives {0x00, 0xFF} and is
        // returned as {0xFF}. Zero gives {0x00} and is kept, and a negative value keeps its
        // two's-complement form.
        return (b.length > 1 && b[0] == 0) ? copy(b, 1, b.length - 1) : b;
    }

    /**
     * Returns a copy of <code>len</code> bytes of <code>b</code> from
     * <code>off</code>.
     */
    static byte[] copy(byte[] b, int off, int len) {
        byte[] out = new byte[len];
        // System.arraycopy throws if off + len runs past b.
        System.arraycopy(b, off, out, 0, len);
        return out;
    }

    /**
     * Returns the two arrays one after the other.
     */
    static byte[] concat(byte[] first, byte[] second) {
        byte[] out = new byte[first.length + second.length];
        System.arraycopy(first, 0, out, 0, first.length);
        System.arraycopy(second, 0, out, first.length, second.length);
        return out;
    }

    /**
     * Returns a value as exactly <code>size</code> big-endian bytes.
     */
    static byte[] unsignedBytes(BigInteger value, int size) {
        byte[] out = new byte[size];
        // Writes into a new zero-filled array of the requested size through
        // ECPublicKey.copyUnsigned.
        ECPublicKey.copyUnsigned(value, out, 0, size);
        return out;
    }
}
