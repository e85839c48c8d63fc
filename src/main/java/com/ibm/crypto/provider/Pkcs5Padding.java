/*
 * PKCS#5 padding in which every pad byte equals the pad length; the no-argument constructor uses
 * 8-byte blocks.
 */
package com.ibm.crypto.provider;

import java.util.Arrays;

/**
 * PKCS#5 padding: every pad byte holds the pad length.
 */
final class Pkcs5Padding extends Padding {

    Pkcs5Padding() {
        this(8);
    }

    Pkcs5Padding(int blockSize) {
        super(blockSize);
    }

    void padWithLen(byte[] in, int off, int len) {
        Arrays.fill(in, off, off + len, (byte)len);
    }

    boolean isPadByte(byte b, int pad) {
        // The byte is compared as unsigned, so it matches pad values above 127 as well.
        return (b & 0xff) == pad;
    }
}
