/*
 * Implements a password-based stream cipher: a 40-bit RC4 key is derived from a password key, a
 * salt and an iteration count, and all data work then goes to an inner RC4 cipher. Both engineInit
 * overloads end in the AlgorithmParameterSpec one, which stores salt and iterationCount for
 * engineGetParameters and keys rc4Cipher. Update, doFinal, wrap and unwrap all need that init
 * first. Mode and padding cannot be set, and no IV is derived.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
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
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHAAnd40BitRC4 extends CipherSpi {

    /**
     * Throws a SecurityException when the provider's class check rejects this class, before the
     * inner RC4 is created.
     */
    public PBEWithSHAAnd40BitRC4()
	    throws NoSuchAlgorithmException, NoSuchPaddingException {

	if (!(IBMJCE.verifyClass(this.getClass())))
	    throw new SecurityException(strings[11]);
        rc4Cipher = new RC4();
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
	// Every call throws, even with null, so the cipher only ever runs with the inner RC4's own
	// behaviour.
	throw new NoSuchAlgorithmException(strings[10]);
    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
	// Every call throws, null included, so no padding can be selected.
	throw new NoSuchPaddingException(strings[0]);	
    }

    /**
     * These answers come from rc4Cipher and so depend on the last engineInit.
     */
    protected int engineGetBlockSize() {
        return rc4Cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen) {
        return rc4Cipher.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV() {
        return rc4Cipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters() {
	AlgorithmParameters algParams = null;

	// Returns null before any init, since no salt exists yet.
	if (salt == null) return null;

	PBEParameterSpec algParamSpec = new PBEParameterSpec(salt, iterationCount);
	try {
	    // Builds parameters from the stored salt and iterationCount through a fixed algorithm and
	    // provider. Lookup or init failures become unchecked exceptions because this method cannot
	    // declare them.
	    algParams = AlgorithmParameters.getInstance(strings[2], strings[8]);
	} catch (NoSuchAlgorithmException e) {
	    throw new RuntimeException(strings[7]);
	} catch (NoSuchProviderException e) {
	    throw new RuntimeException(strings[7]);
	}
	try {
	    algParams.init(algParamSpec);
	} catch (InvalidParameterSpecException e) {
	    throw new RuntimeException(strings[6]);
	}
	return algParams;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
                            throws InvalidKeyException {

	// Decrypt and unwrap need the encrypting side's salt, and this overload cannot accept one.
	// Those modes are refused before the call is delegated with a null spec.
	if ((opmode == Cipher.UNWRAP_MODE) || (opmode == Cipher.DECRYPT_MODE))  
	    throw new InvalidKeyException(strings[1]);

	try {
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
	} catch (InvalidAlgorithmParameterException e) {
	    throw new RuntimeException(e.getMessage());
	}
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                            throws InvalidKeyException, InvalidAlgorithmParameterException {

        // Guards the same two modes whenever a null spec arrives, whichever overload it came
        // through.
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
	    if (params == null)
	 	throw new InvalidAlgorithmParameterException(strings[1]);

	// Keys are accepted only when the upper-cased algorithm name starts with the expected prefix;
	// any other key reaches the InvalidKeyException below.
	try {
	    // derive key
	    if ((key != null) && (key.getAlgorithm().toUpperCase().startsWith(strings[2]))) {

		// Without parameters, an 8-byte salt is drawn from random and the stored iteration count
		// is reused.
		if (params == null) {
		    salt = new byte[8];          // 64-bit salt
		    random.nextBytes(salt);  

		} else if (params instanceof PBEParameterSpec) {
		    // A supplied salt is taken as given, with no minimum length check.
		    salt = ((PBEParameterSpec)params).getSalt();
		    iterationCount = ((PBEParameterSpec)params).getIterationCount();
		} else throw new InvalidAlgorithmParameterException(strings[5]);

		byte pwRawBytes[] = key.getEncoded();
		String pwHashAlgorithm = strings[3];
		char password[] = new char[pwRawBytes.length]; // password chars are kept to 7 bits
		// Password bytes are masked to 7 bits, so 0xC1 becomes 0x41, and the raw copy is then
		// zeroed.
		for (int i=0; i<password.length; i++) password[i] = (char)(pwRawBytes[i]&0x7f); 
		Arrays.fill(pwRawBytes,(byte)0);
		// ID byte 1 yields 5 bytes, or 40 bits, of key. No IV is derived, so the password can be
		// blanked straight after this single derivation.
		byte rc4KeyBytes[] = PBEKeyGenerator.deriveKey((byte)1, pwHashAlgorithm, password,  salt, iterationCount, 5);
		Arrays.fill(password,' ');
		Key rc4Key = new RC4SecretKey( rc4KeyBytes ); 
		// The inner RC4 is keyed with the derived key in the caller's mode, using the caller's
		// random.
		rc4Cipher.engineInit(opmode, rc4Key, random);
		return;
	    }

	    throw new InvalidKeyException(strings[4]);

        } catch (NoSuchAlgorithmException e) {
	    // Algorithm lookup failures during derivation or setup are reported as key errors that
	    // carry the original text.
	    throw new InvalidKeyException(e.toString());
	}
	
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {

	PBEParameterSpec pbeParams = null;

        if (params != null) {
	    try {
	        // Converts the parameters to a PBEParameterSpec. A null object passes on as a null
	        // spec and meets the mode guard.
	        pbeParams = params.getParameterSpec(PBEParameterSpec.class);
	    } catch (InvalidParameterSpecException e) {
		throw new InvalidAlgorithmParameterException(strings[12]);
	    }
	}
        engineInit(opmode, key, pbeParams, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
	return rc4Cipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                             byte[] output, int outputOffset)
                             throws ShortBufferException {
        return rc4Cipher.engineUpdate(input, inputOffset, inputLen,
                                    output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
                throws IllegalBlockSizeException, BadPaddingException {
	return rc4Cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
				byte[] output, int outputOffset)
		throws ShortBufferException,
		       IllegalBlockSizeException, BadPaddingException {

	return rc4Cipher.engineDoFinal(input, inputOffset, inputLen,
					output, outputOffset);
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
	// Always 40, matching the 5-byte derived key, whatever key is passed.
	return 40;
    }

    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {

	byte[] encodedKey = null;

	try {
	    // Encrypts the key's encoded bytes, and a null or empty encoding is rejected. A caught
	    // BadPaddingException leads to a null return.
	    encodedKey = key.getEncoded();
	    if ((encodedKey == null) || (encodedKey.length == 0)) {
		throw new InvalidKeyException(strings[9]);
	    }
	    return engineDoFinal(encodedKey, 0, encodedKey.length);
	} catch (BadPaddingException e) {
	    // should not occur
	}
	return null;
    }

    protected Key engineUnwrap(byte[] wrappedKey,
                                 String algorithm,
                                 int type)
                                   throws InvalidKeyException, NoSuchAlgorithmException {

        byte[] encodedKey = null;
	try {
	    // Decrypts all wrapped bytes; decryption failures become InvalidKeyExceptions with no
	    // message.
	    encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
	} catch (BadPaddingException e) {
	     throw new InvalidKeyException();
	} catch (IllegalBlockSizeException e) {
  	    throw new InvalidKeyException();
	}

	// Rebuild a key of the requested type from the bytes
	Key sKey = null;

	// Only the public, private and secret type constants produce a key; any other value returns
	// null.
	switch (type) {
	case Cipher.PUBLIC_KEY:
	    sKey = ConstructKeys.generatePublicKey(encodedKey, algorithm);
	    break;
	case Cipher.PRIVATE_KEY:
	    sKey = ConstructKeys.generatePrivateKey(encodedKey, algorithm);
	    break;
	case Cipher.SECRET_KEY:
	    sKey = ConstructKeys.generateSecretKey(encodedKey, algorithm);
	    break;
	}

	return sKey;
    }

    /**
     * Shared with engineGetParameters; it stays null until the first successful init.
     */
    protected byte[] salt;
    /**
     * Defaults to 10. Any init that supplies a spec overwrites it, and later inits without a spec
     * keep that value.
     */
    protected int iterationCount = 10;
    protected RC4 rc4Cipher;

	// Encrypted strings.
	private static final String[] strings;

	static {
	    // Decodes each entry by XORing its characters with five values that cycle by position (k %
	    // 5), then interns the results for use as this class's names and messages.
	    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "" };
	    String[] decoded = new String[encoded.length];
	    for (int n = 0; n < encoded.length; n++) {
		char[] chars = encoded[n].toCharArray();
		for (int k = 0; k < chars.length; k++) {
		    int xor;
		    switch (k % 5) {
		    case 0: xor = 75; break;
		    case 1: xor = 88; break;
		    case 2: xor = 118; break;
		    case 3: xor = 85; break;
		    default: xor = 10; break;
		    }
		    chars[k] = (char) (chars[k] ^ xor);
		}
		decoded[n] = new String(chars).intern();
	    }
	    strings = decoded;
	}

}
