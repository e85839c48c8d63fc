/*
 * Generates random secret keys of one byte length for one algorithm name, as a KeyGeneratorSpi.
 * The length starts at the constructor's default, and the key-size init replaces it after rounding
 * bits up to bytes. The random source comes from init; if init was never called, one is made on
 * the first key. Init with a parameter spec is always refused.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the HMAC key generators: random keys of a default length,
 * or of the size asked for in <code>init</code>.
 */
abstract class KeyGeneratorBase extends KeyGeneratorSpi {

    private final String algorithm;
    private int keyLength;
    private SecureRandom random = null;

    /**
     * @param algorithm the algorithm name of the keys made
     * @param keyLength the default key length in bytes
     */
    KeyGeneratorBase(String algorithm, int keyLength) {
        this.algorithm = algorithm;
        this.keyLength = keyLength;
    }

    protected void engineInit(SecureRandom random) {
        this.random = random;
    }

    protected void engineInit(AlgorithmParameterSpec params,
            SecureRandom random) throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException(
            "no parameters are taken");
    }

    protected void engineInit(int keysize, SecureRandom random) {
        // Bits are rounded up to whole bytes: 128 gives 16, 129 gives 17 and 1 gives 1.
        keyLength = (keysize + 7) / 8;
        engineInit(random);
    }

    protected SecretKey engineGenerateKey() {
        // Without a prior init, a new SecureRandom is created once and kept for later keys.
        if (random == null) {
            random = new SecureRandom();
        }
        byte[] keyBytes = new byte[keyLength];
        random.nextBytes(keyBytes);
        return new SecretKeySpec(keyBytes, algorithm);
    }
}
