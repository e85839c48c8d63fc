package com.ibm.crypto.provider;

/**
 * Cipher text stealing, bound to its core with <code>init(core)</code>.
 */
final class CTSMode extends CtsMode {

    CTSMode() {
        super(null);
    }
}
