/*
 * Implements a JCE CipherSpi for AES in GCM mode and hands the actual encryption, decryption and
 * tag work to an AESGCMCrypt created in the constructor, after a class verification check. An
 * engineInit overload must run first. It records the direction in decrypting, builds or accepts a
 * GCMParameterSpec, stores it in the shared parameters field and initialises crypt. Data goes
 * through a single engineDoFinal call, with AAD passed beforehand through engineUpdateAAD, because
 * engineUpdate always throws. Encryption rebuilds parameters from the tag length and IV that crypt
 * reports. Decryption reads the tag length back from parameters to split the tag off the end of
 * the input.
 */
package com.ibm.crypto.provider;

import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;

public class AESGCMCipher extends CipherSpi  implements AesKeySizes, GCMConstants {

    /**
     * Created once in the constructor. Every engineInit path calls crypt.init on it, so the same
     * instance serves each operation.
     */
    private AESGCMCrypt crypt = null;
    /**
     * True only for DECRYPT_MODE and UNWRAP_MODE. It selects the branch in both engineDoFinal
     * overloads and in engineGetOutputSize.
     */
    private boolean decrypting = false;
    /**
     * Null until an init path assigns it. engineDoFinal and engineGetOutputSize dereference it
     * without a null check.
     */
    private AlgorithmParameters parameters;

    public AESGCMCipher() {
	// Check for corresponding permission.
	if (!IBMJCE.verifyClass(this.getClass())) {
	    throw new SecurityException(messages[7]);
	}
	crypt = new AESGCMCrypt();
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset,
	    int inputLen) throws IllegalBlockSizeException, BadPaddingException, AEADBadTagException {
	try {
	    byte[] out = null;
	    // With the usual 128-bit tag, gcm.getTLen()/8 is 16. Encrypting 32 bytes then allocates
	    // 48, and decrypting 48 bytes (ciphertext plus tag) allocates 32.
	    GCMParameterSpec gcm = parameters.getParameterSpec(GCMParameterSpec.class);
	    if (!decrypting) { // encrypting
		out = new byte[inputLen + (gcm.getTLen()/8)];
	    } else { // decrypting
		out = new byte[inputLen - (gcm.getTLen()/8)];
	    }
	    // Writes at offset 0 of the exact-size array. A ShortBufferException from it is rethrown
	    // as IllegalBlockSizeException, which this overload may declare.
	    engineDoFinal(input, inputOffset, inputLen, out, 0);
	    return out;
	} catch (InvalidParameterSpecException e) {
		throw new IllegalBlockSizeException(e.getMessage());
	} catch (ShortBufferException e) {
		throw new IllegalBlockSizeException(e.getMessage());
	}
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
	    byte[] output, int outputOffset) throws ShortBufferException,
        IllegalBlockSizeException, BadPaddingException, AEADBadTagException {
	if (!decrypting) { // encrypting
	    crypt.encrypt(input, inputOffset, inputLen, output, outputOffset);
	    // The tag length comes back from crypt in bytes and is converted to bits, so a 16-byte tag
	    // gives 128.
	    GCMParameterSpec gcm = new GCMParameterSpec(crypt.getTag().length*8, crypt.getIV());

	    // Compares the room after outputOffset with ciphertext plus tag. For example, a 100-byte
	    // array at offset 60 with 32 input bytes and a 16-byte tag leaves 40 < 48, so it throws.
	    if (output.length - outputOffset < inputLen + crypt.getTag().length) {
		throw new ShortBufferException(messages[8]);
	    }

	    try {
	    	// Replaces parameters with the IV and tag length crypt actually used, so
	    	// engineGetParameters after encryption reports them. messages[3] is the algorithm
	    	// name.
	    	parameters = AlgorithmParameters.getInstance(messages[3]);
	    	parameters.init(gcm);
	    } catch (NoSuchAlgorithmException e) {
	    	throw new RuntimeException(e.getMessage());
	    } catch (InvalidParameterSpecException e) {
	    	throw new RuntimeException(e.getMessage());
	    }
	    return inputLen + crypt.getTag().length;
	} else { // decrypting
	    GCMParameterSpec gcm;
            try {
                gcm = parameters.getParameterSpec(GCMParameterSpec.class);
                byte[] tag = new byte[gcm.getTLen()/8];
                // The tag is the last tLen/8 bytes of the input range. With offset 0, inputLen 48
                // and a 128-bit tag, bytes 32 to 47 are copied, and the tag is set on crypt before
                // decrypt runs.
                System.arraycopy(input, inputOffset + inputLen - gcm.getTLen()/8, tag, 0, tag.length);
	        crypt.setTag(tag);
	        crypt.decrypt(input, inputOffset, inputLen, output, outputOffset);
            } catch (InvalidParameterSpecException e) {
                throw new RuntimeException(e.getMessage());
            }
	    // Plaintext length is the input minus the trailing tag.
	    return inputLen - gcm.getTLen()/8;
	}
    }

    protected int engineGetBlockSize() {
	return 16;
    }

    protected byte[] engineGetIV() {
	return crypt.getIV();
    }

    /**
     * Uses the same tag arithmetic as engineDoFinal and needs parameters to be set by an earlier
     * init.
     */
    protected int engineGetOutputSize(int inputLen) {
        try {
	    if (!decrypting) {
	        return inputLen + (parameters.getParameterSpec(GCMParameterSpec.class).getTLen()/8);
	    } else {
		return inputLen - (parameters.getParameterSpec(GCMParameterSpec.class).getTLen()/8);
	    }
	} catch (InvalidParameterSpecException e) {
	    throw new ProviderException(messages[5]);
	}
    }

    protected AlgorithmParameters engineGetParameters() {
	return parameters;
    }

    protected void engineInit(int opmode, java.security.Key key, java.security.SecureRandom random)
	    throws InvalidKeyException {
	// Every other mode, including WRAP_MODE, counts as encrypting.
	if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) decrypting = true;
	else decrypting = false;

	if (key == null) {
	    throw new InvalidKeyException(messages[4]);
	}
	// Generates a fresh 16-byte IV with a 128-bit tag in both directions, falling back to a new
	// SecureRandom when none is given.
	byte[] iv = new byte[16];
	SecureRandom srand = null;
	if (random == null) {
	    srand = new SecureRandom();
	} else {
	    srand = random;
	}
	srand.nextBytes(iv);
	GCMParameterSpec gcm = new GCMParameterSpec(128, iv);
	try {
	    parameters = AlgorithmParameters.getInstance(messages[3]);
	    parameters.init(gcm);
	} catch (NoSuchAlgorithmException e) {
	    throw new RuntimeException(e.getMessage());
	} catch (InvalidParameterSpecException e) {
	    throw new RuntimeException(e.getMessage());
	}
	try {
			// Any InvalidAlgorithmParameterException from crypt.init ends here, because this
			// overload declares only InvalidKeyException.
			crypt.init(key, gcm);
	} catch (InvalidAlgorithmParameterException e) {}
    }

    protected void engineInit(int opmode, java.security.Key key,
	    java.security.spec.AlgorithmParameterSpec params,
	    java.security.SecureRandom random)
	    throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) decrypting = true;
	else decrypting = false;

	if (key == null) {
	    throw new InvalidKeyException(messages[4]);
	}

	// Three cases. A given spec is stored and used. A null spec with null random calls
	// crypt.init(key) alone. A null spec with a random source gets a 16-byte random IV and a
	// 128-bit tag.
	if (params != null) {
        // Rejects any other spec type before parameters or crypt change. decrypting has already
        // been updated.
        if (!(params instanceof GCMParameterSpec)) {
        	throw new InvalidAlgorithmParameterException(messages[6]);
        }
        // initialize parameters
        try {
        	parameters = AlgorithmParameters.getInstance(messages[3]);
        	parameters.init(params);
        } catch (NoSuchAlgorithmException e) {
        	throw new RuntimeException(e.getMessage());
        } catch (InvalidParameterSpecException e) {
        	// Mapped to InvalidAlgorithmParameterException here, whereas the three-argument
        	// overload wraps the same failure in RuntimeException.
        	throw new InvalidAlgorithmParameterException(e.getMessage());
        }
		crypt.init(key, (GCMParameterSpec) params);
        // if spec is null, then use random and default byte array
	} else if (random == null) {
	    	// This branch does not assign parameters, so it keeps the value from an earlier init
	    	// or encryption, or null on a fresh instance.
	    	crypt.init(key);
	} else {
		byte[] iv = new byte[16];
	    	random.nextBytes(iv);
	    	GCMParameterSpec gcm = new GCMParameterSpec(128, iv);
		try {
			parameters = AlgorithmParameters.getInstance(messages[3]);
			parameters.init(gcm);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage());
		} catch (InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException(e.getMessage());
		}
	    	crypt.init(key, gcm);
	}
    }

    protected void engineInit(int opmode, java.security.Key key,
	    java.security.AlgorithmParameters params,
	    java.security.SecureRandom random)
	    throws InvalidKeyException, InvalidAlgorithmParameterException {
    	if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) decrypting = true;
	else decrypting = false;

	if (key == null) {
	    throw new InvalidKeyException(messages[4]);
	}

		// A null params object passes a null spec on, so the null-spec branches of the overload
		// below apply.
		GCMParameterSpec gcm = null;
		if (params != null) {
			try {
				gcm = params.getParameterSpec(GCMParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(messages[6]);
			}
		}

		// Delegates so that both overloads share the mode, key and spec handling.
		engineInit(opmode, key, gcm, random);
    }

    /**
     * Mode and padding are fixed, so requested values are ignored.
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
	// does nothing
    }

    protected void engineSetPadding(String padding)
	    throws NoSuchPaddingException {
	// does nothing
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
	// There is no incremental processing, and all data must go to engineDoFinal in one call.
	throw new ProviderException(messages[0]);
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
	    byte[] output, int outputOffset) throws ShortBufferException {
	throw new ProviderException(messages[0]);
    }

    protected void engineUpdateAAD(byte[] input, int inOff, int inLen) {
	// Copies exactly the requested slice. For example, inOff 4 and inLen 8 pass input[4..11] to
	// crypt.
	byte[] aad = new byte[inLen];
	System.arraycopy(input, inOff, aad, 0, inLen);
	crypt.updateAAD(aad);
    }

    protected void engineUpdateAAD(ByteBuffer buffer) {
	// Consumes all remaining bytes, leaving the buffer position at its limit.
	byte[] aad = new byte[buffer.remaining()];
	buffer.get(aad, 0, aad.length);
	crypt.updateAAD(aad);
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
	// Returns bits from encoded bytes, so 32 bytes shift to 256. Lengths that
	// CipherState.isValidKeySize rejects throw, with the length placed between messages[1] and
	// messages[2].
	byte[] encoded = key.getEncoded();
	if(!CipherState.isValidKeySize(encoded.length)) {
		throw new InvalidKeyException(messages[1]+encoded.length+messages[2]); 
	}
	return encoded.length<<3;
    }

	/**
	 * Filled once in the static initializer. The entries serve as exception texts and as the
	 * algorithm name passed to AlgorithmParameters.getInstance.
	 */
	private static final String[] messages;

	static {
		String[] masked = { "", "", "", "", "", "", "", "", "" };
		messages = new String[masked.length];
		for (int n = 0; n < masked.length; n++) {
			messages[n] = unmask(masked[n]);
		}
	}

	// Reverses the XOR masking applied to the message strings.
	private static String unmask(String s) {
		// The mask cycles with period 5 by character index. For example, index 7 falls in case 2
		// and is XORed with 90, and applying the same XOR twice restores the character.
		char[] cs = s.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 9;
					break;
				case 1:
					mask = 53;
					break;
				case 2:
					mask = 90;
					break;
				case 3:
					mask = 59;
					break;
				default:
					mask = 56;
					break;
			}
			cs[i] = (char) (cs[i] ^ mask);
		}
		// Interning returns the canonical shared instance of the resulting string.
		return new String(cs).intern();
	}
}
