/*
 * Stand-in for the runtime's com.ibm.security.util.DerOutputStream, which
 * these machines lack: writes DER values one after the other.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Writes each value as a one-byte tag, a definite length and its contents; nested values are built
 * in a separate stream first.
 */
public class DerOutputStream extends ByteArrayOutputStream {

    public DerOutputStream() {
        super();
    }

    public DerOutputStream(int size) {
        super(size);
    }

    public void putInteger(BigInteger i) throws IOException {
        write((byte)0x02, i.toByteArray());
    }

    public void putOctetString(byte[] octets) throws IOException {
        write((byte)0x04, octets);
    }

    public void putPrintableString(String s) throws IOException {
        write((byte)0x13, s.getBytes(StandardCharsets.US_ASCII));
    }

    public void putOID(ObjectIdentifier oid) throws IOException {
        write((byte)0x06, oid.getContents());
    }

    public void putNull() throws IOException {
        write((byte)0x05, new byte[0]);
    }

    public void putDerValue(DerValue value) throws IOException {
        write(value.toByteArray());
    }

    /**
     * Writes a SEQUENCE of the given values.
     */
    public void putSequence(DerValue[] values) throws IOException {
        DerOutputStream contents = new DerOutputStream();
        for (DerValue v : values) {
            contents.putDerValue(v);
        }
        write((byte)0x30, contents);
    }

    /**
     * Writes a value of the given tag holding what <code>contents</code>
     * has written.
     */
    public void write(byte tag, DerOutputStream contents) throws IOException {
        write(tag, contents.toByteArray());
    }

    /**
     * Writes tag, length and contents.
     */
    public void write(byte tag, byte[] contents) throws IOException {
        write(tag);
        int length = contents.length;
        if (length < 0x80) {
            write(length);
        } else {
            // A length of 300 gives count 2 and is written as 0x82 0x01 0x2C.
            int count = (32 - Integer.numberOfLeadingZeros(length) + 7) / 8;
            write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                write(length >>> (8 * i));
            }
        }
        write(contents);
    }
}
