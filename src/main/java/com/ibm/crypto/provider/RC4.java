/*
 * Adapts the Bouncy Castle RC4 engine to the JCE cipher interface. Every init checks the key
 * length and keys the engine. Update calls carry the key stream on, while each doFinal runs its
 * input and then re-keys the engine with the stored key, so the next message starts the stream
 * from its beginning. Encryption and decryption are the same operation, so the mode passed to init
 * is not used.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The RC4 stream cipher; each doFinal starts the key stream again.
 */
final class RC4 extends CipherSpi {

    private final RC4Engine engine = new RC4Engine();
    /**
     * Kept after init so that doFinal can restart the key stream; it is null until the first
     * successful init.
     */
    private KeyParameter key = null;

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException("RC4 has no modes");
    }

    protected void engineSetPadding(String padding)
            throws NoSuchPaddingException {
        throw new NoSuchPaddingException("RC4 has no padding");
    }

    protected int engineGetBlockSize() {
        return 0;
    }

    protected int engineGetOutputSize(int inputLen) {
        return inputLen;
    }

    protected byte[] engineGetIV() {
        return null;
    }

    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {
        byte[] raw = (key == null) ? null : key.getEncoded();
        // A missing key, a key with no encoding, or one outside 5 to 128 bytes is refused before
        // the engine or the stored key changes.
        if (raw == null || raw.length < 5 || raw.length > 128) {
            throw new InvalidKeyException("RC4 keys are 5 to 128 bytes");
        }
        this.key = new KeyParameter(raw);
        // The engine is always set to encrypt, because XOR with the key stream decrypts as well.
        engine.init(true, this.key);
    }

    protected void engineInit(int opmode, Key key,
            AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException("RC4 takes no parameters");
        }
        engineInit(opmode, key, random);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
            SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Any parameters object is dropped and null is passed on, so this form never fails on
        // parameters, unlike the spec form.
        engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // Output is as long as the input, since a stream cipher neither buffers nor pads.
        byte[] out = new byte[inputLen];
        engine.processBytes(input, inputOffset, inputLen, out, 0);
        return out;
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException {
        // Checks the room left after outputOffset. For example, a 10-byte output at offset 4 holds
        // only 6 bytes.
        if (output.length - outputOffset < inputLen) {
            throw new ShortBufferException("output needs " + inputLen + " bytes");
        }
        engine.processBytes(input, inputOffset, inputLen, output, outputOffset);
        return inputLen;
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) {
        byte[] out = engineUpdate(input, inputOffset, inputLen);
        // Re-keying here restarts the key stream for the next message; without it the stream would
        // carry over between doFinal calls.
        engine.init(true, key);
        return out;
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException {
        int n = engineUpdate(input, inputOffset, inputLen, output, outputOffset);
        engine.init(true, key);
        return n;
    }
}
