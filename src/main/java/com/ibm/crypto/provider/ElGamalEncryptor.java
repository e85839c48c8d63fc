/*
 * calculateA must run first for each message. It draws k and stores y^k mod p as mask, which
 * encrypt multiplies into every block. Calling it again starts a new message with a new k, and the
 * old mask is replaced.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * The encrypting side of ElGamal over a DH public key: one ephemeral k a
 * message, A = g^k mod p sent first, each block M sent as M * y^k mod p.
 */
final class ElGamalEncryptor {

    private final BigInteger y;
    private final BigInteger p;
    private final BigInteger generator;
    private final int blockSize;
    private final SecureRandom random;
    private BigInteger mask = null;

    ElGamalEncryptor(BigInteger y, BigInteger p, BigInteger generator, int blockSize,
            SecureRandom random) {
        this.y = y;
        this.p = p;
        this.generator = generator;
        this.blockSize = blockSize;
        this.random = random;
    }

    /**
     * Picks a new k and returns A = g^k mod p, as unsigned bytes.
     */
    byte[] calculateA() {
        BigInteger k;
        BigInteger pMinusOne = p.subtract(BigInteger.ONE);
        do {
            k = new BigInteger(p.bitLength(), random);
        } while (k.compareTo(BigInteger.ONE) <= 0 || k.compareTo(pMinusOne) >= 0);
        mask = y.modPow(k, p);
        return Bytes.unsignedBytes(generator.modPow(k, p));
    }

    /**
     * Encrypts one block of <code>blockSize</code> bytes.
     */
    byte[] encrypt(byte[] block) {
        BigInteger m = new BigInteger(1, block);
        // The output is fixed at blockSize bytes through Bytes.unsignedBytes.
        return Bytes.unsignedBytes(m.multiply(mask).mod(p), blockSize);
    }
}
