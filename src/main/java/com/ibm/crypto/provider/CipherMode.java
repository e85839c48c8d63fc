/*
 * Defines the shared contract of block engines, so a core cipher and the modes built on it can be
 * used the same way. Callers call init before any encrypt or decrypt. They then pass whole units
 * through encrypt or decrypt and end with a Final form. The Final forms fall back to the plain
 * calls, so only engines that treat the last piece differently override them. checkBlocks is the
 * common length guard.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/**
 * A block engine: a block cipher core, or a mode of operation that runs
 * over such a core. <code>encrypt</code> and <code>decrypt</code> take whole
 * units of the engine; the <code>Final</code> forms end an operation.
 */
abstract class CipherMode {

    /**
     * Returns the block size of the engine in bytes.
     */
    abstract int getBlockSize();

    /**
     * Sets the key.
     *
     * @exception InvalidKeyException if the key does not suit the engine
     */
    abstract void init(Key key) throws InvalidKeyException;

    /**
     * Sets the key and the initial vector.
     *
     * @exception InvalidAlgorithmParameterException if the engine takes
     * no IV, or the IV does not suit it
     */
    void init(Key key, IvParameterSpec iv)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // This is the default for engines that take no IV; modes that use one override this
        // method.
        throw new InvalidAlgorithmParameterException("no IV is taken");
    }

    abstract void encrypt(byte[] in, int inOff, int len, byte[] out,
            int outOff) throws IllegalBlockSizeException;

    abstract void decrypt(byte[] in, int inOff, int len, byte[] out,
            int outOff) throws IllegalBlockSizeException;

    void encryptFinal(byte[] in, int inOff, int len, byte[] out, int outOff)
            throws IllegalBlockSizeException {
        encrypt(in, inOff, len, out, outOff);
    }

    void decryptFinal(byte[] in, int inOff, int len, byte[] out, int outOff)
            throws IllegalBlockSizeException {
        decrypt(in, inOff, len, out, outOff);
    }

    /**
     * Checks that <code>len</code> is a whole number of blocks.
     */
    static void checkBlocks(int len, int blockSize)
            throws IllegalBlockSizeException {
        // Example: len 20 with blockSize 8 leaves 4 and throws; len 0 passes.
        if (len % blockSize != 0) {
            throw new IllegalBlockSizeException(
                "input length not a multiple of " + blockSize + " bytes");
        }
    }
}
