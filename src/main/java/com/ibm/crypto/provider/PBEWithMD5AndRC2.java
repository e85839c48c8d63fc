/*
 * Implements a password-based cipher service that turns a password key and an eight-byte salt into
 * an RC2 key and IV, then hands all encryption and decryption to a wrapped RC2 instance. Every
 * engineInit overload ends in the AlgorithmParameterSpec variant, where the key derivation
 * happens. After that, update, doFinal, wrap and unwrap delegate to the RC2 object. The salt and
 * iteration count set during init are the state that engineGetParameters later reads.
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

public final class PBEWithMD5AndRC2 extends CipherSpi {

	/**
	 * Created once in the constructor and re-keyed on each init; every data operation delegates to
	 * it, so an init must come before any data call.
	 */
	protected RC2		rc2Cipher;

	/**
	 * Null until the first successful init, which is why engineGetParameters can return null.
	 */
	protected byte[]	salt;

	/**
	 * Replaced only when an init supplies a PBEParameterSpec; an init that generates a random salt
	 * keeps whatever count is already here, starting at 10.
	 */
	protected int		iterationCount	= 10;

	/**
	 * Filled by the static initializer before any instance exists; exception messages and
	 * algorithm names are read from it by index.
	 */
	private static final String[] strings;
	    
	public PBEWithMD5AndRC2() throws NoSuchAlgorithmException, NoSuchPaddingException {
	      // Construction fails with a SecurityException when the class check rejects this class,
	      // so no instance exists without passing it.
	      if (!IBMJCE.verifyClass(getClass()))
	      {
	        throw new SecurityException(strings[15]);
	      }
	    
		rc2Cipher	= new RC2(strings[3], strings[1]);
	}

	protected void engineSetMode(String mode)
			throws NoSuchAlgorithmException {
		// Only the mode the inner cipher was built with is accepted, compared case-insensitively;
		// null is ignored.
		if (mode != null && !mode.equalsIgnoreCase(strings[3])) {
			throw new NoSuchAlgorithmException(strings[4]
					+ mode);
		}
	}

	protected void engineSetPadding(String padding)
			throws NoSuchPaddingException {
		// Likewise only the padding passed to the RC2 constructor is accepted; a null name is
		// ignored.
		if (padding != null
				&& !padding.equalsIgnoreCase(strings[1])) {
			throw new NoSuchPaddingException(strings[2]
					+ padding);
		}
	}

	protected int engineGetBlockSize() {
		return rc2Cipher.engineGetBlockSize();
	}

	protected int engineGetOutputSize(int inputLen) {
		return rc2Cipher.engineGetOutputSize(inputLen);
	}

	protected byte[] engineGetIV() {
		return rc2Cipher.engineGetIV();
	}

	protected AlgorithmParameters engineGetParameters() {
		AlgorithmParameters algorithmParameters = null;
		// Before any init there is no salt, so there are no parameters to report and the caller
		// gets null.
		if (salt == null) return null;
		PBEParameterSpec pbeSpec = new PBEParameterSpec(salt,
				iterationCount);

		try {
			// Lookup or init failures here become unchecked exceptions because this method's
			// signature allows no checked ones.
			algorithmParameters = AlgorithmParameters.getInstance(
					strings[6], strings[10]);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(strings[14]);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(strings[14]);
		}

		try {
			algorithmParameters.init(pbeSpec);
		} catch (InvalidParameterSpecException e) {
			throw new RuntimeException(strings[13]);
		}

		return algorithmParameters;
	}

	protected void engineInit(int opmode, Key key,
			SecureRandom random) throws InvalidKeyException {
		// Decryption needs the salt and count used for encryption, and this overload has none to
		// give, so decrypt and unwrap are refused here.
		if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
			throw new InvalidKeyException(strings[0]);
		}

		try {
			// Null parameters make the full overload generate a fresh salt, so a parameter error
			// is not expected and is rethrown unchecked.
			engineInit(opmode, key, (AlgorithmParameterSpec) null,
					random);
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	protected void engineInit(int opmode, Key key,
			AlgorithmParameterSpec params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		// With null parameters in decrypt or unwrap mode a random salt would be generated, which
		// would not match the one used to encrypt.
		if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
			if (params == null)
				throw new InvalidAlgorithmParameterException(
						strings[0]);
		try {
			// The key's algorithm name is upper-cased before the prefix test, so its case does not
			// matter; a null key fails the same way.
			if ((key == null)
					|| (!key.getAlgorithm().toUpperCase().startsWith(
							strings[6]))) {
				throw new InvalidKeyException(strings[8]);
			}

			if (params == null) {
				// Without parameters, eight random bytes from the supplied source become the salt,
				// so random must not be null on this path.
				salt = new byte[8];
				random.nextBytes(salt);
			} else {
				if (!(params instanceof PBEParameterSpec)) {
					throw new InvalidAlgorithmParameterException(strings[11]);
				}
				salt = ((PBEParameterSpec) params).getSalt();
				// Exactly eight salt bytes are required; any other length is rejected before key
				// material is copied.
				if (salt.length != 8) {
					throw new InvalidAlgorithmParameterException(
							strings[7]);
				}
				iterationCount = ((PBEParameterSpec) params)
						.getIterationCount();
			}

			byte[] keyBytes = key.getEncoded();
			// For example, a five-byte encoded password and the eight-byte salt give a 13-byte
			// buffer with the password at 0..4 and the salt at 5..12.
			byte[] keyAndSalt = new byte[keyBytes.length + salt.length];
			System.arraycopy(keyBytes, 0, keyAndSalt, 0,
					keyBytes.length);
			// The password copy is wiped right after it is copied, and the joined buffer is wiped
			// after hashing below.
			Arrays.fill(keyBytes, (byte) 0);
			System.arraycopy(salt, 0, keyAndSalt, keyBytes.length,
					salt.length);

			MessageDigest digest = MessageDigest.getInstance(
					strings[9], strings[10]);

			// Hash key || salt repeatedly; bytes 0..7 of the result key RC2 and bytes 8..15 form the IV.
			keyBytes = keyAndSalt;
			// Each round hashes the previous round's output, so with a count of 2 the result is
			// the digest of the digest of password followed by salt.
			for (int i = 0; i < iterationCount; i++) {
				digest.update(keyBytes);
				keyBytes = digest.digest();
			}

			Arrays.fill(keyAndSalt, (byte) 0);

			// The digest output must be at least 16 bytes long, since the IV slice reads bytes 8
			// through 15.
			RC2SecretKey rc2Key = new RC2SecretKey(Arrays.copyOf(keyBytes, 8));
			IvParameterSpec ivSpec = new IvParameterSpec(
					keyBytes, 8, 8);

			// The same opmode goes straight to RC2, so the derived key and IV serve both
			// directions.
			rc2Cipher.engineInit(opmode, rc2Key,
					ivSpec, random);
			return;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e
					.getMessage());
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(e
					.getMessage());
		}
	}

	protected void engineInit(int opmode, Key key,
			AlgorithmParameters params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		PBEParameterSpec pbeSpec = null;
		// A null AlgorithmParameters becomes a null spec, which the full overload treats as a
		// request for a new random salt.
		if (params != null) {
			try {
				pbeSpec = params
						.getParameterSpec(PBEParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(strings[12]);
			}
		}

		engineInit(opmode, key, pbeSpec, random);
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset,
			int inputLen) {
		return rc2Cipher.engineUpdate(input, inputOffset, inputLen);
	}

	protected int engineUpdate(byte[] input, int inputOffset,
			int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException {
		return rc2Cipher.engineUpdate(input, inputOffset, inputLen,
				output, outputOffset);
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset,
			int inputLen) throws IllegalBlockSizeException, BadPaddingException {
		return rc2Cipher.engineDoFinal(input, inputOffset, inputLen);
	}

	protected int engineDoFinal(byte[] input, int inputOffset,
			int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException,
			BadPaddingException {
		return rc2Cipher.engineDoFinal(input, inputOffset, inputLen,
				output, outputOffset);
	}

	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		return 128;
	}

	protected byte[] engineWrap(Key keyToWrap)
			throws IllegalBlockSizeException, InvalidKeyException {
		byte[] key = null;
		try {
			byte[] encoded = keyToWrap.getEncoded();

			// A key with no encoding cannot be wrapped, so null or empty bytes are rejected before
			// encryption.
			if ((encoded == null) || (encoded.length == 0)) {
				throw new InvalidKeyException(
						strings[5]);
			}

			key = engineDoFinal(encoded, 0, encoded.length);
		} catch (BadPaddingException e) {
		}
		return key;
	}

	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
			int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
		Key key = null;
		byte[] encoded;
		try {
			// Padding or block-size errors during decryption are reported as an invalid wrapped
			// key.
			encoded = engineDoFinal(wrappedKey, 0,
					wrappedKey.length);
		} catch (BadPaddingException e) {
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException e) {
			throw new InvalidKeyException();
		}

		// The decrypted bytes are rebuilt according to the key kind; a wrappedKeyType other than
		// these three leaves the result null.
		switch (wrappedKeyType) {
		case Cipher.SECRET_KEY:
			key = ConstructKeys.generateSecretKey(encoded,
					wrappedKeyAlgorithm);
			break;
		case Cipher.PRIVATE_KEY:
			key = ConstructKeys.generatePrivateKey(encoded,
					wrappedKeyAlgorithm);
			break;
		case Cipher.PUBLIC_KEY:
			key = ConstructKeys.generatePublicKey(encoded,
					wrappedKeyAlgorithm);
		}

		return key;
	}

	// Decodes the XOR-masked message table.
	static {
		String[] table = new String[16];
		String[] target = table;
		int index = 0;
		String encoded = "";
		// State -1 is the start. Each pass XOR-decodes the current encoded string, stores it at
		// index, then sets the next index and state, so slots 0 through 15 are filled in order.
		int state = -1;
		while (true) {
			int current = state;
			char[] chars = encoded.toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				// The mask depends only on the character position modulo 5, cycling through five
				// fixed values.
				switch (k % 5) {
				case 0:
					mask = 13;
					break;
				case 1:
					mask = 106;
					break;
				case 2:
					mask = 88;
					break;
				case 3:
					mask = 96;
					break;
				default:
					mask = 101;
					break;
				}
				chars[k] = (char) (chars[k] ^ mask);
			}
			String decoded = new String(chars).intern();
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
			// State 14 stores the last slot, index 15, and only then publishes the finished table
			// to the static field before leaving the loop.
			case 14:
				target[index] = decoded;
				strings = table;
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
	}
}
