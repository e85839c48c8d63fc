/*
 * Holds the state that modes share: the core, the IV, and the register that subclasses update.
 * Call init(core) first, then a key init. init(Key, spec) checks the IV length, keys the core, and
 * resets the register to a copy of the IV. encryptRegister lets subclasses encrypt one block with
 * the core without a checked exception.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.spec.IvParameterSpec;

/**
 * A mode of operation over a block cipher core, with an initial vector
 * and a feedback register.
 */
abstract class FeedbackCipher extends CipherMode {

    protected CipherMode core = null;
    private byte[] iv = null;

    // The current feedback block, reset to the IV by reset().
    protected byte[] register = null;

    /**
     * Binds the mode to its block cipher core.
     *
     * @exception NoSuchAlgorithmException if no core is given
     */
    void init(CipherMode core) throws NoSuchAlgorithmException {
        if (core == null) {
            throw new NoSuchAlgorithmException("no block cipher core");
        }
        this.core = core;
    }

    int getBlockSize() {
        return core.getBlockSize();
    }

    /**
     * Sets the key with a random IV.
     */
    void init(Key key) throws InvalidKeyException {
        byte[] random = new byte[getBlockSize()];
        // A new SecureRandom is made on each call. The chosen IV can only be read back through
        // getIV, and decryption needs it.
        new SecureRandom().nextBytes(random);
        try {
            init(key, new IvParameterSpec(random));
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    void init(Key key, IvParameterSpec spec)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        byte[] value = spec.getIV();
        // The IV is checked before the core is keyed, so a bad IV leaves the core's key as it was.
        if (value.length != getBlockSize()) {
            throw new InvalidAlgorithmParameterException(
                "IV must be " + getBlockSize() + " bytes");
        }
        core.init(key);
        iv = value;
        reset();
    }

    /**
     * Returns a copy of the initial vector, or null before init.
     */
    byte[] getIV() {
        return (iv == null) ? null : iv.clone();
    }

    /**
     * Restarts the feedback from the initial vector.
     */
    void reset() {
        if (iv != null) {
            // The register is a clone, so the mode's updates to it never change the stored IV.
            register = iv.clone();
        }
    }

    /**
     * Encrypts the register into <code>out</code>.
     */
    protected void encryptRegister(byte[] out) {
        try {
            core.encrypt(register, 0, register.length, out, 0);
        } catch (javax.crypto.IllegalBlockSizeException e) {
            // The register is one block long, so a block size error is not expected here; it is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
