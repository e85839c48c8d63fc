/*
 * Chains each block to the one before it using the core inherited from FeedbackCipher. register
 * holds the previous ciphertext block and keeps it between calls, so consecutive calls continue
 * one chain.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Cipher block chaining mode.
 */
class CBCMode extends FeedbackCipher {

    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
            throws IllegalBlockSizeException {
        int bs = getBlockSize();
        // The length is checked against the block size before any output is written.
        checkBlocks(len, bs);
        byte[] block = new byte[bs];
        for (int i = 0; i < len; i += bs) {
            for (int j = 0; j < bs; j++) {
                block[j] = (byte)(in[inOff + i + j] ^ register[j]);
            }
            // Encrypting straight into register makes this ciphertext block the chaining value for
            // the next one.
            core.encrypt(block, 0, bs, register, 0);
            System.arraycopy(register, 0, out, outOff + i, bs);
        }
    }

    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
            throws IllegalBlockSizeException {
        int bs = getBlockSize();
        checkBlocks(len, bs);
        byte[] saved = new byte[bs];
        byte[] block = new byte[bs];
        for (int i = 0; i < len; i += bs) {
            // Saving the ciphertext first lets in and out be the same array, and gives register
            // the ciphertext, not the plaintext.
            System.arraycopy(in, inOff + i, saved, 0, bs);
            core.decrypt(saved, 0, bs, block, 0);
            for (int j = 0; j < bs; j++) {
                out[outOff + i + j] = (byte)(block[j] ^ register[j]);
            }
            System.arraycopy(saved, 0, register, 0, bs);
        }
    }
}
