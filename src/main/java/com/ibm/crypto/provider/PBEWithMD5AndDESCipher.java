/*
 * Implements a password-based cipher service that turns a password key and a salt into a DES key
 * and IV, then hands all block processing to an inner DESCipher. Each init builds the salt (taken
 * from the parameters or 8 random bytes), appends it to the password bytes, hashes the result
 * iterationCount times, and initializes the inner cipher with the final digest. Update, doFinal,
 * block size, output size and IV calls are forwarded unchanged, and wrap and unwrap reuse
 * engineDoFinal on encoded key bytes. Messages, algorithm names and the provider name come from
 * the strings table built by the static initializer, which class initialization completes before
 * any constructor runs.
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

public final class PBEWithMD5AndDESCipher extends CipherSpi {

    /**
     * Defaults to 10 and is replaced only when parameters are supplied; an init without parameters
     * keeps whatever value the previous init left.
     */
    protected int iterationCount = 10;
    /**
     * Null until the first successful init; engineGetParameters treats null as having no
     * parameters yet.
     */
    protected byte[] salt;
    protected DESCipher cipher;

    public PBEWithMD5AndDESCipher()
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        // Construction fails with a SecurityException unless the provider's check on this class
        // passes.
        if (!IBMJCE.verifyClass(getClass())) {
            throw new SecurityException(strings[11]);
        }

        // The inner cipher is built with the same mode and padding names that engineSetMode and
        // engineSetPadding accept, so those setters only validate and never reconfigure it.
        cipher = new DESCipher(strings[7], strings[10]);
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // A null mode is accepted as a no-op; any other value must equal strings[7], ignoring
        // case.
        if (mode != null) {
            if (!mode.equalsIgnoreCase(strings[7])) {
                throw new NoSuchAlgorithmException(strings[8] + mode);
            }
        }
    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        // As with the mode, null passes, and only strings[10] is accepted, ignoring case.
        if (padding != null) {
            if (!padding.equalsIgnoreCase(strings[10])) {
                throw new NoSuchPaddingException(strings[9] + padding);
            }
        }
    }

    protected int engineGetBlockSize() {
        return cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen) {
        return cipher.engineGetOutputSize(inputLen);
    }

    /**
     * After init this is the IV the inner cipher was given, which is bytes 8 to 15 of the derived
     * digest.
     */
    protected byte[] engineGetIV() {
        return cipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters result = null;

        if (salt == null) {
            return null;
        }

        AlgorithmParameterSpec params = new PBEParameterSpec(salt, iterationCount);

        try {
            // Looks up parameters by the same name, strings[2], that engineInit requires as the
            // key algorithm prefix, from provider strings[4]; lookup failures become unchecked
            // exceptions.
            result = AlgorithmParameters.getInstance(strings[2], strings[4]);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(strings[3]);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[3]);
        }

        try {
            result.init(params);
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(strings[1]);
        }
        return result;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {
        // This overload has no way to carry a salt, so decrypt and unwrap are refused here;
        // encrypt and wrap fall through to the spec overload, which creates a random salt.
        if ((opmode == Cipher.UNWRAP_MODE) || (opmode == Cipher.DECRYPT_MODE)) {
            throw new InvalidKeyException(strings[6]);
        }
        try {
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
            SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Decryption can only reproduce the key if it is given the salt and iteration count used
        // when encrypting, so parameters are mandatory in these modes.
        if ((opmode == Cipher.UNWRAP_MODE) || (opmode == Cipher.DECRYPT_MODE)) {
            if (params == null) {
                throw new InvalidAlgorithmParameterException(strings[6]);
            }
        }
        try {
            // A null key is rejected; otherwise the key's algorithm name, upper-cased, must start
            // with strings[2].
            if ((key == null) || !key.getAlgorithm().toUpperCase().startsWith(
                    strings[2])) {
                throw new InvalidKeyException(strings[14]);
            }

            if (params == null) {
                // The random source must be non-null on this path because it fills the new salt.
                salt = new byte[8];
                random.nextBytes(salt);
            } else if (!(params instanceof PBEParameterSpec)) {
                throw new InvalidAlgorithmParameterException(strings[15]);
            } else {
                salt = ((PBEParameterSpec) params).getSalt();

                // Only an 8-byte salt is accepted; any other length fails before the key is
                // derived.
                if (salt.length != 8) {
                    throw new InvalidAlgorithmParameterException(strings[12]);
                }

                iterationCount = ((PBEParameterSpec) params).getIterationCount();
            }
            byte[] passwd = key.getEncoded();
            // Example: a 6-byte encoded password and the 8-byte salt make a 14-byte buffer, with
            // the password in bytes 0 to 5 and the salt in bytes 6 to 13.
            byte[] desKeyStart = new byte[passwd.length + salt.length];
            System.arraycopy(passwd, 0, desKeyStart, 0, passwd.length);
            // The password copy is cleared as soon as it has been placed in the buffer.
            Arrays.fill(passwd, (byte) 0);
            System.arraycopy(salt, 0, desKeyStart, passwd.length, salt.length);

            MessageDigest md5 = MessageDigest.getInstance(strings[13], strings[4]);

            byte[] desKey = desKeyStart;
            // The first round hashes the password-plus-salt buffer; each later round hashes the
            // previous digest, so with the default of 10 the digest function runs ten times.
            for (int i = 0; i < iterationCount; ++i) {
                md5.update(desKey);
                desKey = md5.digest();
            }

            // The concatenated buffer is cleared once the digest chain no longer reads it.
            Arrays.fill(desKeyStart, (byte) 0);

            Key desSecretKey = new DESKey(desKey);

            // The IV comes from bytes 8 to 15 of the final digest, so the digest must be at least
            // 16 bytes long; the whole array is passed to DESKey.
            AlgorithmParameterSpec desParams = new IvParameterSpec(desKey, 8, 8);

            cipher.engineInit(opmode, desSecretKey, desParams, random);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

		protected void engineInit(int opmode, Key key, AlgorithmParameters params,
            SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        PBEParameterSpec pbeParams = null;

        // Null parameters pass through as a null spec, so the mode rules of the spec overload
        // still apply; parameters that cannot yield a PBEParameterSpec are reported as invalid.
        if (params != null) {
            try {
                pbeParams = params.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(strings[0]);
            }
        }

        engineInit(opmode, key, pbeParams, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte[] input, int inputOffset,
            int inputLen,
            byte[] output, int outputOffset)
            throws ShortBufferException {
        return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset,
            int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    /**
     * Returns 56 for any key, without inspecting it.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return 56;
    }

    protected byte[] engineWrap(Key key)
            throws IllegalBlockSizeException, InvalidKeyException {
        byte[] result = null;
        try {
            byte[] encodedKey = key.getEncoded();
            // Keys that have no encoding, or an empty one, cannot be wrapped.
            if ((encodedKey == null) || (encodedKey.length == 0)) {
                throw new InvalidKeyException(strings[5]);
            }
            // Wrapping is a one-shot engineDoFinal on the encoded bytes, run in whatever mode the
            // last init set.
            result = engineDoFinal(encodedKey, 0, encodedKey.length);
        } catch (BadPaddingException e) {
        }
        return result;
    }

    protected Key engineUnwrap(byte[] wrappedKeyBytes, String wrappedKeyAlgorithm,
    		int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] encodedKey;

        try {
            // Padding and block-size failures while decrypting are both reported as
            // InvalidKeyException.
            encodedKey = engineDoFinal(wrappedKeyBytes, 0,
                    wrappedKeyBytes.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }

        // The decrypted bytes are rebuilt by ConstructKeys according to the requested key type;
        // any other type value yields null.
        switch (wrappedKeyType) {
            case Cipher.SECRET_KEY:
                return ConstructKeys.generateSecretKey(encodedKey, wrappedKeyAlgorithm);
            case Cipher.PRIVATE_KEY:
                return ConstructKeys.generatePrivateKey(encodedKey, wrappedKeyAlgorithm);
            case Cipher.PUBLIC_KEY:
                return ConstructKeys.generatePublicKey(encodedKey, wrappedKeyAlgorithm);
        }
        return (Key) null;
    }
    /**
     * Holds 16 entries, indexes 0 to 15, filled once by the static initializer below.
     */
    private static final String strings[];

    // Decodes the string table: each entry is XORed with a repeating 5-value mask.
    static {
        String[] table = new String[16];
        String[] target = table;
        int index = 0;
        String encoded = "";
        // Starting at -1 selects the default branch first, which stores entry 0; each later state
        // stores the entry at the current index and moves to the next.
        int state = -1;
        while (true) {
            int current = state;
            char[] chars = encoded.toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                // The mask depends only on the position modulo 5; for example position 7 gives 7 %
                // 5 = 2 and uses 91.
                switch (pos % 5) {
                case 0:
                    mask = 61;
                    break;
                case 1:
                    mask = 111;
                    break;
                case 2:
                    mask = 91;
                    break;
                case 3:
                    mask = 68;
                    break;
                default:
                    mask = 18;
                    break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            String decoded = new String(chars).intern();
            // Each pass stores one decoded entry, then sets the next index, next input and next
            // state; the continue restarts the loop, skipping the break after the switch.
            switch (current) {
            case 0:
                target[index] = decoded;
                target = table;
                index = 2;
                encoded = "";
                state = 1;
                continue;
            case 1:
                target[index] = decoded;
                target = table;
                index = 3;
                encoded = "";
                state = 2;
                continue;
            case 2:
                target[index] = decoded;
                target = table;
                index = 4;
                encoded = "";
                state = 3;
                continue;
            case 3:
                target[index] = decoded;
                target = table;
                index = 5;
                encoded = "";
                state = 4;
                continue;
            case 4:
                target[index] = decoded;
                target = table;
                index = 6;
                encoded = "";
                state = 5;
                continue;
            case 5:
                target[index] = decoded;
                target = table;
                index = 7;
                encoded = "";
                state = 6;
                continue;
            case 6:
                target[index] = decoded;
                target = table;
                index = 8;
                encoded = "";
                state = 7;
                continue;
            case 7:
                target[index] = decoded;
                target = table;
                index = 9;
                encoded = "";
                state = 8;
                continue;
            case 8:
                target[index] = decoded;
                target = table;
                index = 10;
                encoded = "";
                state = 9;
                continue;
            case 9:
                target[index] = decoded;
                target = table;
                index = 11;
                encoded = "";
                state = 10;
                continue;
            case 10:
                target[index] = decoded;
                target = table;
                index = 12;
                encoded = "";
                state = 11;
                continue;
            case 11:
                target[index] = decoded;
                target = table;
                index = 13;
                encoded = "";
                state = 12;
                continue;
            case 12:
                target[index] = decoded;
                target = table;
                index = 14;
                encoded = "";
                state = 13;
                continue;
            case 13:
                target[index] = decoded;
                target = table;
                index = 15;
                encoded = "";
                state = 14;
                continue;
            case 14:
                // State 14 stores the last entry, index 15, and its break only leaves the switch;
                // the break after the switch then ends the loop.
                target[index] = decoded;
                break;
            default:
                target[index] = decoded;
                target = table;
                index = 1;
                encoded = "";
                state = 0;
                continue;
            }
            break;
        }
        // The static field is assigned only once all 16 entries are filled.
        strings = table;
    }

}
