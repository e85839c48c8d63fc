/*
 * Holds an RSA public key and its X.509 encoding. The component constructor checks the key size,
 * then DER-encodes the modulus and public exponent as a two-integer sequence and calls the
 * inherited encode. The byte constructor hands an encoding to the inherited decode and then checks
 * the size of the parsed modulus and exponent. parseKeyBits reads the two integers back and turns
 * a modulus that decodes as negative into its unsigned value.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

final class RSAPublicKey extends X509Key implements java.security.interfaces.RSAPublicKey, Serializable {
    private BigInteger modulus;
    private BigInteger publicExponent;
    static final long serialVersionUID = -6195576206650062694L;
    private static final String[] stringTable;

    public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) throws InvalidKeyException {
        this.algid = new AlgIdRSA();
        this.modulus = modulus;
        this.publicExponent = publicExponent;
        // The check comes before encoding, so a key that fails it never gets key bits; a null
        // modulus throws NullPointerException at bitLength.
        RSAKeyFactory.checkKeySize(this.modulus.bitLength(), this.publicExponent);

        try {
            // Tag 2 is the ASN.1 INTEGER tag; the order n then e is the order parseKeyBits reads.
            DerValue[] values = new DerValue[]{new DerValue((byte)2, modulus.toByteArray()), new DerValue((byte)2, publicExponent.toByteArray())};
            DerOutputStream stream = new DerOutputStream();
            stream.putSequence(values);
            this.key = stream.toByteArray();
            this.encode();
        } catch (IOException e) {
            throw new InvalidKeyException(stringTable[3] + e.getMessage());
        }
    }

    public RSAPublicKey(byte[] encoded) throws InvalidKeyException {
        // There is no catch here, so an InvalidKeyException from decode passes straight to the
        // caller, and the size check then reads the fields decode filled.
        this.decode(encoded);
        RSAKeyFactory.checkKeySize(this.modulus.bitLength(), this.publicExponent);
    }

    public BigInteger getModulus() {
        return this.modulus;
    }

    public BigInteger getPublicExponent() {
        return this.publicExponent;
    }

    public String toString() {
        return stringTable[1] + this.modulus.toString() + "\n" + stringTable[2] + this.publicExponent.toString() + "\n";
    }

    protected void parseKeyBits() throws InvalidKeyException {
        try {
            DerInputStream input = new DerInputStream(this.key);
            DerValue[] sequence = input.getSequence(2);
            this.modulus = sequence[0].getInteger();
            // A modulus with its top bit set and no leading zero byte reads as negative.
            // Reinterpreting the same bytes as unsigned recovers it; for example, bytes 0x80 0x01
            // read as -32767 and become 32769.
            if (this.modulus.signum() < 0) {
                this.modulus = new BigInteger(1, this.modulus.toByteArray());
            }

            // The exponent gets no such correction and is kept as decoded.
            this.publicExponent = sequence[1].getInteger();
        } catch (Exception e) {
            // Any failure is rethrown as an InvalidKeyException with a fixed prefix before the
            // cause's message.
            throw new InvalidKeyException(stringTable[0] + e.getMessage());
        }
    }

    // Unmasks the message table with a repeating XOR key
    static {
        // The state walk runs as in the private key classes: default fills slot 0, cases 0 and 1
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
                chars[index] ^= "/p\u0010Zl".charAt(index % 5);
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
