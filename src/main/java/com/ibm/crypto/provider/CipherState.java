/*
 * Wraps a new BouncyCastle AES engine as the core, and checks key lengths against the AES_KEYSIZES
 * list from AesKeySizes.
 */
package com.ibm.crypto.provider;

import org.bouncycastle.crypto.engines.AESEngine;

/**
 * The AES block cipher core.
 */
final class CipherState extends CipherCore implements AesKeySizes {

    CipherState() {
        super(AESEngine.newInstance());
    }

    /**
     * Tells whether <code>len</code> bytes is an AES key size.
     */
    static boolean isValidKeySize(int len) {
        // This is a linear scan; if the list were empty, no length would be accepted.
        for (int size : AES_KEYSIZES) {
            if (size == len) {
                return true;
            }
        }
        return false;
    }

    /**
     * Restarts the core after a new key.
     */
    void reset() {
        cipher.reset();
    }
}
