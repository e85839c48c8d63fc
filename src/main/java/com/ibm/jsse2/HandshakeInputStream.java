/*
 * Wraps a RecordBuffer as an InputStream for reading handshake messages. It adds helpers that
 * decode big-endian unsigned integers of one to four bytes and length-prefixed byte vectors.
 * Records are appended to the buffer through appendRecord and consumed by the read methods. mark,
 * reset, skip and the read limit are forwarded to the same buffer. Reads are strict: running out
 * of data raises SSLException instead of returning -1 or a short count.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;

import javax.net.ssl.SSLException;

public class HandshakeInputStream extends InputStream {

	/**
	 * Holds the appended record bytes; every stream operation delegates to it.
	 */
	RecordBuffer buffer = new RecordBuffer();

	private static final String[] strings;

	static {

		String[] decoded = new String[2];
		String encoded = "";

		// Two passes fill slots 0 and 1 of the message table. Each pass XORs its chars with a key
		// chosen by position modulo 5, and index -1 ends the loop.
		for (int state = -1, index = 0; index >= 0;) {
			char[] chars = encoded.toCharArray();
			int position = 0;
			do {
				switch (position % 5) {
					case 0:
						chars[position] ^= 29;
						break;
					case 1:
						chars[position] ^= 14;
						break;
					case 2:
						chars[position] ^= 119;
						break;
					case 3:
						chars[position] ^= 126;
						break;
					default:
						chars[position] ^= 80;
						break;
				}
				position++;
			} while (position < chars.length);

			String value = (new String(chars)).intern();
			switch (state) {
				case -1:
					encoded = "";
					state = 0;
					decoded[index] = value;
					index = 1;
					break;
				case 0:
					encoded = "";
					state = -2;
					decoded[index] = value;
					index = -1;
					break;
			}
		}

		strings = decoded;

	}

	HandshakeInputStream(Transport transport) {
		buffer.setTransport(transport);
	}

	@Override
	public int available() {
		return buffer.available();
	}

	@Override
	public int read() throws IOException {
		// Running out of buffered data is an error here, so callers never see -1.
		int value = buffer.read();
		if (value == -1)
			throw new SSLException(strings[0]);
		else
			return value;
	}

	@Override
	public int read(byte[] buf, int off, int len) throws IOException {
		// A short read is also an error: either all len bytes arrive or SSLException is thrown.
		int actual = buffer.read(buf, off, len);
		if (actual != len)
			throw new SSLException(strings[0]);
		else
			return actual;
	}

	@Override
	public long skip(long n) throws IOException {
		return buffer.skip(n);
	}

	@Override
	public void mark(int readLimit) {
		buffer.mark(readLimit);
	}

	@Override
	public void reset() {
		buffer.reset();
	}

	/**
	 * Reports support because mark and reset are forwarded to the buffer.
	 */
	@Override
	public boolean markSupported() {
		return true;
	}

	void appendRecord(RecordBuffer record) throws IOException {
		buffer.append(record);
	}

	void clearBuffer() {
		buffer.clear();
	}

	void setLimit(int limit) {
		buffer.setLimit(limit);
	}

	int readUint8() throws IOException {
		return read();
	}

	int readUint16() throws IOException {
		// Big-endian. Java evaluates the operands left to right, so bytes 0x01 then 0x02 give
		// 0x0102 = 258.
		return (readUint8() << 8) | readUint8();
	}

	int readUint24() throws IOException {
		return (readUint8() << 16) | (readUint8() << 8) | readUint8();
	}

	int readUint32() throws IOException {
		// A first byte of 0x80 or more lands in the sign bit, so values above 2^31 - 1 come back
		// as negative ints.
		return (readUint8() << 24) | (readUint8() << 16) | (readUint8() << 8) | readUint8();
	}

	/**
	 * Reads a one-byte length prefix, then exactly that many bytes; a prefix of 3 returns the next
	 * three bytes.
	 */
	byte[] readVector8() throws IOException {
		int length = readUint8();
		// The length is checked against available() before allocating, so a length larger than the
		// buffered data fails before the array is created.
		checkAvailable(length);
		byte[] buffer = new byte[length];
		read(buffer, 0, length);
		return buffer;
	}

	public byte[] readVector16() throws IOException {
		int length = readUint16();
		checkAvailable(length);
		byte[] buffer = new byte[length];
		read(buffer, 0, length);
		return buffer;
	}

	byte[] readVector24() throws IOException {
		int length = readUint24();
		checkAvailable(length);
		byte[] buffer = new byte[length];
		read(buffer, 0, length);
		return buffer;
	}

	private void checkAvailable(int length) throws SSLException {
		if (length > available())
			throw new SSLException(strings[1]);
	}

}
