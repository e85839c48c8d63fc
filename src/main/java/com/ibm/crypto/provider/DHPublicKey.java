/*
 * Builds or parses a DH public key in the X.509 form of X509Key, and holds the parameter codec
 * that DHPrivateKey also uses. algorithmId writes p, g and an optional l as a DER SEQUENCE under
 * DH_OID. parameters reverses this after checking the identifier. The key bits are y as a DER
 * INTEGER.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.spec.DHParameterSpec;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.X509Key;

/**
 * A Diffie-Hellman public key, X.509 encoded with the PKCS#3
 * dhKeyAgreement identifier and parameters SEQUENCE { p, g [, l] }.
 */
final class DHPublicKey extends X509Key
implements javax.crypto.interfaces.DHPublicKey, Serializable {

    static final long serialVersionUID = 1L;

    private static final ObjectIdentifier DH_OID =
        new ObjectIdentifier("1.2.840.113549.1.3.1");

    private BigInteger y;
    private DHParameterSpec params;

    DHPublicKey(BigInteger y, BigInteger p, BigInteger g)
            throws InvalidKeyException {
        this.y = y;
        this.params = new DHParameterSpec(p, g);
        try {
            this.algid = algorithmId(params);
            // Tag 2 is the DER INTEGER tag, and y's two's-complement bytes are its content.
            this.key = new DerValue((byte)2, y.toByteArray()).toByteArray();
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
        // encode sits outside the try; only the IOExceptions from building algid and key are
        // turned into InvalidKeyException here.
        encode();
    }

    DHPublicKey(byte[] encoded) throws InvalidKeyException {
        decode(encoded);
    }

    protected void parseKeyBits() throws InvalidKeyException {
        try {
            y = new DerInputStream(key).getInteger();
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
        params = parameters(algid);
    }

    public BigInteger getY() {
        return y;
    }

    public DHParameterSpec getParams() {
        return params;
    }

    /**
     * The dhKeyAgreement AlgorithmIdentifier of the given parameters.
     */
    static AlgorithmId algorithmId(DHParameterSpec spec) throws IOException {
        DerOutputStream values = new DerOutputStream();
        values.putInteger(spec.getP());
        values.putInteger(spec.getG());
        // l is left out when it is zero, so a spec built without l round-trips as two integers and
        // is read back with the two-argument constructor.
        if (spec.getL() != 0) {
            values.putInteger(BigInteger.valueOf(spec.getL()));
        }
        DerOutputStream seq = new DerOutputStream();
        // 0x30 is the DER SEQUENCE tag, and it wraps the integers written above.
        seq.write((byte)0x30, values);
        return new AlgorithmId(DH_OID, seq.toByteArray());
    }

    /**
     * Reads the DH parameters of a dhKeyAgreement AlgorithmIdentifier.
     */
    static DHParameterSpec parameters(AlgorithmId id)
            throws InvalidKeyException {
        byte[] encoded = id.getEncodedParams();
        // The identifier's name must be "DH" and its parameters must be present; otherwise the key
        // is refused.
        if (!"DH".equals(id.getName()) || encoded == null) {
            throw new InvalidKeyException("not a DH key");
        }
        try {
            DerValue[] values = new DerInputStream(encoded).getSequence(3);
            // Fewer than two elements is refused. A third element becomes l through intValue,
            // which keeps only the low 32 bits of a larger value.
            if (values.length < 2) {
                throw new InvalidKeyException("bad DH parameters");
            }
            BigInteger p = values[0].getInteger();
            BigInteger g = values[1].getInteger();
            return (values.length > 2)
                ? new DHParameterSpec(p, g, values[2].getInteger().intValue())
                : new DHParameterSpec(p, g);
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }
}
