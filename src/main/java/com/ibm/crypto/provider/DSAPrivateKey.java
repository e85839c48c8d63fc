/*
 * Holds a DSA private key in the PKCS#8 PrivateKeyInfo form inherited from the superclass. The
 * value constructor keeps x, records p, q and g in an AlgIdDSA as the algorithm identifier, stores
 * x as a DER INTEGER in the inherited key field and then calls encode(). The byte-array
 * constructor hands the encoding to decode(), and parseKeyBits() reads x back out of the key
 * field. getParams() recovers p, q and g from the algorithm identifier.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdDSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * An identifier for a DSA Private key.
 */
final class DSAPrivateKey extends PrivateKeyInfo
implements java.security.interfaces.DSAPrivateKey, Serializable {
    static final long    serialVersionUID = 6681063074876594473L;

    private BigInteger   x;

    public DSAPrivateKey(BigInteger x, BigInteger p, BigInteger q, BigInteger g)
            throws InvalidKeyException {
        this.x = x;
        this.algid = new AlgIdDSA(p, q, g);
        try {
            // Tag 2 is the DER INTEGER tag, and toByteArray() gives x as big-endian
            // two's-complement bytes, so key holds a full INTEGER encoding of x.
            this.key = (new DerValue((byte)2, x.toByteArray())).toByteArray();
            encode();
        }
        catch (IOException e) {
            // Encoding failures are reported as InvalidKeyException, with a fixed prefix from the
            // string table before the I/O message.
            throw new InvalidKeyException(strings[1] + e.getMessage());
        }
    }

    public DSAPrivateKey(byte [] encoded) throws InvalidKeyException {
        try {
            decode(encoded);
        }
        catch (IOException e) {
                throw new InvalidKeyException(e.getMessage());
        }
    }

    public DSAParams getParams() {
        try {
            // When the identifier itself implements DSAParams it is returned directly. Otherwise
            // the parameters go through AlgorithmParameters, and the method returns null if there
            // are none or if they cannot be turned into a DSAParameterSpec.
            if (this.algid instanceof DSAParams)
                return (DSAParams)this.algid;
            else {
                AlgorithmParameters algParams = this.algid.getAlgParameters();
                if (algParams == null)
                    return null;
                return algParams.getParameterSpec(DSAParameterSpec.class);
            }
        }
        catch (InvalidParameterSpecException e) {
            return null;
        }
    }

    public BigInteger getX() { return this.x;}

    protected void parseKeyBits() throws IOException {
        DerInputStream in = new DerInputStream(this.key);
        try {
        // Only one INTEGER is read; any bytes after it in key are not checked.
        this.x = in.getInteger();
        }
        catch (IOException e) {
                throw new IOException(e.getMessage());
        }
    }

    /**
     * The text comes only from the string table, so x never appears in it.
     */
    public String toString() { return strings[0] + '\n';}
    static private final String [] strings;
    static {
    	// Fills the two-slot table in order, slot 0 first and then slot 1; i records which slot
    	// the current pass writes. Each character is XORed with one of five values, chosen by its
    	// position modulo 5.
    	String [] strs = new String[2]; String str = ""; char[] ach = null; int i = -1;
    	while (true) {
    	ach = str.toCharArray();
    	for (int j = 0, k = ach.length ; j < k ; j++)
    	switch(j % 5) {
    	case 0: ach[j] ^= 9; break;
    	case 1: ach[j] ^= 112; break;
    	case 2: ach[j] ^= 60; break;
    	case 3: ach[j] ^= 26; break;
    	default: ach[j] ^= 61; break;
    	}
    	str = new String(ach).intern();
    	switch (i) {
    	case 0: strs[1] = str; break;
    	default: strs[0] = str; str = ""; i = 0; continue;
    	}
    	break;
    	}
    	strings = strs;
    }
}
