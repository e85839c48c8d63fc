/*
 * Extends CBC so that any message of at least one block encrypts to the same length. The whole
 * blocks before the tail go through the inherited CBC calls, which keep the chaining register. The
 * Final calls then build the last two blocks by hand, calling the core directly.
 */
package com.ibm.crypto.provider;

import javax.crypto.IllegalBlockSizeException;

/**
 * Cipher text stealing over CBC: whole blocks run as CBC, and the final
 * call takes the last full block and the partial one, and writes them with
 * the last two blocks swapped (the CS3 order), so the ciphertext is as long
 * as the plaintext.
 */
class CtsMode extends CBCMode {

    CtsMode(CipherMode core) {
        this.core = core;
    }

    void encryptFinal(byte[] in, int inOff, int len, byte[] out, int outOff)
            throws IllegalBlockSizeException {
        int bs = getBlockSize();
        // A single block, or exactly one block's worth, is plain CBC; anything shorter is refused.
        if (len <= bs) {
            checkLength(len, bs);
            encrypt(in, inOff, len, out, outOff);
            return;
        }
        // The partial block holds 1 to bs bytes, and an exact multiple counts its whole last block
        // as the partial one. Example: with bs 16, len 40 gives left 8 and head 16, and len 32
        // gives left 16 and head 0.
        int left = (len % bs == 0) ? bs : len % bs;
        int head = len - bs - left;
        encrypt(in, inOff, head, out, outOff);
        byte[] last = new byte[bs];
        System.arraycopy(in, inOff + head + bs, last, 0, left);
        byte[] x = new byte[bs];
        // x is the CBC ciphertext of the last full block, chained from the head.
        encrypt(in, inOff + head, bs, x, 0);
        byte[] tail = new byte[bs];
        for (int j = 0; j < bs; j++) {
            tail[j] = (byte)(last[j] ^ x[j]);
        }
        // The zero-padded last block XOR x is what CBC would chain into the final block, and it is
        // encrypted with the core alone. That block is written first, then only the first left
        // bytes of x follow.
        core.encrypt(tail, 0, bs, out, outOff + head);
        System.arraycopy(x, 0, out, outOff + head + bs, left);
    }

    void decryptFinal(byte[] in, int inOff, int len, byte[] out, int outOff)
            throws IllegalBlockSizeException {
        int bs = getBlockSize();
        if (len <= bs) {
            checkLength(len, bs);
            decrypt(in, inOff, len, out, outOff);
            return;
        }
        int left = (len % bs == 0) ? bs : len % bs;
        int head = len - bs - left;
        byte[] first = new byte[bs];
        byte[] second = new byte[bs];
        System.arraycopy(in, inOff + head, first, 0, bs);
        System.arraycopy(in, inOff + head + bs, second, 0, left);
        decrypt(in, inOff, head, out, outOff);
        byte[] d = new byte[bs];
        // Decrypting the first stored block with the core alone gives last XOR x. Because last was
        // zero-padded, the bytes of this result from position left onward are the matching bytes
        // of x.
        core.decrypt(first, 0, bs, d, 0);
        // the stolen bytes complete the next-to-last ciphertext block
        System.arraycopy(d, left, second, left, bs - left);
        for (int j = 0; j < left; j++) {
            out[outOff + head + bs + j] = (byte)(d[j] ^ second[j]);
        }
        // second now holds the full x, so the inherited CBC decrypt chains from the previous block
        // as encryption did, and it writes the next-to-last plaintext block.
        decrypt(second, 0, bs, out, outOff + head);
    }

    private static void checkLength(int len, int bs)
            throws IllegalBlockSizeException {
        if (len < bs) {
            throw new IllegalBlockSizeException(
                "input must be at least " + bs + " bytes");
        }
    }
}
