/*
 * Builds or parses a DH private key inside the PKCS#8 structure of PrivateKeyInfo. The value
 * constructor fills algid and key and then calls encode; the byte constructor calls decode.
 * parseKeyBits reads x from the key bytes and the parameters from algid, using the same parameter
 * codec as DHPublicKey.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

import javax.crypto.spec.DHParameterSpec;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

/**
 * A Diffie-Hellman private key, PKCS#8 encoded like {@link DHPublicKey}.
 */
final class DHPrivateKey extends PrivateKeyInfo
implements javax.crypto.interfaces.DHPrivateKey, Serializable {

    static final long serialVersionUID = 1L;

    private BigInteger x;
    private DHParameterSpec params;

    DHPrivateKey(BigInteger x, BigInteger p, BigInteger g)
            throws InvalidKeyException {
        this.x = x;
        this.params = new DHParameterSpec(p, g);
        try {
            this.algid = DHPublicKey.algorithmId(params);
            // Tag 2 is the DER INTEGER tag, and BigInteger.toByteArray gives the two's-complement
            // content that DER expects.
            this.key = new DerValue((byte)2, x.toByteArray()).toByteArray();
            encode();
        } catch (IOException e) {
            // The exception is turned into InvalidKeyException so it fits this constructor's
            // signature; only the message is kept.
            throw new InvalidKeyException(e.getMessage());
        }
    }

    DHPrivateKey(byte[] encoded) throws InvalidKeyException {
        try {
            decode(encoded);
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    protected void parseKeyBits() throws IOException {
        x = new DerInputStream(key).getInteger();
        try {
            params = DHPublicKey.parameters(algid);
        } catch (InvalidKeyException e) {
            // Here the conversion goes the other way, to IOException, to match parseKeyBits'
            // declared exception.
            throw new IOException(e.getMessage());
        }
    }

    public BigInteger getX() {
        return x;
    }

    public DHParameterSpec getParams() {
        return params;
    }
}
