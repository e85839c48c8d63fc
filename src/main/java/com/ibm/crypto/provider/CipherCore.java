/*
 * Keys one Bouncy Castle block transform and runs it over whole blocks in either direction;
 * subclasses choose the transform through the constructor and may change how a key is wrapped
 * through keyParameter. init always keys for encryption; each encrypt or decrypt first calls
 * setDirection, which re-keys only when the direction changes. The wrapped key is kept so that the
 * switch is possible.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;

import javax.crypto.IllegalBlockSizeException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * A block cipher core: the raw block transform, here DES. The subclasses
 * hand other block transforms in.
 */
class CipherCore extends CipherMode {

    /**
     * Shared with subclasses and the modes built on the core; only this class keys it.
     */
    protected final BlockCipher cipher;
    /**
     * Null until init succeeds; while it is null setDirection does nothing.
     */
    private CipherParameters key = null;
    /**
     * Records the direction the transform is currently keyed for, so repeated calls in one
     * direction skip re-keying.
     */
    private boolean encrypting = true;

    CipherCore() {
        this(new DESEngine());
    }

    CipherCore(BlockCipher cipher) {
        this.cipher = cipher;
    }

    int getBlockSize() {
        return cipher.getBlockSize();
    }

    void init(Key key) throws InvalidKeyException {
        if (key == null || key.getEncoded() == null) {
            throw new InvalidKeyException("no key material");
        }
        // Key material goes through keyParameter so a subclass can wrap it differently.
        CipherParameters param = keyParameter(key.getEncoded());
        try {
            // The transform's own checks on key length throw runtime exceptions, which are turned
            // into InvalidKeyException; key and direction are stored only after a success.
            cipher.init(true, param);
        } catch (RuntimeException e) {
            throw new InvalidKeyException(e.getMessage());
        }
        this.key = param;
        this.encrypting = true;
    }

    /**
     * Returns the parameters that key the block transform.
     */
    protected CipherParameters keyParameter(byte[] raw) {
        return new KeyParameter(raw);
    }

    /**
     * Prepares the key schedule for one direction.
     *
     * @param encrypt true to encrypt, false to decrypt
     */
    void setDirection(boolean encrypt) {
        // Re-keying happens only on a real change of direction.
        if (key != null && encrypt != encrypting) {
            cipher.init(encrypt, key);
            encrypting = encrypt;
        }
    }

    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
            throws IllegalBlockSizeException {
        crypt(true, in, inOff, len, out, outOff);
    }

    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
            throws IllegalBlockSizeException {
        crypt(false, in, inOff, len, out, outOff);
    }

    private void crypt(boolean encrypt, byte[] in, int inOff, int len,
            byte[] out, int outOff) throws IllegalBlockSizeException {
        int blockSize = getBlockSize();
        // The length is checked before keying, so a bad length leaves the direction unchanged.
        checkBlocks(len, blockSize);
        setDirection(encrypt);
        for (int i = 0; i < len; i += blockSize) {
            // Each block is processed at the same offset in out as in in, so len bytes in give len
            // bytes out.
            cipher.processBlock(in, inOff + i, out, outOff + i);
        }
    }
}
