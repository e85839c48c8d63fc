/*
 * Makes a key stream one block at a time by encrypting the feedback register, then steps the
 * register as a counter. The stream and its used position carry over between calls, so input can
 * arrive in pieces of any length.
 */
package com.ibm.crypto.provider;

/**
 * Counter mode: the IV is a big-endian counter over the whole block,
 * encrypted to a key stream. Encryption and decryption are the same.
 */
final class CtrMode extends FeedbackCipher {

    private byte[] stream = null;
    private int used = 0;

    void reset() {
        super.reset();
        stream = null;
        used = 0;
    }

    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff) {
        int bs = getBlockSize();
        if (stream == null) {
            stream = new byte[bs];
            // Setting used to bs forces a new stream block before the first byte.
            used = bs;
        }
        for (int i = 0; i < len; i++) {
            if (used == bs) {
                encryptRegister(stream);
                // The count starts at the last byte. A byte that wraps to zero carries left, so 00
                // FF becomes 01 00, and an all-FF register wraps to all zero.
                for (int j = bs - 1; j >= 0 && ++register[j] == 0; j--) {
                    // carry into the next byte
                }
                used = 0;
            }
            out[outOff + i] = (byte)(in[inOff + i] ^ stream[used++]);
        }
    }

    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff) {
        encrypt(in, inOff, len, out, outOff);
    }
}
