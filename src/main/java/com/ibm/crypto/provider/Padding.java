/*
 * Base of the block padding schemes. padLength says how many bytes to add, subclasses write the
 * pad bytes and judge each one, and unpad checks a decrypted buffer and returns the length of its
 * data.
 */
package com.ibm.crypto.provider;

/**
 * A block padding scheme.
 */
abstract class Padding {

    protected final int blockSize;

    Padding(int blockSize) {
        this.blockSize = blockSize;
    }

    /**
     * Returns how many pad bytes follow <code>len</code> bytes of data.
     */
    int padLength(int len) {
        // Always 1 to blockSize bytes: with block 8, 5 bytes get 3 and 8 bytes get a full block of
        // 8.
        return blockSize - (len % blockSize);
    }

    /**
     * Writes <code>len</code> pad bytes at <code>in[off]</code>.
     */
    abstract void padWithLen(byte[] in, int off, int len);

    /**
     * Checks the padding at the end of <code>in[off, off + len)</code>.
     *
     * @return the length of the data without its padding, or -1 if the
     * padding is bad
     */
    int unpad(byte[] in, int off, int len) {
        if (len == 0 || len % blockSize != 0) {
            return -1;
        }
        // The last byte gives the pad length, which must be 1 to blockSize.
        int pad = in[off + len - 1] & 0xff;
        if (pad < 1 || pad > blockSize) {
            return -1;
        }
        // Only the bytes before the last go to isPadByte, since the last was already checked as
        // the length. Example: block 8 and len 16 ending in three 03 bytes returns 13.
        for (int i = len - pad; i < len - 1; i++) {
            if (!isPadByte(in[off + i], pad)) {
                return -1;
            }
        }
        return len - pad;
    }

    /**
     * Tells whether <code>b</code> is a valid byte inside a pad of
     * <code>pad</code> bytes, before its last byte.
     */
    abstract boolean isPadByte(byte b, int pad);
}
