/*
 * Stand-in for the runtime's com.ibm.security.pkcs8.PrivateKeyInfo, which
 * these machines lack: a private key encoded as a PKCS#8 PrivateKeyInfo.
 * A subclass sets algid and key (the contents of the privateKey OCTET
 * STRING) and reads them back in parseKeyBits(); built from PKCS#8 bytes
 * it is itself a usable PrivateKey.
 */
package com.ibm.security.pkcs8;

import java.io.IOException;
import java.math.BigInteger;
import java.security.PrivateKey;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

public class PrivateKeyInfo implements PrivateKey {

    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    protected byte[] key;
    private byte[] encodedKey;

    protected PrivateKeyInfo() {
    }

    /**
     * Reads PKCS#8 PrivateKeyInfo bytes.
     */
    public PrivateKeyInfo(byte[] encoded) throws IOException {
        decode(encoded);
    }

    /**
     * Builds the PKCS#8 encoding from algid and key.
     */
    protected void encode() throws IOException {
        DerOutputStream info = new DerOutputStream();
        info.putInteger(BigInteger.ZERO);
        algid.encode(info);
        info.putOctetString(key);
        DerOutputStream out = new DerOutputStream();
        out.write((byte)0x30, info);
        encodedKey = out.toByteArray();
    }

    /**
     * Reads PKCS#8 PrivateKeyInfo bytes, then calls parseKeyBits().
     */
    protected void decode(byte[] encoded) throws IOException {
        DerValue[] info = new DerInputStream(encoded).getSequence(3);
        if (info.length < 3 || info[0].getInteger().signum() != 0) {
            throw new IOException("not a PKCS#8 PrivateKeyInfo");
        }
        algid = AlgorithmId.parse(info[1]);
        key = info[2].getOctetString();
        encodedKey = (byte[])encoded.clone();
        parseKeyBits();
    }

    /**
     * Reads the subclass's values from key.
     */
    protected void parseKeyBits() throws IOException {
    }

    public String getAlgorithm() {
        return algid.getName();
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public byte[] getEncoded() {
        return (encodedKey == null) ? null : (byte[])encodedKey.clone();
    }
}
