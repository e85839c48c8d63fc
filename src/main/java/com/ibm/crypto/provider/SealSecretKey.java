/*
 * Holds SEAL key bytes as a raw-format SecretKey. The constructor takes the key from a SealKeySpec
 * built on the given material, so that spec's length rule applies, and getEncoded hands out a
 * clone so callers cannot alter the stored array.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * A SEAL secret key: the 20 key bytes of a {@link SealKeySpec}.
 */
final class SealSecretKey implements SecretKey {

    static final long serialVersionUID = 1L;

    private final byte[] key;

    /**
     * @param bytes the key material, at least 20 bytes
     * @exception InvalidKeyException if the material is too short
     */
    SealSecretKey(byte[] bytes) throws InvalidKeyException {
        key = new SealKeySpec(bytes).getKey();
    }

    public String getAlgorithm() {
        return "SEAL";
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return key.clone();
    }
}
