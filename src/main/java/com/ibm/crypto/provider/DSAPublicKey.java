/*
 * Holds a DSA public key in the X.509 form inherited from X509Key. The value constructor keeps y,
 * puts p, q and g in an AlgIdDSA identifier, stores y as a DER INTEGER in the key field and then
 * calls encode(). The byte-array constructor passes the encoding to decode(), and parseKeyBits()
 * reads y back from the key field. getParams() gets the domain parameters from the identifier,
 * either directly or through AlgorithmParameters.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * An identifier for a DSA Public key.
 */
final class DSAPublicKey extends X509Key
implements java.security.interfaces.DSAPublicKey, Serializable {
    static final long    serialVersionUID = -2034453286688059956L;
    private BigInteger  y;

    public DSAPublicKey(BigInteger y, BigInteger p, BigInteger q, BigInteger g)
            throws InvalidKeyException {
        this.y = y;
        this.algid = new AlgIdDSA(p, q, g);

        try {
            // Tag 2 is DER INTEGER; y's two's-complement bytes become the content, so key is the
            // complete INTEGER encoding.
            this.key = (new DerValue((byte)2, y.toByteArray())).toByteArray();
            encode();
        }
        catch (IOException e) {
                throw new InvalidKeyException(strings[2] + e.getMessage());
        }
    }

    public DSAPublicKey(byte [] encoded) throws InvalidKeyException {
        // No try block is used here, so any InvalidKeyException from decode reaches the caller
        // unchanged.
        decode(encoded);
    }

    public BigInteger getY() { return this.y;}

    public DSAParams getParams() {
        try {
                // Returns null when no parameters are present or when they cannot be converted to
                // a DSAParameterSpec.
                if (this.algid instanceof DSAParams)
                        return (DSAParams)this.algid;
                else {
                        AlgorithmParameters algParams = this.algid.getAlgParameters();
                        if (algParams == null)
                                return null;
                        return (algParams.getParameterSpec(DSAParameterSpec.class));
                }
        }
        catch (InvalidParameterSpecException e) {
                return null;
        }
    }

    protected void	parseKeyBits() throws InvalidKeyException {
        try {
            DerInputStream	in = new DerInputStream(this.key);
            // Only the first INTEGER in key is read; trailing bytes are ignored.
            this.y = in.getInteger();
        } catch (IOException e) {
                // The I/O failure becomes InvalidKeyException with a prefix from the string table,
                // and the original exception is not kept as the cause.
                throw new InvalidKeyException (strings[0]+e.getMessage());
        }
    }

    /**
     * Prints y in decimal after a fixed prefix from the string table.
     */
    public String toString() { return strings[1] + this.y.toString() + '\n';}
    private static final String [] strings;
    static {
    	// Fills the three table slots in the order 0, 1, 2, using i to track the next slot. Each
    	// character is XORed with one of five values picked by its position modulo 5.
    	String [] strs = new String[3]; String str = ""; char[] ach = null; int i = -1;
    	while (true) {
    	ach = str.toCharArray();
    	for (int j = 0, k = ach.length ; j < k ; j++)
    	switch(j % 5) {
    	case 0: ach[j] ^= 34; break;
    	case 1: ach[j] ^= 19; break;
    	case 2: ach[j] ^= 86; break;
    	case 3: ach[j] ^= 103; break;
    	default: ach[j] ^= 74; break;
    	}
    	str = new String(ach).intern();
    	switch (i) {
    	case 0: strs[1] = str; str = ""; i = 1; continue;
    	case 1: strs[2] = str; break;
    	default: strs[0] = str; str = ""; i = 0; continue;
    	}
    	break;
    	}
    	strings = strs;
    }
}
