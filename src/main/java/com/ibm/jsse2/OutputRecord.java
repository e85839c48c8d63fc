/*
 * Builds one outgoing TLS record in the inherited byte array. The first five bytes are reserved
 * for the header and the payload is written after them. sendRecord fills in the header (type,
 * version and 16-bit length), writes the record out, and reset restores the reserved space.
 * Handshake records can also push bytes straight to a Transport through flushPending, which tracks
 * progress in flushedOffset. On the first record, an initial TLS 1.2 handshake hello is rewritten
 * into a layout with a two-byte length whose high bit is set and three-byte cipher entries. Debug
 * hex dumps are gated by flags from a string table.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLException;

class OutputRecord extends ByteArrayOutputStream implements RecordLayer {

    private Transport transport;
    /**
     * Offset in buf up to which bytes have already gone to the transport. It starts at 5, just
     * past the header.
     */
    private int flushedOffset;
    /**
     * Cleared by the first sendRecord, so the hello rewrite is considered only once per object.
     */
    private boolean firstRecord = true;

    protected byte contentType;
    ProtocolVersion version = ProtocolVersion.INITIAL;
    private ProtocolVersion negotiatedVersion = ProtocolVersion.DEFAULT;

    static final Debug debug;
    /**
     * Lookup tables indexed by the second cipher-suite byte in writeCipherSuite. A -1 entry means
     * no extra entry is written.
     */
    private static int[] mappedFirstByte;
    private static int[] mappedLastByte;

    private static final String[] strings;

    static {

        String[] decoded = new String[11];
        String encoded = "";

        // States -1 through 9 fill slots 0 to 10 in order; setting index to -1 after slot 10 stops
        // the loop.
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
                    index = 2;
                    break;
                case 1:
                    encoded = "";
                    state = 2;
                    decoded[index] = value;
                    index = 3;
                    break;
                case 2:
                    encoded = "";
                    state = 3;
                    decoded[index] = value;
                    index = 4;
                    break;
                case 3:
                    encoded = "";
                    state = 4;
                    decoded[index] = value;
                    index = 5;
                    break;
                case 4:
                    encoded = "";
                    state = 5;
                    decoded[index] = value;
                    index = 6;
                    break;
                case 5:
                    encoded = "";
                    state = 6;
                    decoded[index] = value;
                    index = 7;
                    break;
                case 6:
                    encoded = "";
                    state = 7;
                    decoded[index] = value;
                    index = 8;
                    break;
                case 7:
                    encoded = "";
                    state = 8;
                    decoded[index] = value;
                    index = 9;
                    break;
                case 8:
                    encoded = "";
                    state = 9;
                    decoded[index] = value;
                    index = 10;
                    break;
                case 9:
                    encoded = "";
                    state = -2;
                    decoded[index] = value;
                    index = -1;
                    break;
            }
        }

        strings = decoded;
        debug = Debug.getInstance(decodeString(xorToChars("")));
        mappedFirstByte = new int[]{};
        mappedLastByte = new int[]{};
    }

    /**
     * Content types 20 and 21 get the smaller buffer; every other type gets the larger one.
     */
    private static int initialCapacityFor(byte contentType) {
        if (contentType == 20 || contentType == 21)
            return 539;
        else
            return 16921;
    }

    OutputRecord(byte contentType, int size) {
        super(size);
        // Skips the five header bytes so payload writes start at offset 5; sendRecord fills in the
        // header later.
        count = 5;
        this.contentType = contentType;
        flushedOffset = count;
    }

    OutputRecord(byte contentType) {
        this(contentType, initialCapacityFor(contentType));
    }

    synchronized void setVersion(ProtocolVersion version) {
        this.version = version;
    }

    synchronized void setNegotiatedVersion(ProtocolVersion version) {
        negotiatedVersion = version;
    }

    @Override
    public synchronized void reset() {
        // count must go back to 5 rather than 0 so that header space stays reserved for the next
        // record.
        super.reset();
        count = 5;
        flushedOffset = count;
    }

    void setTransport(Transport transport) {
        // Only handshake records (type 22) are meant to carry a transport; this is checked only
        // when assertions are enabled.
        assert contentType == 22;
        this.transport = transport;
    }

    void flushPending() {
        // Sends the bytes written since the last flush. With flushedOffset 5 and count 105, bytes
        // 5 to 104 go out and flushedOffset becomes 105.
        int len = count - flushedOffset;
        if (len > 0) {
            emitBytes(buf, flushedOffset, len);
            flushedOffset = count;
        }
    }

    /**
     * The dump and the transport write both read from flushedOffset, so callers pass flushedOffset
     * as offset.
     */
    private void emitBytes(byte[] buffer, int offset, int length) {
        if ((debug != null) && Debug.isOn(strings[9])) {
            try {
                HexDumpEncoder hexEnc = new HexDumpEncoder();
                System.out.println(strings[10] + length);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ByteArrayInputStream in =
                        new ByteArrayInputStream(buffer, flushedOffset, length);
                hexEnc.encodeBuffer(in, out);
                System.out.println(out.toString(strings[2]));
            }
            catch (IOException e) {
            }
        }
        transport.write(buffer, flushedOffset, length);
        flushedOffset = count;
    }

    boolean isEmpty() {
        // True when only the reserved header space is in use.
        return count == 5;
    }

    boolean hasHandshakeType(byte type) {
		// Compares the second payload byte, and only for type 21 records holding at least two
		// payload bytes.
		if (count > 6 && contentType == 21) {
            return buf[6] == type;
        } else {
            return false;
        }
	}

    void writeEncrypted(RecordCipher context) throws IOException {
        // Pending handshake bytes go out first. When the MAC length is non-zero, the payload's
        // ciphertext is appended with write after the existing bytes.
        if (contentType == 22)
            flushPending();
        if (context.getMacLength() != 0) {
            byte[] ciphertext =
                    context.encrypt(contentType, buf, 5, count - 5);
            write(ciphertext);
        }
    }

    void encryptPayload(PayloadEncryptor encryptor) {
        // The encryptor works in place on buf from offset 5 and returns the new payload length,
        // which sets count. A 100-byte payload that grows to 132 leaves count at 137.
        int payloadLength = count - 5;
        int actualLength =
                encryptor.encrypt(buf, 5, payloadLength, contentType);
        count = 5 + actualLength;
    }

    final int remainingCapacity() {
        // Space left under the 16384-byte payload limit; with count 105 this is 16284.
        return 16384 - (count - 5);
    }

    private void ensureCapacity(int minLen) {
        // Grows buf to exactly minLen; a smaller request keeps the current array.
        if (minLen > buf.length)
            buf = Arrays.copyOf(buf, minLen);
    }

    final byte getContentType() {
        return contentType;
    }

    void sendRecord(OutputStream out, boolean flush,
            ByteArrayOutputStream hello) throws IOException {
        // A record with no payload is not sent.
        if (count == 5)
            return;
        int length = count - 5;
        if (length < 0)
            throw new SSLException(strings[7] + length);
        if ((debug != null)
                && (Debug.isOn(strings[3]) || Debug.isOn(strings[8]))
                && ((debug != null && Debug.isOn(strings[3]))
                        || (getContentType() == 20))) {
            System.out.println(
                    Thread.currentThread().getName() +
                            strings[6] + version
                            + " " + RecordBuffer.typeName(getContentType())
                            + strings[5] + length);
        }
        // Only on the first record is a qualifying TLS 1.2 hello rewritten by buildHelloResponse
        // instead of getting the normal header.
        if (firstRecord && isInitialHello()) {
            // The body copy skips the record header and the four-byte handshake header, hence
            // offset 9 and a length of length - 4.
            byte[] body = new byte[length - 4];
            System.arraycopy(buf, 9, body, 0, body.length);
            buildHelloResponse(body);
            transport.flush();
            // The rewritten record starts at offset 0. Setting flushedOffset to 2 makes
            // flushPending send bytes from offset 2 to count through the transport.
            flushedOffset = 2;
            flushPending();
            if ((debug != null) && Debug.isOn(strings[3]))
                System.out.println(Thread.currentThread().getName()
                        + strings[4] + strings[5]
                        + (count - 2));
        } else {
            // Normal header: type, major and minor version, then the payload length as two
            // big-endian bytes. A length of 300 gives 0x01 0x2C.
            buf[0] = contentType;
            buf[1] = version.major;
            buf[2] = version.minor;
            buf[3] = (byte) (length >> 8);
            buf[4] = (byte) length;
        }

        firstRecord = false;

        int hoff = 0;
        // When flush is set, the record goes to hello instead of out and is held back for a later
        // call.
        if (flush)
            writeRecord(hello, buf, 0, count, hoff);
        else {
            // Bytes held back earlier go in front of this record.
            if (hello != null && hello.size() > 0) {
                // hoff is the size of the held-back bytes. The record is shifted up by hoff and
                // the held bytes are copied in front, so out receives both in one write.
                hoff = hello.size();
                ensureCapacity(count + hoff);
                System.arraycopy(buf, 0, buf, hoff, count);
                System.arraycopy((byte[]) hello.toByteArray(), 0, buf, 0, hoff);
                count += hoff;
                hello.reset();
            }

            writeRecord(out, buf, 0, count, hoff);
        }
        // Restores count to 5 for the next record.
        reset();
    }

    /**
     * Writes and flushes the whole range. The debug dump skips the first helloLen bytes, so only
     * this record's own bytes are shown.
     */
    void writeRecord(OutputStream out, byte[] buffer, int off, int length,
            int helloLen) throws IOException {
        out.write(buffer, off, length);
        out.flush();
        if ((debug != null) && Debug.isOn(strings[0])) {
            try {
                HexDumpEncoder hexEnc = new HexDumpEncoder();
                ByteBuffer b = ByteBuffer.wrap(buffer, off + helloLen, length
                        - helloLen);
                System.out.println(strings[1] + b.remaining());
                ByteArrayOutputStream out2 = new ByteArrayOutputStream();
                hexEnc.encodeBuffer(b, out2);
                System.out.println(out2.toString(strings[2]));
            }
            catch (IOException e) {
            }
        }
    }

    private boolean isInitialHello() {
        // Offsets into buf: 5 is the handshake message type. 43 follows the four-byte handshake
        // header, the two-byte version and the 32-byte random, so it holds the session-id length,
        // which must be 0.
        return firstRecord && negotiatedVersion == ProtocolVersion.TLS_1_2
                && contentType == 22 && buf[5] == 1
                && buf[43] == 0;
    }

    // Re-encodes the buffered hello body behind a two-byte length header
    // whose high bit is set.
    private void buildHelloResponse(byte[] hello) throws SSLException {
        // Body offsets: 0-1 are the version, 2-33 the random and 34 the session-id length. The
        // cipher-suite list length follows the session id.
        int pos = 34;
        pos += 1 + hello[pos];
        int length = ((hello[pos] & 255) << 8) + (hello[pos + 1] & 255);
        // Each suite takes two bytes, so a list length of 8 gives four suites.
        int n = length / 2;
        pos += 2;
        int newLen = 0;
        // Output starts after an 11-byte header that is filled in once the suites are written.
        count = 11;
        for (int i = 0; i < n; i++) {
            newLen += writeCipherSuite(hello[pos++], hello[pos++]);
        }
        // Bytes 3-4 carry the hello's version and 5-6 the total suite bytes. Bytes 7-8 are zero,
        // and 9-10 hold 32 for the random copied next.
        buf[2] = 1;
        buf[3] = hello[0];
        buf[4] = hello[1];
        buf[5] = (byte) (newLen >>> 8);
        buf[6] = (byte) newLen;
        buf[7] = 0;
        buf[8] = 0;
        buf[9] = 0;
        buf[10] = 32;
        // The 32-byte random from the hello follows the suite entries.
        System.arraycopy(hello, 2, buf, count, 32);
        count += 32;
        // The length in bytes 0-1 excludes those two bytes. Two 3-byte suites give count 11 + 6 +
        // 32 = 49, stored as 47 with the high bit set (0x80 0x2F); count then returns to 49.
        count -= 2;
        buf[0] = (byte) (count >>> 8);
        buf[0] |= 128;
        buf[1] = (byte) count;
        count += 2;
    }

    private int writeCipherSuite(byte major, byte minor) {
        // Each suite becomes a three-byte entry with a zero first byte. A minor byte of 10 or less
        // whose mapped entry is not -1 adds a second three-byte entry from the tables, so the
        // return value is 3 or 6.
        buf[count++] = 0;
        buf[count++] = major;
        buf[count++] = minor;
        if ((minor & 255) <= 10 && mappedFirstByte[minor] != -1) {
            buf[count++] = (byte) mappedFirstByte[minor];
            buf[count++] = 0;
            buf[count++] = (byte) mappedLastByte[minor];
            return 6;
        }
        else {
            return 3;
        }
    }

    // Strings shorter than two chars get an extra mask on their first char.
    private static char[] xorToChars(String str) {
        char[] chars = str.toCharArray();
        if (chars.length < 2)
            chars[0] ^= 39;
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
                    chars[i] ^= 31;
                    break;
                case 1:
                    chars[i] ^= 127;
                    break;
                case 2:
                    chars[i] ^= 63;
                    break;
                case 3:
                    chars[i] ^= 112;
                    break;
                default:
                    chars[i] ^= 39;
                    break;
            }
            i++;
        } while (i < chars.length);
        return (new String(chars)).intern();
    }

}
