/*
 * Output feedback over FeedbackCipher: the shift register is encrypted into a key stream, and
 * input is XORed with it one segment at a time, so encryption and decryption are the same
 * operation. After each segment the register shifts left by the segment size and the new stream
 * bytes fill its tail. encrypt and decrypt require whole segments, while the Final variants also
 * accept a short last segment.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Output feedback mode with a feedback of <code>feedbackBytes</code> bytes.
 * Encryption and decryption are the same; the final segment may be short.
 */
final class OFBMode extends FeedbackCipher {

    private final int segment;

    OFBMode(int feedbackBytes) {
        this.segment = feedbackBytes;
    }

    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
            throws IllegalBlockSizeException {
        checkBlocks(len, segment);
        encryptFinal(in, inOff, len, out, outOff);
    }

    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
            throws IllegalBlockSizeException {
        encrypt(in, inOff, len, out, outOff);
    }

    void encryptFinal(byte[] in, int inOff, int len, byte[] out, int outOff) {
        int bs = register.length;
        byte[] stream = new byte[bs];
        // One encryptRegister call per segment. Example: with an 8-byte register, segment 1 and 3
        // input bytes, there are three calls, each using one stream byte.
        for (int i = 0; i < len; i += segment) {
            int n = Math.min(segment, len - i);
            encryptRegister(stream);
            for (int j = 0; j < n; j++) {
                out[outOff + i + j] = (byte)(in[inOff + i + j] ^ stream[j]);
            }
            // A full segment of stream is shifted in even after a short last segment, so the
            // register moves on as if that segment were whole.
            System.arraycopy(register, segment, register, 0, bs - segment);
            System.arraycopy(stream, 0, register, bs - segment, segment);
        }
    }

    void decryptFinal(byte[] in, int inOff, int len, byte[] out, int outOff) {
        encryptFinal(in, inOff, len, out, outOff);
    }
}
