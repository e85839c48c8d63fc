/*
 * Stand-in for the runtime's com.ibm.security.util.DerInputStream, which
 * these machines lack: reads DER values one after the other from a buffer.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class DerInputStream {

    private final byte[] buffer;
    private int position = 0;

    public DerInputStream(byte[] data) {
        this.buffer = data;
    }

    /**
     * Reads the next DER value.
     *
     * @exception IOException if the data end early or the length is bad
     */
    public DerValue getDerValue() throws IOException {
        if (available() < 2) {
            throw new IOException("DER value truncated");
        }
        byte tag = buffer[position++];
        if ((tag & 0x1f) == 0x1f) {
            throw new IOException("multi-byte DER tags are not supported");
        }
        int length = buffer[position++] & 0xff;
        if (length > 0x80) {
            int count = length - 0x80;
            if (count > 3 || available() < count) {
                throw new IOException("bad DER length");
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (buffer[position++] & 0xff);
            }
        } else if (length == 0x80) {
            throw new IOException("indefinite DER length");
        }
        if (available() < length) {
            throw new IOException("DER value truncated");
        }
        byte[] value = new byte[length];
        System.arraycopy(buffer, position, value, 0, length);
        position += length;
        return new DerValue(tag, value);
    }

    public BigInteger getInteger() throws IOException {
        return getDerValue().getInteger();
    }

    public byte[] getOctetString() throws IOException {
        return getDerValue().getOctetString();
    }

    public ObjectIdentifier getOID() throws IOException {
        return getDerValue().getOID();
    }

    /**
     * Reads a SEQUENCE and returns its elements.
     *
     * @param startLen how many elements are expected (a size hint)
     */
    public DerValue[] getSequence(int startLen) throws IOException {
        DerValue seq = getDerValue();
        if (seq.getTag() != 0x30) {
            throw new IOException("DER value is not a SEQUENCE");
        }
        DerInputStream in = seq.toDerInputStream();
        List<DerValue> values = new ArrayList<>(startLen);
        while (in.available() > 0) {
            values.add(in.getDerValue());
        }
        return values.toArray(new DerValue[0]);
    }

    /**
     * Returns how many bytes are left to read.
     */
    public int available() {
        return buffer.length - position;
    }

    /**
     * Goes back to the start of the buffer.
     */
    public void reset() {
        position = 0;
    }
}
