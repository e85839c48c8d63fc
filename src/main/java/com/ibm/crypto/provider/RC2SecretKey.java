/*
 * Holds RC2 key bytes as a raw-format SecretKey. The constructor and getEncoded both clone, so the
 * stored array is never shared with a caller.
 */
package com.ibm.crypto.provider;

import javax.crypto.SecretKey;

/**
 * An RC2 secret key: the raw key bytes.
 */
final class RC2SecretKey implements SecretKey {

    static final long serialVersionUID = 1L;

    private final byte[] key;

    RC2SecretKey(byte[] key) {
        this.key = key.clone();
    }

    public String getAlgorithm() {
        return "RC2";
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return key.clone();
    }
}
