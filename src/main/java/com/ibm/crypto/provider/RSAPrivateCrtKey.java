/*
 * Holds an RSA private key in Chinese-remainder form, together with its PKCS#8 encoding. The
 * component constructor treats each zero argument as a gap. It lets fillCrtComponents order the
 * primes and derive the gaps, stores the results and checks the key size. It then DER-encodes a
 * version and the eight values as the key bits before calling the inherited encode. The byte
 * constructor hands an encoding to the inherited decode, and parseKeyBits reads the nine integers
 * in the order the component constructor writes them.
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

final class RSAPrivateCrtKey extends PrivateKeyInfo implements java.security.interfaces.RSAPrivateCrtKey, Serializable {
    /**
     * Always zero when built from components; it is written first in the encoded sequence and
     * replaced by whatever version parseKeyBits reads.
     */
    private BigInteger version = BigInteger.ZERO;
    private BigInteger modulus;
    private BigInteger publicExponent;
    private BigInteger privateExponent;
    private BigInteger primeP;
    private BigInteger primeQ;
    private BigInteger primeExponentP;
    private BigInteger primeExponentQ;
    private BigInteger crtCoefficient;
    static final long serialVersionUID = 4979297236007557055L;
    private static final String[] stringTable;

    /**
     * Any argument equal to zero counts as missing. primeP, primeQ and publicExponent must be
     * nonzero, since no step derives them; a zero there ends in a NullPointerException that the
     * catch below turns into InvalidKeyException. A null argument throws NullPointerException at
     * the compareTo calls, outside the try, so it is not wrapped.
     */
    public RSAPrivateCrtKey(BigInteger modulus, BigInteger privateExponent, BigInteger publicExponent, BigInteger primeP, BigInteger primeQ, BigInteger primeExponentP, BigInteger primeExponentQ, BigInteger crtCoefficient) throws InvalidKeyException {
        this.algid = new AlgIdRSA();
        byte[] modulusBytes = modulus.compareTo(BigInteger.ZERO) == 0 ? null : modulus.toByteArray();
        byte[] privateExponentBytes = privateExponent.compareTo(BigInteger.ZERO) == 0 ? null : privateExponent.toByteArray();
        byte[] publicExponentBytes = publicExponent.compareTo(BigInteger.ZERO) == 0 ? null : publicExponent.toByteArray();
        byte[] primePBytes = primeP.compareTo(BigInteger.ZERO) == 0 ? null : primeP.toByteArray();
        byte[] primeQBytes = primeQ.compareTo(BigInteger.ZERO) == 0 ? null : primeQ.toByteArray();
        byte[] primeExponentPBytes = primeExponentP.compareTo(BigInteger.ZERO) == 0 ? null : primeExponentP.toByteArray();
        byte[] primeExponentQBytes = primeExponentQ.compareTo(BigInteger.ZERO) == 0 ? null : primeExponentQ.toByteArray();
        byte[] crtCoefficientBytes = crtCoefficient.compareTo(BigInteger.ZERO) == 0 ? null : crtCoefficient.toByteArray();
        // The slot order is n, d, e, p, q, dP, dQ, qInv, which fillCrtComponents indexes by
        // position; it differs from the encoded order below, where e comes before d.
        byte[][] components = new byte[][]{modulusBytes, privateExponentBytes, publicExponentBytes, primePBytes, primeQBytes, primeExponentPBytes, primeExponentQBytes, crtCoefficientBytes};

        try {
            // fillCrtComponents replaces every slot of components in place, so the array read
            // below holds the completed values, possibly with p and q swapped from the arguments.
            fillCrtComponents(components);
        } catch (Exception e) {
            throw new InvalidKeyException(stringTable[10] + e.getMessage());
        }

        // Each entry came from toByteArray of a non-negative value and so carries a zero sign bit,
        // which the signed constructor reads back as the same positive number.
        this.modulus = new BigInteger(components[0]);
        this.privateExponent = new BigInteger(components[1]);
        this.publicExponent = new BigInteger(components[2]);
        this.primeP = new BigInteger(components[3]);
        this.primeQ = new BigInteger(components[4]);
        this.primeExponentP = new BigInteger(components[5]);
        this.primeExponentQ = new BigInteger(components[6]);
        this.crtCoefficient = new BigInteger(components[7]);
        // The check runs on the completed modulus, so a modulus derived from p and q is checked as
        // well.
        RSAKeyFactory.checkKeySize(this.modulus.bitLength(), this.publicExponent);

        try {
            // Tag 2 is the ASN.1 INTEGER tag; the sequence holds version, n, e, d, p, q, dP, dQ,
            // qInv in that order, which is what parseKeyBits expects when reading it back.
            DerValue[] values = new DerValue[9];
            values[0] = new DerValue((byte)2, this.version.toByteArray());
            values[1] = new DerValue((byte)2, this.modulus.toByteArray());
            values[2] = new DerValue((byte)2, this.publicExponent.toByteArray());
            values[3] = new DerValue((byte)2, this.privateExponent.toByteArray());
            values[4] = new DerValue((byte)2, this.primeP.toByteArray());
            values[5] = new DerValue((byte)2, this.primeQ.toByteArray());
            values[6] = new DerValue((byte)2, this.primeExponentP.toByteArray());
            values[7] = new DerValue((byte)2, this.primeExponentQ.toByteArray());
            values[8] = new DerValue((byte)2, this.crtCoefficient.toByteArray());
            DerOutputStream stream = new DerOutputStream();
            stream.putSequence(values);
            // key is set before encode is called, so encode sees the finished key bits.
            this.key = stream.toByteArray();
            this.encode();
        } catch (IOException e) {
            throw new InvalidKeyException(stringTable[11] + e.getMessage());
        }
    }

    public RSAPrivateCrtKey(byte[] encoded) throws InvalidKeyException {
        try {
            this.decode(encoded);
            // The size check reads modulus and publicExponent right after decode, so decode has to
            // have filled them; an IOException from decoding becomes an InvalidKeyException with
            // the same message.
            RSAKeyFactory.checkKeySize(this.modulus.bitLength(), this.publicExponent);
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

    public BigInteger getPublicExponent() {
        return this.publicExponent;
    }

    public BigInteger getPrimeP() {
        return this.primeP;
    }

    public BigInteger getPrimeQ() {
        return this.primeQ;
    }

    public BigInteger getPrimeExponentP() {
        return this.primeExponentP;
    }

    public BigInteger getPrimeExponentQ() {
        return this.primeExponentQ;
    }

    public BigInteger getCrtCoefficient() {
        return this.crtCoefficient;
    }

    /**
     * Only the modulus and public exponent are printed; no private component appears in the text.
     */
    public String toString() {
        return stringTable[3] + this.modulus.toString() + "\n" + stringTable[2] + this.publicExponent.toString() + "\n";
    }

    protected void parseKeyBits() throws IOException {
        try {
            // Fields are read in the order the component constructor writes them: version first,
            // then n, e, d, p, q, dP, dQ, qInv.
            DerValue value = new DerValue(this.key);
            this.version = value.getData().getInteger();
            this.modulus = value.getData().getInteger();
            this.publicExponent = value.getData().getInteger();
            this.privateExponent = value.getData().getInteger();
            this.primeP = value.getData().getInteger();
            this.primeQ = value.getData().getInteger();
            this.primeExponentP = value.getData().getInteger();
            this.primeExponentQ = value.getData().getInteger();
            this.crtCoefficient = value.getData().getInteger();
            // Bytes left after the ninth integer mean the body does not match this layout, so it
            // is rejected.
            if (value.getData().available() != 0) {
                throw new IOException(stringTable[1]);
            }
        } catch (Exception e) {
            // Any failure, including the trailing-data one above, is rethrown as an IOException
            // whose message has a fixed prefix followed by the cause's message.
            throw new IOException(stringTable[0] + e.getMessage());
        }
    }

    // Orders the primes so that p > q and computes any missing components
    private static void fillCrtComponents(byte[][] encodedComponents) {
        // Example: p = 5, q = 11, e = 3, with the rest zero. Since 5 < 11 the primes swap to p =
        // 11, q = 5. Then qInv = 5^-1 mod 11 = 9 (45 = 4·11 + 1), n = 55, d = 3^-1 mod 40 = 27 (81
        // = 2·40 + 1), dP = 27 mod 10 = 7 and dQ = 27 mod 4 = 3.
        BigInteger[] values = new BigInteger[8];

        int i;
        for(i = 0; i < 8; ++i) {
            if (encodedComponents[i] != null) {
                // Signum 1 reads each slot as an unsigned magnitude; null slots stay null and mark
                // the values still to derive.
                values[i] = new BigInteger(1, encodedComponents[i]);
            }
        }

        // If p or q is null, compareTo throws here. Equal primes are left in place and then fail
        // at modInverse, since q has no inverse mod p when q equals p.
        i = values[3].compareTo(values[4]);
        if (i < 0) {
            BigInteger temp = values[3];
            values[3] = values[4];
            values[4] = temp;
            temp = values[5];
            values[5] = values[6];
            values[6] = temp;
            // The given coefficient was q^-1 mod p for the old order, so it is dropped and
            // recomputed with the swapped primes.
            values[7] = null;
        }

        if (values[7] == null) {
            values[7] = values[4].modInverse(values[3]);
        }

        if (values[0] == null) {
            values[0] = values[3].multiply(values[4]);
        }

        if (values[1] == null) {
            // d is e^-1 mod (p-1)(q-1); modInverse throws when e shares a factor with that
            // product.
            values[1] = values[2].modInverse(values[3].subtract(BigInteger.ONE).multiply(values[4].subtract(BigInteger.ONE)));
        }

        if (values[5] == null) {
            values[5] = values[1].mod(values[3].subtract(BigInteger.ONE));
        }

        if (values[6] == null) {
            values[6] = values[1].mod(values[4].subtract(BigInteger.ONE));
        }

        // Every slot must be non-null here; a null public exponent, which no step derives, fails
        // at toByteArray.
        for(i = 0; i < 8; ++i) {
            encodedComponents[i] = values[i].toByteArray();
        }

    }

    // Unmasks the message table with a repeating XOR key
    static {
        // The loop starts at state -1, so the default branch runs first and fills slot 0. Each
        // numbered case then fills the next slot, and the last case hands the full array to
        // stringTable and leaves, so each of the twelve slots is set once.
        String[] strings = new String[12];
        int state = -1;
        String text = "";
        String[] target = strings;

        decode:
        while(true) {
            char[] chars = text.toCharArray();
            int length = chars.length;

            int index;
            for(index = 0; length > index; ++index) {
                // The mask cycles through its five characters by index modulo five.
                chars[index] ^= "\u001e530l".charAt(index % 5);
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
                target = strings;
                state = 3;
                text = "";
                break;
            case 3:
                target[4] = text;
                target = strings;
                state = 4;
                text = "";
                break;
            case 4:
                target[5] = text;
                target = strings;
                state = 5;
                text = "";
                break;
            case 5:
                target[6] = text;
                target = strings;
                state = 6;
                text = "";
                break;
            case 6:
                target[7] = text;
                target = strings;
                state = 7;
                text = "";
                break;
            case 7:
                target[8] = text;
                target = strings;
                state = 8;
                text = "";
                break;
            case 8:
                target[9] = text;
                target = strings;
                state = 9;
                text = "";
                break;
            case 9:
                target[10] = text;
                target = strings;
                state = 10;
                text = "";
                break;
            case 10:
                target[11] = text;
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
