/*
 * Keeps a private 8-byte copy of the key material and sets the parity bits when the key is built.
 * getEncoded hands out clones, so the stored key is only reachable through copies.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * A DES secret key: 8 key bytes, set to odd parity.
 */
final class DESKey implements SecretKey {

    static final long serialVersionUID = 1L;

    private byte[] key;

    /**
     * Uses the first 8 bytes of <code>bytes</code> as the DES key.
     *
     * @param bytes the key material
     * @exception InvalidKeyException if fewer than 8 bytes are given
     */
    DESKey(byte[] bytes) throws InvalidKeyException {
        if ((bytes == null) || (bytes.length < 8)) {
            throw new InvalidKeyException("DES key needs 8 bytes");
        }
        // Bytes past the eighth are dropped, and the copy keeps the caller's array untouched by
        // the parity step.
        key = Arrays.copyOf(bytes, 8);
        DESKeyGenerator.setParityBit(key, 0);
    }

    public String getAlgorithm() {
        return "DES";
    }

    public String getFormat() {
        return "RAW";
    }

    public synchronized byte[] getEncoded() {
        return key.clone();
    }
}
