/*
 * Stand-in for the runtime's com.ibm.security.pkcs8.EncryptedPrivateKeyInfo,
 * which these machines lack: a password-encrypted PKCS#8 key, handed on to
 * the JDK's javax.crypto.EncryptedPrivateKeyInfo and its PBE ciphers.
 */
package com.ibm.security.pkcs8;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.x509.AlgorithmId;

public class EncryptedPrivateKeyInfo {

    private final javax.crypto.EncryptedPrivateKeyInfo info;
    private final AlgorithmId algid;

    /**
     * Reads the DER encoding.
     */
    public EncryptedPrivateKeyInfo(byte[] encoded) throws IOException {
        info = new javax.crypto.EncryptedPrivateKeyInfo(encoded);
        algid = AlgorithmId.parse(new DerInputStream(encoded).getSequence(2)[0]);
    }

    /**
     * @param algid the PBE algorithm and its parameters
     * @param encryptedData the encrypted PKCS#8 bytes
     */
    public EncryptedPrivateKeyInfo(AlgorithmId algid, byte[] encryptedData)
            throws IOException {
        AlgorithmParameters params = algid.getAlgParameters();
        if (params == null) {
            throw new IOException("no parameters for " + algid.getName());
        }
        try {
            info = new javax.crypto.EncryptedPrivateKeyInfo(params, encryptedData);
        } catch (GeneralSecurityException e) {
            throw new IOException(e.getMessage(), e);
        }
        this.algid = algid;
    }

    public AlgorithmId getAlgorithmId() {
        return algid;
    }

    public byte[] getEncryptedData() {
        return info.getEncryptedData();
    }

    public byte[] encode() throws IOException {
        return info.getEncoded();
    }

    /**
     * Decrypts the key with the password.
     *
     * @return the PKCS#8 PrivateKeyInfo bytes
     * @exception GeneralSecurityException if the algorithm is not
     * available or the password is wrong
     */
    public byte[] decrypt(char[] password) throws GeneralSecurityException {
        AlgorithmParameters params = info.getAlgParameters();
        String name = info.getAlgName();
        if ("PBES2".equalsIgnoreCase(name) || "1.2.840.113549.1.5.13".equals(name)) {
            name = params.toString();
        }
        Cipher cipher = Cipher.getInstance(name);
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(name)
            .generateSecret(new PBEKeySpec(password)), params);
        return cipher.doFinal(info.getEncryptedData());
    }
}
