/*
 * Builds or parses an EC private key in PKCS#8. The curve is kept in algid through ECPublicKey's
 * parameter codec, and the scalar s goes in a SEQUENCE of version 1 and an octet string. The value
 * constructor encodes at once and the byte constructor decodes. parseKeyBits reads the curve
 * before the scalar.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.ECParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

/**
 * An elliptic curve private key, PKCS#8 encoded with the curve in the
 * AlgorithmIdentifier and the RFC 5915 ECPrivateKey SEQUENCE { 1, s }.
 */
final class ECPrivateKey extends PrivateKeyInfo
implements java.security.interfaces.ECPrivateKey, Serializable {

    static final long serialVersionUID = 1L;

    private BigInteger s;
    private ECParameterSpec params;

    ECPrivateKey(BigInteger s, ECParameterSpec params)
            throws InvalidKeyException, InvalidParameterSpecException {
        this.s = s;
        this.params = params;
        this.algid = ECPublicKey.algorithmId(params);
        // The octet string has the byte length of the curve order. For example, a 256-bit order
        // gives (256 + 7) / 8 = 32 bytes, and s is written through Bytes.unsignedBytes at that
        // size.
        int size = (params.getOrder().bitLength() + 7) / 8;
        byte[] octets = Bytes.unsignedBytes(s, size);
        try {
            DerOutputStream values = new DerOutputStream();
            values.putInteger(BigInteger.ONE);
            values.putOctetString(octets);
            DerOutputStream seq = new DerOutputStream();
            seq.write((byte)0x30, values);
            this.key = seq.toByteArray();
            encode();
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    ECPrivateKey(byte[] encoded) throws InvalidKeyException {
        try {
            decode(encoded);
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    protected void parseKeyBits() throws IOException {
        try {
            params = ECPublicKey.parameters(algid);
        } catch (InvalidKeyException e) {
            throw new IOException(e.getMessage());
        }
        DerValue[] values = new DerInputStream(key).getSequence(2);
        // Only version 1 is accepted, and anything other than two leading elements is refused.
        if (values.length < 2 || !BigInteger.ONE.equals(values[0].getInteger())) {
            throw new IOException("not an ECPrivateKey");
        }
        // s is read as unsigned, so a top bit set in the first octet is not taken as a sign.
        s = new BigInteger(1, values[1].getOctetString());
    }

    public BigInteger getS() {
        return s;
    }

    public ECParameterSpec getParams() {
        return params;
    }
}
