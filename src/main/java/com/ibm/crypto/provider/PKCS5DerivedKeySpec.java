/*
 * Checks and holds the inputs for PKCS5DerivedKey: password, salt, iteration count, key size and
 * function name. The constructor rejects bad values with IllegalArgumentException and applies
 * stricter salt and key-size rules to three function names than to all others. It stores the key
 * size in bytes, not bits. Getters return copies of the password, salt and function name, and
 * finalize blanks the password.
 */
package com.ibm.crypto.provider;

import java.security.spec.KeySpec;
import java.util.Arrays;

public class PKCS5DerivedKeySpec implements KeySpec {

	private char[] password;
	private byte[] salt;
	private int iterationCount;
	private int keyLength;
	private String encryptionFunction;

	/**
	 * Checks run in order: password, function name, salt, iteration count, then key size, so the
	 * first bad argument decides the message.
	 */
	public PKCS5DerivedKeySpec(char[] aPwd, byte[] aSalt, int iCount, int keySize, String aEncrFunction) {
		if (aPwd == null || aPwd.length == 0)
			throw new IllegalArgumentException(
					strings[1]);
		// Cloned so the caller may clear its own array without affecting this spec.
		password = aPwd.clone();
		if (aEncrFunction == null || aEncrFunction.length() == 0)
			throw new IllegalArgumentException(strings[2]);
		encryptionFunction = new String(aEncrFunction);
		// set salt
		if (aSalt == null)
			throw new IllegalArgumentException(strings[6]);
		// specification of PBKDF1
		if (encryptionFunction.equals(strings[9]) || encryptionFunction.equals(strings[3])
				|| encryptionFunction.equals(strings[5])) {
			// For the three names salt must be exactly 8 bytes, so 16 fails; for any other
			// function 8 or more passes and 7 fails.
			if (aSalt.length != 8)
				throw new IllegalArgumentException(strings[7]);
		} else // other implementations (PBKDF2)
		if (aSalt.length < 8)
			throw new IllegalArgumentException(strings[4]);
		salt = aSalt;
		// set itCount
		if (iCount < 1)
			throw new IllegalArgumentException(
					strings[8]);
		// The key size is in bits: above 128 is rejected for two of the names and above 160 for
		// the third, and it is stored divided by 8, so 128 becomes 16 bytes and 100 becomes 12.
		iterationCount = iCount;
		// set keySize (length)
		if (keySize > 128
				&& (encryptionFunction.equals(strings[9]) || encryptionFunction.equals(strings[3])))
			throw new IllegalArgumentException(
					strings[10] + keySize + strings[0] + encryptionFunction
							+ "");
		else if (keySize > 160 && encryptionFunction.equals(strings[5]))
			throw new IllegalArgumentException(
					strings[10] + keySize + strings[0] + encryptionFunction
							+ "");
		else
			keyLength = (keySize / 8);
	}

	/**
	 * Returns a fresh copy each call, so callers such as PKCS5DerivedKey can blank it after use.
	 */
	public final synchronized char[] getPassword() {
		return password.clone();
	}

	public final byte[] getSalt() {
		return salt.clone();
	}

	public final int getIterationCount() {
		return iterationCount;
	}

	public final int getKeyLength() {
		return keyLength;
	}

	/**
	 * Always returns null; the function name comes from getEncryptionFunction.
	 */
	public final String getAlgorithm() {
		return null;
	}

	public final String getEncryptionFunction() {
		return new String(encryptionFunction);
	}

	/**
	 * Overwrites the password with spaces; the salt is not cleared.
	 */
	protected void finalize() { // ensure in memory sensitive data is zeroized
		if (password != null) {
			Arrays.fill(password, ' ');
			password = null;
		}
	}

	private static final String strings[];

	// decodes the XOR-masked message strings
	static {
		// Fills eleven slots in order, one per pass, each character XOR-ed with a mask that
		// repeats every five positions.
		String as[] = new String[11];
		String as1[] = as;
		int i = 0;
		String s = "";
		int next = -1;
		while (true) {
			int state = next;
			char ac[] = s.toCharArray();
			for (int j = 0; j < ac.length; j++) {
				int mask;
				switch (j % 5) {
				case 0:
					mask = 117;
					break;
				case 1:
					mask = 91;
					break;
				case 2:
					mask = 83;
					break;
				case 3:
					mask = 6;
					break;
				default:
					mask = 68;
					break;
				}
				ac[j] = (char) (ac[j] ^ mask);
			}
			String decoded = new String(ac).intern();
			switch (state) {
			case 0:
				as1[i] = decoded;
				as1 = as;
				i = 2;
				s = "";
				next = 1;
				continue;

			case 1:
				as1[i] = decoded;
				as1 = as;
				i = 3;
				s = "";
				next = 2;
				continue;

			case 2:
				as1[i] = decoded;
				as1 = as;
				i = 4;
				s = "";
				next = 3;
				continue;

			case 3:
				as1[i] = decoded;
				as1 = as;
				i = 5;
				s = "";
				next = 4;
				continue;

			case 4:
				as1[i] = decoded;
				as1 = as;
				i = 6;
				s = "";
				next = 5;
				continue;

			case 5:
				as1[i] = decoded;
				as1 = as;
				i = 7;
				s = "";
				next = 6;
				continue;

			case 6:
				as1[i] = decoded;
				as1 = as;
				i = 8;
				s = "";
				next = 7;
				continue;

			case 7:
				as1[i] = decoded;
				as1 = as;
				i = 9;
				s = "";
				next = 8;
				continue;

			case 8:
				as1[i] = decoded;
				as1 = as;
				i = 10;
				s = "";
				next = 9;
				continue;

			case 9:
				as1[i] = decoded;
				strings = as;
				break;

			default:
				as1[i] = decoded;
				as1 = as;
				i = 1;
				s = "";
				next = 0;
				continue;
			}
			break;
		}
	}
}
