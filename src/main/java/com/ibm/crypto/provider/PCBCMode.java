/*
 * Propagating CBC over FeedbackCipher's core and register. Before encryption each plaintext block
 * is XORed with the register; afterwards the register becomes that plaintext XOR its ciphertext.
 * Decryption mirrors this, so both sides keep the same register across calls. Input must be whole
 * blocks.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Propagating cipher block chaining mode: the next block is chained with
 * both the plaintext and the ciphertext of this one.
 */
final class PCBCMode extends FeedbackCipher {

    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
            throws IllegalBlockSizeException {
        int bs = getBlockSize();
        checkBlocks(len, bs);
        byte[] plain = new byte[bs];
        byte[] block = new byte[bs];
        for (int i = 0; i < len; i += bs) {
            // The plaintext is copied first because out may overlap in, and the register update
            // needs it after out has been written.
            System.arraycopy(in, inOff + i, plain, 0, bs);
            for (int j = 0; j < bs; j++) {
                block[j] = (byte)(plain[j] ^ register[j]);
            }
            core.encrypt(block, 0, bs, out, outOff + i);
            for (int j = 0; j < bs; j++) {
                // The register takes plaintext XOR ciphertext, so a changed byte in any block
                // affects every later block.
                register[j] = (byte)(plain[j] ^ out[outOff + i + j]);
            }
        }
    }

    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
            throws IllegalBlockSizeException {
        int bs = getBlockSize();
        checkBlocks(len, bs);
        byte[] saved = new byte[bs];
        byte[] block = new byte[bs];
        for (int i = 0; i < len; i += bs) {
            // The ciphertext is saved before out is written, for the same overlap reason, because
            // the register needs it.
            System.arraycopy(in, inOff + i, saved, 0, bs);
            core.decrypt(saved, 0, bs, block, 0);
            for (int j = 0; j < bs; j++) {
                byte plain = (byte)(block[j] ^ register[j]);
                out[outOff + i + j] = plain;
                register[j] = (byte)(plain ^ saved[j]);
            }
        }
    }
}
