/*
 * Holds an RSA private key given only by modulus and private exponent, together with its PKCS#8
 * encoding. The component constructor checks the modulus size, passing no public exponent, and
 * DER-encodes a two-integer sequence as the key bits before calling the inherited encode. The byte
 * constructor hands an encoding to the inherited decode, and parseKeyBits reads the same two
 * integers back. Unlike the component constructor, the byte constructor runs no key-size check.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

final class RSAPrivateKey extends PrivateKeyInfo implements java.security.interfaces.RSAPrivateKey, Serializable {
    private BigInteger modulus;
    private BigInteger privateExponent;
    static final long serialVersionUID = -5387735831354112582L;
    private static final String[] stringTable;

    public RSAPrivateKey(BigInteger modulus, BigInteger privateExponent) throws InvalidKeyException {
        this.algid = new AlgIdRSA();
        this.modulus = modulus;
        this.privateExponent = privateExponent;
        // A null modulus throws NullPointerException at bitLength before anything is encoded.
        RSAKeyFactory.checkKeySize(this.modulus.bitLength(), null);

        try {
            // Tag 2 is the ASN.1 INTEGER tag; the sequence holds n then d, with no version field
            // ahead of them, which is the layout parseKeyBits expects.
            DerValue[] values = new DerValue[]{new DerValue((byte)2, modulus.toByteArray()), new DerValue((byte)2, privateExponent.toByteArray())};
            DerOutputStream stream = new DerOutputStream();
            stream.putSequence(values);
            this.key = stream.toByteArray();
            this.encode();
        } catch (IOException e) {
            throw new InvalidKeyException(stringTable[3] + e.getMessage());
        }
    }

    public RSAPrivateKey(byte[] encoded) throws InvalidKeyException {
        try {
            this.decode(encoded);
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    public BigInteger getModulus() {
        return this.modulus;
    }

    public BigInteger getPrivateExponent() {
        return this.privateExponent;
    }

    public String toString() {
        // Only the modulus is printed; the private exponent is left out.
        return stringTable[0] + this.modulus.toString() + "\n";
    }

    protected void parseKeyBits() throws IOException {
        try {
            DerValue value = new DerValue(this.key);
            this.modulus = value.getData().getInteger();
            this.privateExponent = value.getData().getInteger();
            // Extra bytes after the two integers reject the encoding. That failure, like any other
            // here, is rethrown as an IOException carrying only the cause's message.
            if (value.getData().available() != 0) {
                throw new IOException(stringTable[2]);
            }
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    // Unmasks the message table with a repeating XOR key
    static {
        // The state walk runs as in the other key classes: default fills slot 0, cases 0 and 1
        // fill slots 1 and 2, and case 2 fills slot 3 and publishes the array.
        String[] strings = new String[4];
        int state = -1;
        String text = "";
        String[] target = strings;

        decode:
        while(true) {
            char[] chars = text.toCharArray();
            int length = chars.length;

            int index;
            for(index = 0; length > index; ++index) {
                chars[index] ^= "c7\u0011\u001c\"".charAt(index % 5);
            }

            text = (new String(chars)).intern();
            index = length;
            switch(state) {
            case 0:
                target[1] = text;
                target = strings;
                state = 1;
                text = "";
                break;
            case 1:
                target[2] = text;
                target = strings;
                state = 2;
                text = "";
                break;
            case 2:
                target[3] = text;
                stringTable = strings;
                break decode;
            default:
                target[0] = text;
                target = strings;
                state = 0;
                text = "";
            }
        }

    }
}
