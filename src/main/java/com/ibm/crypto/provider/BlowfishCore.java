/*
 * Runs Bouncy Castle's Blowfish engine under CipherCore's keying and block loop.
 */
package com.ibm.crypto.provider;

import org.bouncycastle.crypto.engines.BlowfishEngine;

/**
 * The Blowfish block cipher core.
 */
final class BlowfishCore extends CipherCore {

    BlowfishCore() {
        super(new BlowfishEngine());
    }
}
