/*
 * Passes every call straight to the core, so each block stands alone and the register plays no
 * part. init(Key) replaces the parent's random-IV setup and keys only the core; length checks are
 * left to the core.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.IllegalBlockSizeException;

/**
 * Electronic codebook mode: each block on its own.
 */
final class ECBMode extends FeedbackCipher {

    void init(Key key) throws InvalidKeyException {
        core.init(key);
    }

    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
            throws IllegalBlockSizeException {
        core.encrypt(in, inOff, len, out, outOff);
    }

    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
            throws IllegalBlockSizeException {
        core.decrypt(in, inOff, len, out, outOff);
    }
}
