/*
 * Stand-in for the runtime's com.ibm.security.x509.X509Key, which these
 * machines lack: the base of the public keys, encoded as an X.509
 * SubjectPublicKeyInfo. A subclass sets algid and key (the contents of the
 * subjectPublicKey BIT STRING) and reads them back in parseKeyBits().
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

public abstract class X509Key implements PublicKey {

    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    protected byte[] key;
    private byte[] encodedKey;

    /**
     * Builds the SubjectPublicKeyInfo encoding from algid and key.
     */
    protected void encode() throws InvalidKeyException {
        try {
            DerOutputStream info = new DerOutputStream();
            algid.encode(info);
            byte[] bits = new byte[key.length + 1];
            System.arraycopy(key, 0, bits, 1, key.length);
            info.write((byte)0x03, bits);
            DerOutputStream out = new DerOutputStream();
            out.write((byte)0x30, info);
            encodedKey = out.toByteArray();
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    /**
     * Reads a SubjectPublicKeyInfo, then calls parseKeyBits().
     *
     * @exception InvalidKeyException if the encoding is bad
     */
    protected void decode(byte[] encoded) throws InvalidKeyException {
        try {
            DerValue[] info = new DerInputStream(encoded).getSequence(2);
            if (info.length != 2 || info[1].getTag() != 0x03) {
                throw new InvalidKeyException("not a SubjectPublicKeyInfo");
            }
            algid = AlgorithmId.parse(info[0]);
            byte[] bits = info[1].getValue();
            // This stub rejects a BIT STRING with unused bits, unlike the library class, which
            // also reads unaligned key bits.
            if (bits.length == 0 || bits[0] != 0) {
                throw new InvalidKeyException("public key bits not whole bytes");
            }
            key = new byte[bits.length - 1];
            System.arraycopy(bits, 1, key, 0, key.length);
            encodedKey = (byte[])encoded.clone();
        } catch (IOException e) {
            throw new InvalidKeyException(e.getMessage());
        }
        parseKeyBits();
    }

    /**
     * Reads the subclass's values from key.
     */
    protected void parseKeyBits() throws InvalidKeyException {
    }

    public String getAlgorithm() {
        return algid.getName();
    }

    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        // This gives null until encode() or decode() has run, unlike the library class, which
        // builds the encoding on first request.
        return (encodedKey == null) ? null : (byte[])encodedKey.clone();
    }
}
