/*
 * Wraps the Bouncy Castle GCM cipher over AES for whole-message encryption and decryption. init
 * stores the key, tag length and IV as params; updateAAD buffers associated data until the next
 * encrypt or decrypt, which re-initialises the cipher from params, feeds the buffered data once
 * and clears it. The whole input is processed into a temporary array before anything is copied to
 * the caller's buffer. The tag links calls: encrypt stores it for getTag, and setTag stores the
 * one decrypt will check. So init must come first, AAD must be added before the call it belongs
 * to, and setTag must precede decrypt.
 */
package com.ibm.crypto.provider;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.AEADBadTagException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES in Galois/counter mode for one whole message at a time: encrypt
 * writes the ciphertext followed by the tag, decrypt checks the tag set
 * with <code>setTag</code> against the ciphertext before it.
 */
final class AESGCMCrypt {

    private final GCMModeCipher gcm =
        GCMBlockCipher.newInstance(AESEngine.newInstance());
    /**
     * Null until a successful init; encrypt, decrypt and getIV read it.
     */
    private AEADParameters params = null;
    /**
     * Collects AAD across updateAAD calls; run empties it, so each AAD is bound to exactly one
     * message.
     */
    private final ByteArrayOutputStream aad = new ByteArrayOutputStream();
    /**
     * Holds the last tag computed by encrypt or given to setTag; decrypt reads it but does not
     * clear it.
     */
    private byte[] tag = null;

    /**
     * Sets the key with a random 16-byte IV and a 128-bit tag.
     */
    void init(Key key) throws InvalidKeyException {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        try {
            init(key, new GCMParameterSpec(128, iv));
        } catch (InvalidAlgorithmParameterException e) {
            // This overload declares only InvalidKeyException, so a rejected generated spec is
            // reported as a key failure.
            throw new InvalidKeyException(e.getMessage());
        }
    }

    void init(Key key, GCMParameterSpec spec)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // A key with no encoding or a length that CipherState.isValidKeySize refuses fails here,
        // before the cipher is touched.
        byte[] raw = (key == null) ? null : key.getEncoded();
        if (raw == null || !CipherState.isValidKeySize(raw.length)) {
            throw new InvalidKeyException("AES keys are 16, 24 or 32 bytes");
        }
        AEADParameters p = new AEADParameters(new KeyParameter(raw),
            spec.getTLen(), spec.getIV());
        try {
            // Initialising now lets a bad tag length or IV fail inside init rather than at the
            // first message; params and the AAD buffer are replaced only after this succeeds, so a
            // failed init keeps the earlier state.
            gcm.init(true, p);
        } catch (IllegalArgumentException e) {
            throw new InvalidAlgorithmParameterException(e.getMessage());
        }
        params = p;
        aad.reset();
    }

    void updateAAD(byte[] data) {
        aad.write(data, 0, data.length);
    }

    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
            throws ShortBufferException, AEADBadTagException {
        run(true, in, inOff, len, out, outOff);
        // getMac returns the tag of the message just finished, the same bytes the cipher appended
        // to the output.
        tag = gcm.getMac();
    }

    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
            throws ShortBufferException, AEADBadTagException {
        // The tag length in params is in bits: a 128-bit tag gives 16 bytes.
        int tagLen = params.getMacSize() / 8;
        if (tag == null || tag.length != tagLen || len < tagLen) {
            throw new AEADBadTagException("tag missing");
        }
        // The input's last tagLen bytes are replaced by the stored tag. Example: len 40 with a
        // 16-byte tag copies 24 ciphertext bytes, appends the tag, and decrypts to 24 bytes of
        // plaintext.
        byte[] sealed = new byte[len];
        System.arraycopy(in, inOff, sealed, 0, len - tagLen);
        System.arraycopy(tag, 0, sealed, len - tagLen, tagLen);
        run(false, sealed, 0, len, out, outOff);
    }

    private void run(boolean encrypting, byte[] in, int inOff, int len,
            byte[] out, int outOff)
            throws ShortBufferException, AEADBadTagException {
        // Re-initialising before every message resets the cipher's running state and sets its
        // direction from the flag.
        gcm.init(encrypting, params);
        byte[] header = aad.toByteArray();
        aad.reset();
        // AAD must reach the cipher before any message bytes.
        gcm.processAADBytes(header, 0, header.length);
        // getOutputSize adds the tag when encrypting and subtracts it when decrypting: 24 input
        // bytes encrypt to 40.
        byte[] result = new byte[gcm.getOutputSize(len)];
        int n = gcm.processBytes(in, inOff, len, result, 0);
        try {
            // doFinal writes the tag when encrypting and checks it when decrypting; a mismatch
            // surfaces as AEADBadTagException.
            n += gcm.doFinal(result, n);
        } catch (InvalidCipherTextException e) {
            throw new AEADBadTagException(e.getMessage());
        }
        // Checked only after processing, so on a tag failure or a short buffer the caller's output
        // is left untouched.
        if (out.length - outOff < n) {
            throw new ShortBufferException("output needs " + n + " bytes");
        }
        System.arraycopy(result, 0, out, outOff, n);
    }

    byte[] getTag() {
        // Returns a copy so callers cannot change the stored tag.
        return (tag == null) ? null : tag.clone();
    }

    void setTag(byte[] tag) {
        this.tag = tag.clone();
    }

    byte[] getIV() {
        // Null before the first successful init.
        return (params == null) ? null : params.getNonce();
    }
}
