/*
 * Exposes data from a RecordSource as a plain InputStream. Reads take bytes from the local
 * RecordBuffer and, when it is empty, ask the source to fill it, looping until data arrives or the
 * source closes. A closed source yields -1 from reads and 0 from available. Any exception while
 * reading is handed to source.fail and reported as end of stream. The reading methods are
 * synchronized on the stream, and skip reads through a static scratch array.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;

class RecordInputStream extends InputStream {

    /**
     * Scratch target for skip; its contents are never read.
     */
    private static final byte[] skipBuffer = new byte[1024];
    private RecordSource source;
    RecordBuffer buffer;

    /**
     * Single-byte target that read() reuses to go through the array read.
     */
    private final byte[] singleByte = new byte[1];
    private static final Debug debug;
    private static final String[] strings;

    static {

        String[] decoded = new String[2];
        String encoded = "";

        // Fills slots 0 and 1 in turn; index -1 stops the loop.
        for (int state = -1, index = 0; index >= 0;) {
            String value = decodeString(xorToChars(encoded));
            switch (state) {
                case -1:
                    encoded = "";
                    state = 0;
                    decoded[index] = value;
                    index = 1;
                    break;
                case 0:
                    encoded = "";
                    state = 1;
                    decoded[index] = value;
                    index = -1;
                    break;
            }
        }

        strings = decoded;
        debug = Debug.getInstance(decodeString(xorToChars("")));

    }

    RecordInputStream(RecordSource source) {
        buffer = new RecordBuffer();
        this.source = source;
    }

    @Override
    public int available() throws IOException {
        // Counts buffered bytes plus the source's pending length, but only while the buffer holds
        // a record; otherwise 0 is reported.
        if (source.isClosed())
            return 0;
        else if (buffer.hasRecord()) {
            int blen = source.pendingLength();
            return buffer.available() + blen;
        }
        else
            return 0;
    }

    @Override
    public synchronized int read() throws IOException {
        int value = read(singleByte, 0, 1);
        // Both -1 and 0 from the array read become end of stream. Otherwise the byte is masked to
        // 0-255, so 0xFF returns 255 rather than -1.
        if (value <= 0)
            return -1;
        else
            return (int) (singleByte[0] & 255);
    }

    @Override
    public synchronized int read(byte[] buffer, int offset, int length)
            throws IOException {
        // Arguments are checked per the InputStream contract before the source is touched.
        if (buffer == null)
            throw new NullPointerException();
        else if ((offset < 0) || (length < 0) || (length > buffer.length
                - offset))
            throw new IndexOutOfBoundsException();
        else if (source.isClosed())
            return -1;
        try {
            int n;
            for (;;) {
                // With an empty buffer, the source is asked for more. The read stops with -1 if
                // the source closed; otherwise the loop tries again.
                if (this.buffer.available() == 0) {
                    source.fill(this.buffer);
                    if (source.isClosed())
                        return -1;
                } else {
                    // Never asks for more than is buffered: a request of 100 bytes with 40
                    // available reads 40 and returns.
                    n = Math.min(length, this.buffer.available());
                    n = this.buffer.read(buffer, offset, n);
                    // A zero-length request returns 0 once data is buffered.
                    if (length == 0 && n == 0)
                        return 0;
                    // A zero-byte read on a non-zero request is logged when debug is on, and the
                    // loop tries again.
                    if (n == 0 && (debug != null) && Debug.isOn(strings[1]))
                        System.out.println(strings[0]);
                    if (n != 0)
                        return n;
                }
            }
        }
        catch (Exception e) {
            // Any failure, including IOException, goes to the source, and the caller sees end of
            // stream instead of the exception.
            source.fail(e);
            return -1;
        }
    }

    @Override
    public synchronized long skip(long n) throws IOException {
        long total = 0L;
        // Reads in chunks of up to 1024 bytes until n is used up or a read returns 0 or -1.
        // Skipping 2500 reads 1024, 1024, then 452 and returns 2500.
        while (n > 0) {
            int k = (int) Math.min(n, skipBuffer.length);
            k = read(skipBuffer, 0, k);
            if (k <= 0)
                break;
            else {
                n -= k;
                total += k;
            }
        }
        return total;
    }

    @Override
    public void close() throws IOException {
        // Closes the source rather than the local buffer.
        source.close();
    }

    // Strings shorter than two chars get an extra mask on their first char.
    private static char[] xorToChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length < 2)
            chars[0] ^= 49;
        return chars;
    }

    /**
     * Each char is XORed with a key picked by its position modulo 5; the result is interned.
     */
    private static String decodeString(char[] chars) {
        int i = 0;
        do {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 68;
                    break;
                case 1:
                    chars[i] ^= 98;
                    break;
                case 2:
                    chars[i] ^= 14;
                    break;
                case 3:
                    chars[i] ^= 33;
                    break;
                default:
                    chars[i] ^= 49;
                    break;
            }
            i++;
        } while (i < chars.length);
        return (new String(chars)).intern();
    }

}
