/*
 * setA must be called before decrypt, because it fixes the inverse of A^x mod p that every block
 * is multiplied by.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;

/**
 * The decrypting side of ElGamal over a DH private key: A^x mod p from the
 * message's A, then each block C decrypts to C / A^x mod p.
 */
final class ElGamalDecryptor {

    private final BigInteger x;
    private final BigInteger p;
    private BigInteger unmask = null;

    ElGamalDecryptor(BigInteger x, BigInteger p) {
        this.x = x;
        this.p = p;
    }

    /**
     * Takes the message's A.
     */
    void setA(byte[] a) {
        unmask = new BigInteger(1, a).modPow(x, p).modInverse(p);
    }

    /**
     * Decrypts one block to as many bytes as the modulus has.
     */
    byte[] decrypt(byte[] block) {
        BigInteger c = new BigInteger(1, block);
        // The output is padded to the byte length of the modulus; for example, a 1024-bit p gives
        // 128 bytes.
        return Bytes.unsignedBytes(c.multiply(unmask).mod(p), (p.bitLength() + 7) / 8);
    }
}
