/*
 * Implements a password-based cipher that derives an 8-byte RC2SecretKey and an 8-byte IV from a
 * password key and an 8-byte salt, then hands all block work to an inner RC2 cipher. Every
 * engineInit overload ends in the AlgorithmParameterSpec one. It validates the key, takes or
 * generates the salt, hashes the key bytes plus salt iterationCount times and initializes the
 * inner cipher with the result. engineGetParameters rebuilds parameters from the salt and
 * iterationCount fields left by init, so a caller must init before reading them. Update, doFinal,
 * wrap and unwrap delegate to the inner cipher after that init.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password-based encryption implementation.
 */
public final class PBEWithSHA1AndRC2 extends CipherSpi {

    /**
     * Inner cipher doing the encryption; created once and reinitialized with newly derived
     * material on each engineInit.
     */
    protected RC2 cipher;

    /**
     * Salt of the most recent init. It is null beforehand, which makes engineGetParameters return
     * null, and 8 bytes long afterwards.
     */
    protected byte[] salt;

    /**
     * Hash round count, 10 by default. Only a supplied PBEParameterSpec changes it, so a later
     * init without parameters reuses the previous count.
     */
    protected int iterationCount = 10;

    public PBEWithSHA1AndRC2() throws NoSuchAlgorithmException,
            NoSuchPaddingException {
        super();
        // A SecurityException stops construction if the verifyClass check rejects this class.
        if (!IBMJCE.verifyClass(getClass())) {
            throw new SecurityException(strings[11]);
        }
        // These two names are the only non-null mode and padding names the setters below accept.
        cipher = new RC2(strings[10], strings[8]);
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // Null or the inner cipher's mode name, compared ignoring case, is accepted with no
        // effect; any other name throws.
        if (mode != null && !mode.equalsIgnoreCase(strings[10])) {
            throw new NoSuchAlgorithmException(strings[12] + mode);
        }
    }

    protected void engineSetPadding(String padding)
            throws NoSuchPaddingException {
        // Padding follows the mode rule: null or the inner cipher's padding name passes, anything
        // else is rejected.
        if (padding != null && !padding.equalsIgnoreCase(strings[8])) {
            throw new NoSuchPaddingException(strings[7] + padding);
        }
    }

    /**
     * Block size, output size and IV are read from the inner cipher and so reflect its most recent
     * init.
     */
    protected int engineGetBlockSize() {
        return cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen) {
        return cipher.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV() {
        return cipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params = null;
        // No salt exists before the first init, so there are no parameters to report yet.
        if (salt == null) {
            return null;
        }
        PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount);
        try {
            // This algorithm name is the table entry that engineInit also demands as the
            // key-algorithm prefix. The provider name is the one used for the digest, and failures
            // are rethrown unchecked.
            params = AlgorithmParameters.getInstance(strings[6],
                    strings[3]);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(strings[14]);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[14]);
        }
        try {
            params.init(pbeSpec);
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(strings[13]);
        }
        return params;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {
        // Decrypting and unwrapping need the salt from the parameters.
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            throw new InvalidKeyException(strings[5]);
        }
        try {
            // Only encryption and wrapping reach here, passing a null spec so the main init draws
            // a random salt. A checked parameter exception from it becomes unchecked.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
            SecureRandom random) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        // Decrypting and unwrapping need the salt from the parameters.
        if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
                && params == null) {
            throw new InvalidAlgorithmParameterException(strings[5]);
        }
        try {
            // The key must be non-null, and its uppercased algorithm name must begin with a fixed
            // prefix from the strings table.
            if (key == null
                    || !key.getAlgorithm().toUpperCase()
                            .startsWith(strings[6])) {
                throw new InvalidKeyException(strings[2]);
            }
            if (params == null) {
                // A fresh 8-byte salt is drawn when no parameters are given, which needs a
                // non-null random; iterationCount is left as is.
                salt = new byte[8];
                random.nextBytes(salt);
            } else if (params instanceof PBEParameterSpec) {
                salt = ((PBEParameterSpec) params).getSalt();
                // The salt length is checked before the iteration count is taken, so a rejected
                // spec leaves iterationCount unchanged.
                if (salt.length != 8) {
                    throw new InvalidAlgorithmParameterException(strings[1]);
                }
                iterationCount = ((PBEParameterSpec) params)
                        .getIterationCount();
            } else {
                throw new InvalidAlgorithmParameterException(strings[4]);
            }
            byte[] encoded = key.getEncoded();
            // The hash input is the encoded key followed by the salt. A 10-byte encoded key, for
            // instance, yields an 18-byte buffer. The getEncoded copy is zeroed once it has been
            // copied.
            byte[] buffer = new byte[encoded.length + salt.length];
            System.arraycopy(encoded, 0, buffer, 0, encoded.length);
            Arrays.fill(encoded, (byte) 0);
            System.arraycopy(salt, 0, buffer, encoded.length, salt.length);
            MessageDigest sha = MessageDigest.getInstance(strings[0],
                    strings[3]);
            byte[] digest = buffer;
            // The rounds are chained: digest() resets the digest, so each round hashes just the
            // previous output, starting from the buffer. At the default of 10 rounds that gives
            // ten nested hashes.
            for (int i = 0; i < iterationCount; i++) {
                sha.update(digest);
                digest = sha.digest();
            }
            // The buffer is cleared after hashing. The key copy and the IV slice below need a
            // digest of at least 16 bytes.
            Arrays.fill(buffer, (byte) 0);
            // Bytes 0 to 7 of the digest are the key; bytes 8 to 15 form the IV.
            RC2SecretKey cipherKey = new RC2SecretKey(Arrays.copyOf(digest, 8));
            AlgorithmParameterSpec aps = new IvParameterSpec(digest, 8, 8);
            // The inner cipher is set up in the caller's mode with the derived 8-byte key and
            // 8-byte IV, with random passed through.
            cipher.engineInit(opmode, cipherKey, aps, random);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
            SecureRandom random) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        PBEParameterSpec p = null;
        // Null parameters become a null spec, which the main init turns into a random salt and
        // refuses for decryption or unwrapping. Parameters without a PBEParameterSpec view are
        // rejected.
        if (params != null) {
            try {
                p = params.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(strings[9]);
            }
        }
        engineInit(opmode, key, p, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException {
        return cipher
                .engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException,
            IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen, output,
                outputOffset);
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // Always answers 128 bits, ignoring the key argument.
        return 128;
    }

    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
            InvalidKeyException {
        byte[] wrappedKey = null;
        try {
            // Wrapping encrypts the key's encoded form in a single doFinal, using the inner cipher
            // as the last init left it. Keys without an encoding are refused.
            byte[] buf = key.getEncoded();
            if (buf == null || buf.length == 0) {
                throw new InvalidKeyException(strings[15]);
            }
            wrappedKey = engineDoFinal(buf, 0, buf.length);
        } catch (BadPaddingException e) {
            // ignored; null is returned
        }
        return wrappedKey;
    }

    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
            int wrappedKeyType) throws InvalidKeyException,
            NoSuchAlgorithmException {
        byte[] u;
        Key k = null;
        try {
            // The wrapped bytes are decrypted in one call, and padding or block-size errors are
            // both reported as InvalidKeyException.
            u = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }
        // The key type selects the ConstructKeys factory. An unlisted type leaves k null, which is
        // what the method then returns.
        switch (wrappedKeyType) {
        case Cipher.PUBLIC_KEY:
            k = ConstructKeys.generatePublicKey(u, wrappedKeyAlgorithm);
            break;
        case Cipher.PRIVATE_KEY:
            k = ConstructKeys.generatePrivateKey(u, wrappedKeyAlgorithm);
            break;
        case Cipher.SECRET_KEY:
            k = ConstructKeys.generateSecretKey(u, wrappedKeyAlgorithm);
            break;
        }
        return k;
    }

    private static final String[] strings;
    static {
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "" };
        String[] decoded = new String[encoded.length];
        // Fills the strings table once at class load: each character is XORed with a mask picked
        // by its position modulo 5 from five fixed values, and every result is interned.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                case 0:
                    mask = 43;
                    break;
                case 1:
                    mask = 98;
                    break;
                case 2:
                    mask = 50;
                    break;
                case 3:
                    mask = 36;
                    break;
                default:
                    mask = 77;
                    break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }
}
