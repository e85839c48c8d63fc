/*
 * Turns the block core into a stream over segments of segment bytes: each segment is XORed with
 * the start of the encrypted register, and the register then shifts by one segment and takes in
 * that segment's ciphertext. Ordinary calls require whole segments, and the final calls accept a
 * short last segment. The register carries over between calls.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Cipher feedback mode with a segment of <code>feedbackBytes</code> bytes
 * (CFB-8 up to the full block). The final segment may be short.
 */
final class CFBMode extends FeedbackCipher {

    /**
     * Segment length in bytes, used for the size check, for stepping through the input and for the
     * register shift.
     */
    private final int segment;

    CFBMode(int feedbackBytes) {
        this.segment = feedbackBytes;
    }

    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
            throws IllegalBlockSizeException {
        // Only non-final calls check the length; encryptFinal and decryptFinal skip it so a short
        // tail is allowed.
        checkBlocks(len, segment);
        crypt(true, in, inOff, len, out, outOff);
    }

    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
            throws IllegalBlockSizeException {
        checkBlocks(len, segment);
        crypt(false, in, inOff, len, out, outOff);
    }

    void encryptFinal(byte[] in, int inOff, int len, byte[] out, int outOff) {
        crypt(true, in, inOff, len, out, outOff);
    }

    void decryptFinal(byte[] in, int inOff, int len, byte[] out, int outOff) {
        crypt(false, in, inOff, len, out, outOff);
    }

    private void crypt(boolean encrypting, byte[] in, int inOff, int len,
            byte[] out, int outOff) {
        int bs = register.length;
        byte[] stream = new byte[bs];
        byte[] cipherText = new byte[segment];
        for (int i = 0; i < len; i += segment) {
            int n = Math.min(segment, len - i);
            // The register is encrypted again for every segment; only the first n bytes of stream
            // are used.
            encryptRegister(stream);
            for (int j = 0; j < n; j++) {
                byte b = in[inOff + i + j];
                byte r = (byte)(b ^ stream[j]);
                out[outOff + i + j] = r;
                // The register is always fed ciphertext: the output when encrypting, the input
                // when decrypting. So both sides shift in the same bytes.
                cipherText[j] = encrypting ? r : b;
            }
            // shift the register left by one segment, append the ciphertext
            System.arraycopy(register, segment, register, 0, bs - segment);
            System.arraycopy(cipherText, 0, register, bs - segment, segment);
        }
    }
}
