/*
 * Stand-in for the runtime's com.ibm.security.util.ObjectIdentifier, which
 * these machines lack: an ASN.1 object identifier, handed on to
 * BouncyCastle's ASN1ObjectIdentifier for its encoding.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public final class ObjectIdentifier {

    private final ASN1ObjectIdentifier oid;

    /**
     * @param dotted the identifier in dotted form, "1.2.840.113549"
     */
    public ObjectIdentifier(String dotted) {
        this.oid = new ASN1ObjectIdentifier(dotted);
    }

    static ObjectIdentifier fromContents(byte[] contents) throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.write((byte)0x06, contents);
        try {
            return new ObjectIdentifier(
                ASN1ObjectIdentifier.getInstance(out.toByteArray()).getId());
        } catch (IllegalArgumentException e) {
            throw new IOException("bad OBJECT IDENTIFIER: " + e.getMessage());
        }
    }

    byte[] getContents() throws IOException {
        byte[] encoded = oid.getEncoded();
        return new DerValue(encoded).getValue();
    }

    public boolean equals(Object other) {
        return (other instanceof ObjectIdentifier)
            && oid.equals(((ObjectIdentifier)other).oid);
    }

    public int hashCode() {
        return oid.hashCode();
    }

    public String toString() {
        return oid.getId();
    }
}
