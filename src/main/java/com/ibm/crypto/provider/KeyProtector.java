/*
 * Encrypts a private key's PKCS#8 encoding into a DER EncryptedPrivateKeyInfo with password-based
 * PBEWithSHA1AndDESede, and reverses it. protect draws a new 20-byte salt on each call and stores
 * the salt and iteration count in the output's algorithm parameters, so recover needs only the
 * password kept by the constructor. Failures become KeyStoreException when protecting and
 * UnrecoverableKeyException when recovering. The exception is a missing algorithm during recovery,
 * which passes through unchanged.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

/**
 * Protects private keys with a password: PKCS#8 EncryptedPrivateKeyInfo
 * under PBEWithSHA1AndDESede (PKCS#12), from the JDK.
 */
final class KeyProtector {

    private static final String PBE = "PBEWithSHA1AndDESede";
    private static final int ITERATIONS = 2048;

    private final char[] password;

    KeyProtector(char[] password) {
        // The password is copied, so later changes to the caller's array don't affect it; null is
        // taken as an empty password.
        this.password = (password == null) ? new char[0] : password.clone();
    }

    /**
     * Encrypts a private key.
     *
     * @return the DER encoding of its EncryptedPrivateKeyInfo
     * @exception KeyStoreException if the key cannot be encrypted
     */
    byte[] protect(PrivateKey key) throws KeyStoreException {
        try {
            // Because the salt is new on every call, protecting the same key twice gives different
            // output.
            byte[] salt = new byte[20];
            new SecureRandom().nextBytes(salt);
            PBEParameterSpec spec = new PBEParameterSpec(salt, ITERATIONS);
            Cipher cipher = Cipher.getInstance(PBE);
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(PBE)
                .generateSecret(new PBEKeySpec(password)), spec);
            byte[] encrypted = cipher.doFinal(key.getEncoded());
            AlgorithmParameters params = AlgorithmParameters.getInstance(PBE);
            // The same salt and count are recorded in the output so decryption can rebuild the
            // cipher from it.
            params.init(spec);
            return new javax.crypto.EncryptedPrivateKeyInfo(params, encrypted)
                .getEncoded();
        } catch (GeneralSecurityException | IOException e) {
            throw new KeyStoreException("cannot protect the key: " + e.getMessage(), e);
        }
    }

    /**
     * Decrypts a private key.
     *
     * @exception NoSuchAlgorithmException if its PBE algorithm is not
     * available
     * @exception UnrecoverableKeyException if the password is wrong or the
     * key cannot be read
     */
    Key recover(EncryptedPrivateKeyInfo info)
            throws NoSuchAlgorithmException, UnrecoverableKeyException {
        try {
            // A wrong password usually shows up here or in the parse below as a
            // GeneralSecurityException or IOException, which the outer catch turns into
            // UnrecoverableKeyException.
            byte[] encoded = info.decrypt(password);
            PrivateKeyInfo pki = new PrivateKeyInfo(encoded);
            try {
                return KeyFactory.getInstance(pki.getAlgorithm())
                    .generatePrivate(new PKCS8EncodedKeySpec(encoded));
            } catch (GeneralSecurityException e) {
                // If no KeyFactory handles the key's algorithm, the parsed PrivateKeyInfo itself
                // is returned as the key.
                return pki;
            }
        } catch (NoSuchAlgorithmException e) {
            // This catch must stay ahead of the broader one so a missing algorithm reaches the
            // caller as NoSuchAlgorithmException, not UnrecoverableKeyException.
            throw e;
        } catch (GeneralSecurityException | IOException e) {
            UnrecoverableKeyException u =
                new UnrecoverableKeyException("cannot recover the key");
            u.initCause(e);
            throw u;
        }
    }
}
