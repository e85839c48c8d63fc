/*
 * RC2 as a CipherSpi, with ECB or CBC and either PKCS5Padding or NoPadding. Input collects in a
 * byte buffer. Update processes every whole 8-byte block it holds and keeps the rest, while
 * doFinal pads, processes the remainder and strips the padding. The mode object wraps a Core whose
 * effectiveBits, set from an RC2ParameterSpec during init, decides how the key reaches the engine.
 * Init must come before update or doFinal.
 */
package com.ibm.crypto.provider;

import java.io.ByteArrayOutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.RC2Parameters;

/**
 * The RC2 block cipher in ECB or CBC mode, with PKCS5Padding or
 * NoPadding. It takes an IvParameterSpec, or an RC2ParameterSpec that also
 * sets the effective key size.
 */
final class RC2 extends CipherSpi {

    /**
     * The RC2 core; its effective key size is set before each key.
     */
    private static final class Core extends CipherCore {

        /**
         * 0 means no effective size was given, so a plain key parameter is used.
         */
        int effectiveBits = 0;

        Core() {
            super(new RC2Engine());
        }

        protected CipherParameters keyParameter(byte[] raw) {
            // A nonzero effectiveBits wraps the raw key in RC2Parameters with that size; otherwise
            // the key goes in as a plain KeyParameter.
            return (effectiveBits == 0) ? new KeyParameter(raw)
                : new RC2Parameters(raw, effectiveBits);
        }
    }

    private final Core core = new Core();
    private FeedbackCipher engine;
    private boolean cbc;
    private Padding padding;
    private boolean decrypting = false;
    /**
     * Input not yet processed. After an update this is fewer than 8 bytes, or 1 to 8 bytes when
     * decrypting with padding and any input has arrived.
     */
    private final ByteArrayOutputStream buffered = new ByteArrayOutputStream();

    /**
     * @param mode "ECB" or "CBC"
     * @param padding "PKCS5Padding" or "NoPadding"
     */
    RC2(String mode, String padding)
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        engineSetMode(mode);
        engineSetPadding(padding);
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // Names are upper-cased in the English locale, so "cbc" matches whatever the default
        // locale is.
        String m = (mode == null) ? "" : mode.toUpperCase(Locale.ENGLISH);
        if (m.equals("ECB")) {
            engine = new ECBMode();
        } else if (m.equals("CBC")) {
            engine = new CBCMode();
        } else {
            throw new NoSuchAlgorithmException("RC2 mode not supported: " + mode);
        }
        cbc = m.equals("CBC");
        // Each mode change binds a new mode object to the same core.
        engine.init(core);
    }

    protected void engineSetPadding(String name) throws NoSuchPaddingException {
        if ("PKCS5Padding".equalsIgnoreCase(name)) {
            padding = new Pkcs5Padding(8);
        } else if ("NoPadding".equalsIgnoreCase(name)) {
            padding = null;
        } else {
            throw new NoSuchPaddingException("RC2 padding not supported: " + name);
        }
    }

    protected int engineGetBlockSize() {
        return 8;
    }

    protected int engineGetOutputSize(int inputLen) {
        int total = buffered.size() + inputLen;
        // When encrypting with padding, the pad length is included: 5 buffered bytes plus 10 new
        // give 15, plus 1. When decrypting, the padded size is given as an upper bound.
        return (padding == null || decrypting) ? total
            : total + padding.padLength(total);
    }

    protected byte[] engineGetIV() {
        // ECB has no IV, so null.
        return cbc ? engine.getIV() : null;
    }

    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {
        try {
            // Delegates with no parameters. The InvalidAlgorithmParameterException raised there
            // for CBC decryption without an IV comes out as InvalidKeyException.
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key,
            AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Unwrap counts as decrypting; every other mode counts as encrypting.
        decrypting = (opmode == Cipher.DECRYPT_MODE
            || opmode == Cipher.UNWRAP_MODE);
        // A new init drops any input left over from an earlier operation.
        buffered.reset();
        byte[] iv = null;
        // Cleared so that an effective size from an earlier init isn't reused when a plain
        // IvParameterSpec or no parameters are given.
        core.effectiveBits = 0;
        if (params instanceof RC2ParameterSpec) {
            core.effectiveBits = ((RC2ParameterSpec)params).getEffectiveKeyBits();
            iv = ((RC2ParameterSpec)params).getIV();
        } else if (params instanceof IvParameterSpec) {
            iv = ((IvParameterSpec)params).getIV();
        } else if (params != null) {
            throw new InvalidAlgorithmParameterException(
                "RC2 takes an IvParameterSpec or RC2ParameterSpec");
        }
        // ECB ignores any IV it is given.
        if (!cbc) {
            engine.init(key);
            return;
        }
        if (iv == null) {
            // Decryption cannot make up an IV. Encryption draws a random one, which engineGetIV
            // then returns.
            if (decrypting) {
                throw new InvalidAlgorithmParameterException("CBC decryption needs an IV");
            }
            iv = new byte[8];
            (random == null ? new SecureRandom() : random).nextBytes(iv);
        }
        engine.init(key, new IvParameterSpec(iv));
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
            SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        AlgorithmParameterSpec spec = null;
        if (params != null) {
            try {
                // Only an RC2ParameterSpec view is requested; parameters that cannot supply one
                // are refused.
                spec = params.getParameterSpec(RC2ParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(e.getMessage());
            }
        }
        engineInit(opmode, key, spec, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        buffered.write(input, inputOffset, inputLen);
        byte[] all = buffered.toByteArray();
        // keep back a whole last block when it may hold the padding
        int hold = (decrypting && padding != null) ? 1 : 0;
        // With hold 1, the last block is held back whenever the buffer is a multiple of 8, so
        // doFinal always receives the padded block. Example: when decrypting with padding, 16
        // buffered bytes process 8 and keep 8; when encrypting, all 16 are processed.
        int n = Math.max(0, (all.length - hold) / 8 * 8);
        byte[] out = new byte[n];
        try {
            crypt(all, n, out, 0, false);
        } catch (IllegalBlockSizeException e) {
            // n is always a multiple of 8, so this exception is rethrown unchecked rather than
            // declared.
            throw new IllegalStateException(e);
        }
        buffered.reset();
        // The unprocessed tail becomes the new buffer content.
        buffered.write(all, n, all.length - n);
        return out;
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException {
        return copy(engineUpdate(input, inputOffset, inputLen), output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        // A null input just finishes the buffered bytes.
        if (input != null) {
            buffered.write(input, inputOffset, inputLen);
        }
        byte[] all = buffered.toByteArray();
        // The buffer is cleared before processing, so even a failure below leaves no stale input
        // behind.
        buffered.reset();
        int len = all.length;
        // Encryption with padding always adds 1 to 8 bytes, so 13 bytes become 16.
        if (padding != null && !decrypting) {
            int pad = padding.padLength(len);
            all = java.util.Arrays.copyOf(all, len + pad);
            padding.padWithLen(all, len, pad);
            len += pad;
        }
        byte[] out = new byte[len];
        // last = true makes crypt reset a CBC engine once the data has been processed.
        crypt(all, len, out, 0, true);
        if (padding != null && decrypting) {
            // unpad returns -1 for empty input, for a length that is not a multiple of 8, or for
            // pad bytes that don't all match.
            int n = padding.unpad(out, 0, len);
            if (n < 0) {
                throw new BadPaddingException("bad RC2 padding");
            }
            out = java.util.Arrays.copyOf(out, n);
        }
        return out;
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException,
            IllegalBlockSizeException, BadPaddingException {
        return copy(engineDoFinal(input, inputOffset, inputLen), output, outputOffset);
    }

    private void crypt(byte[] in, int len, byte[] out, int outOff, boolean last)
            throws IllegalBlockSizeException {
        if (decrypting) {
            engine.decrypt(in, 0, len, out, outOff);
        } else {
            engine.encrypt(in, 0, len, out, outOff);
        }
        // Only doFinal passes last, and only CBC carries chaining state across calls.
        if (last && cbc) {
            engine.reset();
        }
    }

    private static int copy(byte[] from, byte[] to, int offset)
            throws ShortBufferException {
        // Room is measured from offset to the end of the output array.
        if (to.length - offset < from.length) {
            throw new ShortBufferException("output needs " + from.length + " bytes");
        }
        System.arraycopy(from, 0, to, offset, from.length);
        return from.length;
    }
}
