/*
 * Stand-in for the runtime's com.ibm.security.util.DerValue, which these
 * machines lack: one DER tag-length-value, with the members this provider
 * calls. Object identifiers are handed on to BouncyCastle's ASN.1 classes.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class DerValue {

    private final byte tag;
    private final byte[] value;
    private DerInputStream data = null;

    /**
     * A value of the given tag holding the given contents.
     */
    public DerValue(byte tag, byte[] value) {
        this.tag = tag;
        this.value = (byte[])value.clone();
    }

    /**
     * Parses one whole DER encoding.
     *
     * @exception IOException if the bytes are not exactly one DER value
     */
    public DerValue(byte[] encoded) throws IOException {
        DerInputStream in = new DerInputStream(encoded);
        DerValue v = in.getDerValue();
        if (in.available() != 0) {
            throw new IOException("extra data after the DER value");
        }
        this.tag = v.tag;
        this.value = v.value;
    }

    public byte getTag() {
        return tag;
    }

    /**
     * Returns the stream over the contents; the same stream each call,
     * so successive reads walk through a constructed value.
     */
    public DerInputStream getData() {
        if (data == null) {
            data = new DerInputStream(value);
        }
        return data;
    }

    /**
     * Returns a new stream over the contents.
     */
    public DerInputStream toDerInputStream() {
        return new DerInputStream(value);
    }

    public BigInteger getInteger() throws IOException {
        check(0x02, "INTEGER");
        if (value.length == 0) {
            throw new IOException("empty INTEGER");
        }
        return new BigInteger(value);
    }

    public byte[] getOctetString() throws IOException {
        check(0x04, "OCTET STRING");
        return (byte[])value.clone();
    }

    public String getPrintableString() throws IOException {
        check(0x13, "PrintableString");
        return new String(value, StandardCharsets.US_ASCII);
    }

    public ObjectIdentifier getOID() throws IOException {
        check(0x06, "OBJECT IDENTIFIER");
        return ObjectIdentifier.fromContents(value);
    }

    /**
     * Returns the contents without the tag and length.
     */
    public byte[] getValue() {
        return (byte[])value.clone();
    }

    private void check(int expected, String name) throws IOException {
        if (tag != (byte)expected) {
            throw new IOException("DER value is not an " + name);
        }
    }

    /**
     * Returns the DER encoding: tag, length, contents.
     */
    public byte[] toByteArray() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.write(tag, value);
        return out.toByteArray();
    }
}
