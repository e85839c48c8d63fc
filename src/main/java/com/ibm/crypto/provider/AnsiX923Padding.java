/*
 * Supplies the X9.23 pad bytes and the pad-byte test to the Padding base class.
 */
package com.ibm.crypto.provider;

import java.util.Arrays;

/**
 * ANSI X9.23 padding: zero bytes, the last one holding the pad length.
 */
final class AnsiX923Padding extends Padding {

    AnsiX923Padding(int blockSize) {
        super(blockSize);
    }

    /**
     * With len 3, two zero bytes are written, then the byte 3.
     */
    void padWithLen(byte[] in, int off, int len) {
        Arrays.fill(in, off, off + len - 1, (byte)0);
        in[off + len - 1] = (byte)len;
    }

    /**
     * Only zero counts as a pad byte; the pad length is not compared.
     */
    boolean isPadByte(byte b, int pad) {
        return b == 0;
    }
}
