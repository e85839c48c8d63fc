/*
 * Implements a password-based cipher that turns a password key, a salt and an iteration count into
 * a 16-byte RC2 key and an 8-byte IV, then passes every data, wrap and unwrap call to one RC2
 * instance. All three engineInit overloads end in the spec-based one. That method either takes the
 * salt and count from a PBEParameterSpec or, when encrypting or wrapping without parameters, draws
 * a fresh 8-byte salt. The salt and count stay in fields so engineGetParameters can report them
 * afterwards. Before any init the salt is null, so no parameters are returned.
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
import javax.crypto.spec.RC2ParameterSpec;

//
// Password-based cipher that derives a 128 bit RC2 key and an IV from the
// password, the salt and the iteration count, then delegates to RC2.
//
public final class PBEWithSHAAnd128BitRC2 extends CipherSpi
{
	/**
	 * RC2 engine created once in the constructor and re-keyed by each engineInit; every other
	 * engine call goes straight to it.
	 */
	protected RC2 cipher;
	/**
	 * Salt of the latest init; null until an init sets it.
	 */
	protected byte[] salt;
	/**
	 * Iteration count for derivation; stays 10 unless a PBEParameterSpec supplies another, and an
	 * init that generates a salt keeps whatever count was set before.
	 */
	protected int iterationCount = 10;
	/**
	 * Table of names and messages used by index throughout the class, so moving an entry changes
	 * every use of that index.
	 */
	static final private String[] strings;
	static
	{
	String[] tmpStrings=new String[15];
	int which=-1;
	String s="";
	 for (;;) {
	 char[] chars=s.toCharArray();
	 // Each character is XORed with one of five values chosen by its position modulo 5.
	 for(int i=0,len=chars.length;i<len;i++) chars[i]^=(i%5==0?19:
	 (i%5==1?46:(i%5==2?59:(i%5==3?72:114))));
		s=new String(chars).intern();
	 // Slots fill in order 0 through 14: the first pass (which is -1) takes the default branch and
	 // writes slot 0, each case n writes slot n+1, and case 13 sets which to -2 so the loop ends
	 // after slot 14.
	 switch (which) {
	  case 0: tmpStrings[1]=s; s="";which=1;break;
	  case 1: tmpStrings[2]=s; s="";which=2;break;
	  case 2: tmpStrings[3]=s; s="";which=3;break;
	  case 3: tmpStrings[4]=s; s="";which=4;break;
	  case 4: tmpStrings[5]=s; s="";which=5;break;
	  case 5: tmpStrings[6]=s; s="";which=6;break;
	  case 6: tmpStrings[7]=s; s="";which=7;break;
	  case 7: tmpStrings[8]=s; s="";which=8;break;
	  case 8: tmpStrings[9]=s; s="";which=9;break;
	  case 9: tmpStrings[10]=s; s="";which=10;break;
	  case 10: tmpStrings[11]=s; s="";which=11;break;
	  case 11: tmpStrings[12]=s; s="";which=12;break;
	  case 12: tmpStrings[13]=s; s="";which=13;break;
	  case 13: tmpStrings[14]=s; which=-2;break;
	  default: tmpStrings[0]=s; s="";which=0;break;
	 }
	 if(which==-2) break;
	 }
	strings=tmpStrings;
	}
	public PBEWithSHAAnd128BitRC2() throws NoSuchAlgorithmException,
			NoSuchPaddingException {
		super();
		// Construction fails outright when the provider's class check does, so no usable instance
		// exists without it.
		if(!IBMJCE.verifyClass(getClass())) throw new SecurityException(strings[5]);
		// The two arguments are the same table entries that engineSetMode and engineSetPadding
		// accept, so the only mode and padding allowed are the ones the RC2 engine was built with.
		cipher = new RC2(strings[7], strings[6]);
	}

	/**
	 * Accepts null or that one mode name, ignoring case; anything else is rejected, and nothing is
	 * stored in either case.
	 */
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (mode != null && !mode.equalsIgnoreCase(strings[7]))
			throw new NoSuchAlgorithmException(strings[8]
					+ mode);
	}

	protected void engineSetPadding(String padding)
			throws NoSuchPaddingException {
		// Same rule as the mode: null or the single padding name the RC2 engine uses, ignoring
		// case.
		if (padding != null && !padding.equalsIgnoreCase(strings[6]))
			throw new NoSuchPaddingException(strings[13]
					+ padding);
	}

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
		AlgorithmParameters ap = null;
		// Parameters can only be built after an init has set a salt.
		if(salt==null) return null;
		PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount);
		try {
			// Failures here are rethrown unchecked because this method declares no checked
			// exceptions.
			ap = AlgorithmParameters.getInstance(strings[0], strings[11]);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(strings[9]);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(strings[9]);
		}
		try {
			ap.init(pbeSpec);
		} catch (InvalidParameterSpecException e) {
			throw new RuntimeException(strings[10]);
		}
		return ap;
	}
	/**
	 * Without parameters the salt must be generated, which is only meaningful for encryption and
	 * wrapping, so the other two modes fail before anything changes.
	 */
	protected void engineInit(int opmode, Key key, SecureRandom random)
				throws InvalidKeyException {
			// Decrypting and unwrapping need the salt, which only the spec or
			// parameters objects can supply.
			if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
				throw new InvalidKeyException(strings[4]);
			}
			try {
				engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
			} catch (InvalidAlgorithmParameterException noSpec) {
				// This overload cannot declare InvalidAlgorithmParameterException, so one raised
				// further down is rethrown unchecked with its message.
				throw new RuntimeException(noSpec.getMessage());
			}
		}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
					throws InvalidKeyException, InvalidAlgorithmParameterException {
				if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
					if (params == null) {
						// The salt cannot be generated when decrypting or unwrapping
						throw new InvalidAlgorithmParameterException(strings[4]);
					}
				}
				try {
	
					// Determine if you should use the salt an iteration count from the
					// given spec or create them.
					if (key == null || !key.getAlgorithm().toUpperCase().startsWith(strings[0])) {
						throw new InvalidKeyException(strings[1]);
					} else if (params == null) {
						// Create salt ourselves as NULL specified
						salt = new byte[8];
						// Eight bytes from the caller's SecureRandom become the new salt, which
						// engineGetParameters then reports so the other side can decrypt.
						random.nextBytes(salt);
					} else if (params instanceof PBEParameterSpec) {
						// The spec's salt and count are used as given, with no length or range
						// check here.
						salt = ((PBEParameterSpec) params).getSalt();
						iterationCount = ((PBEParameterSpec) params).getIterationCount();
					} else {
						throw new InvalidAlgorithmParameterException(strings[3]);
					}
					// Derive the key and the IV from the password, the salt and the
					// iteration count.
	
					// The password characters are the 7 bit values of the encoded key
					byte[] keyString = key.getEncoded();
					char[] password = new char[keyString.length];
					for (int i = 0; i < password.length; i++) {
						// Only the low 7 bits of each byte are kept, e.g. 0xC1 becomes 0x41.
						password[i] = (char) (keyString[i] & 0x7f);
					}
					// Zero out bytes in buffer as a security measure
					Arrays.fill(keyString, (byte) 0);
					// ID byte 1 with length 16 gives the 128-bit key; the same inputs with ID byte
					// 2 and length 8 give an IV the size of an RC2 block.
					byte[] keyBytes = PBEKeyGenerator.deriveKey((byte) 1, strings[2], password, salt, iterationCount,
							16);
					RC2SecretKey rc2Key = new RC2SecretKey(keyBytes);
					byte[] iv = PBEKeyGenerator.deriveKey((byte) 2, strings[2], password, salt, iterationCount,
							8);
					// The password copy is blanked only after both derivations, since both need
					// it.
					Arrays.fill(password, ' ');
					// Pass the derived IV to the new RC2 object
					RC2ParameterSpec rc2Spec = new RC2ParameterSpec(128, iv);
					cipher.engineInit(opmode, rc2Key, rc2Spec, random);
				} catch (NoSuchAlgorithmException noAlgo) {
					// A missing digest during derivation is reported as a key problem.
					throw new InvalidKeyException(noAlgo.toString());
				}
			}

	/**
	 * Pulls a PBEParameterSpec out of the parameters object; null parameters pass a null spec on,
	 * so encryption generates a salt and decryption is refused.
	 */
	protected void engineInit(int opmode, Key key,
			AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		PBEParameterSpec spec = null;
		if (params != null) {
			try {
				spec = (PBEParameterSpec) params
						.getParameterSpec(PBEParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(strings[12]);
			}
		}
		engineInit(opmode, key, spec, random);
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		return cipher.engineUpdate(input, inputOffset, inputLen);
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException {
		return cipher.engineUpdate(input, inputOffset, inputLen, output,
				outputOffset);
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		return cipher.engineDoFinal(input, inputOffset, inputLen);
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException {
		return cipher.engineDoFinal(input, inputOffset, inputLen,
				output, outputOffset);
	}

	/**
	 * Always 128, whatever key is given, matching the 16 derived bytes.
	 */
	protected int engineGetKeySize(Key arg0) throws InvalidKeyException {
		return 128;
	}

	protected byte[] engineWrap(Key minkey) throws IllegalBlockSizeException,
			InvalidKeyException {
		byte[] bufferToReturn = null;
		try {
			// Wrapping is one doFinal over the key's encoding, so an init in wrap mode must come
			// first; a null or empty encoding is refused.
			byte[] encodedKeyBuffer = minkey.getEncoded();
			if (encodedKeyBuffer == null || encodedKeyBuffer.length == 0)
				throw new InvalidKeyException(strings[14]);
			bufferToReturn = engineDoFinal(encodedKeyBuffer, 0,
					encodedKeyBuffer.length);
		} catch (BadPaddingException e) {
		}
		return bufferToReturn;
	}

	protected Key engineUnwrap(byte[] wrappedKey, String wkAlg,
			int wrappedKeyType) throws InvalidKeyException,
			NoSuchAlgorithmException {
		String algType = wkAlg;
		Key keyToReturn = null;

		byte[] rawDecryptedKey;
		try {
			// Decryption failures become InvalidKeyException without the original cause.
			rawDecryptedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (BadPaddingException bpe) {
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException bkse) {
			throw new InvalidKeyException();
		}

		// The decrypted bytes are rebuilt as a key of the requested kind and algorithm; any other
		// type value leaves the result null.
		switch (wrappedKeyType) {
		case Cipher.PUBLIC_KEY:
			keyToReturn = ConstructKeys.generatePublicKey(rawDecryptedKey, algType);
			break;
		case Cipher.PRIVATE_KEY:
			keyToReturn = ConstructKeys.generatePrivateKey(rawDecryptedKey, algType);
			break;
		case Cipher.SECRET_KEY:
			keyToReturn = ConstructKeys.generateSecretKey(rawDecryptedKey, algType);
			break;
		}
		return keyToReturn;
	}
}
