/*
 * Runs Bouncy Castle's DESede engine under CipherCore's keying and block loop.
 */
package com.ibm.crypto.provider;

import org.bouncycastle.crypto.engines.DESedeEngine;

/**
 * The DESede (triple DES) block cipher core.
 */
final class CipherCore2 extends CipherCore {

    CipherCore2() {
        super(new DESedeEngine());
    }
}
