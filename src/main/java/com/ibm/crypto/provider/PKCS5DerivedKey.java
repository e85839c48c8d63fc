/*
 * Derives a secret key from a password, salt, iteration count and key length carried in a
 * PKCS5DerivedKeySpec, and holds the result as a SecretKey. The constructor picks one of two
 * derivations by the function name: a repeated message digest (PBKDF1) for three names, or a
 * MAC-based block construction (PBKDF2) for any other. It keeps the inputs so getEncodedKey can
 * DER-encode them together with the key, while getEncoded returns only the raw key bytes. The
 * static block fills the strings table before any instance is built, and both IBM_PROVIDER and the
 * error messages read from it.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class PKCS5DerivedKey implements SecretKey {

	static final long serialVersionUID = 463050993315590179L;
	/**
	 * Provider name tried first when deriveKeyPbkdf1 looks up a digest; strings is already filled
	 * because static initialization runs before any instance field initializer.
	 */
	private String IBM_PROVIDER = strings[5];
	private String algorithm; // encryption function for which this key is valid
	private byte[] key;
	private byte[] pwd;
	private byte[] salt;
	private int iCount;
	private int keyLen;
	private String encrFunction;
	private Mac prf;

	/**
	 * Copies every spec field; a derivation that yields null becomes an InvalidKeySpecException,
	 * so a constructed key always holds key bytes.
	 */
	public PKCS5DerivedKey(PKCS5DerivedKeySpec aKeySpec) throws InvalidKeySpecException {
		char[] tmp = aKeySpec.getPassword();
		pwd = new byte[tmp.length];
		// Each char keeps only its low 7 bits, so 'A' (0x41) stays 0x41 while 0xE9 becomes 0x69.
		for (int i = 0; i < tmp.length; i++)
			pwd[i] = (byte) (0x007F & tmp[i]);
		// Blanks the char array returned by getPassword, which is the spec's clone, so the spec's
		// own password is left as it is.
		Arrays.fill(tmp, ' ');
		salt = aKeySpec.getSalt();
		iCount = aKeySpec.getIterationCount();
		keyLen = aKeySpec.getKeyLength();
		encrFunction = aKeySpec.getEncryptionFunction();
		algorithm = aKeySpec.getEncryptionFunction();
		// Only the three names compared here use the digest path; any other name is passed to
		// Mac.getInstance by deriveKeyPbkdf2.
		if (encrFunction.equals(strings[4]) || encrFunction.equals(strings[1])
				|| encrFunction.equals(strings[2]))
			key = deriveKeyPbkdf1(); // run PBKDF1
		else
			key = deriveKeyPbkdf2(); // run PBKDF2
		if (key == null)
			throw new InvalidKeySpecException(
					strings[3]);
	}

	/**
	 * Hashes pwd followed by salt once, then re-hashes the previous digest iCount-1 times, and
	 * keeps the first keyLen bytes. Returns null when no digest of that name can be obtained or
	 * keyLen is longer than the digest.
	 */
	private byte[] deriveKeyPbkdf1() {
		byte[] b = new byte[pwd.length + salt.length];
		System.arraycopy(pwd, 0, b, 0, pwd.length);
		System.arraycopy(salt, 0, b, pwd.length, salt.length);
		MessageDigest mD;
		try {
			// Falls back to any installed provider when the named one fails; only when both
			// lookups fail is null returned.
			mD = MessageDigest.getInstance(encrFunction, IBM_PROVIDER);
		} catch (Exception e) {
			try {
				mD = MessageDigest.getInstance(encrFunction);
			} catch (Exception l) {
				return null;
			}
		}
		mD.update(b); // dig1
		byte[] result = mD.digest();
		// With iCount 1 the loop body never runs and the single first digest is the result; with
		// iCount 3 the data is digested three times in all.
		for (int i = 1; i < iCount; i++) { // dig2,...,digc
			mD.update(result);
			result = mD.digest();
		}
		Arrays.fill(b, (byte) 0);
		// For example keyLen 20 against a 16-byte digest returns null, which the constructor turns
		// into an exception.
		if (keyLen > result.length)
			return null; // longer than the digest
		b = new byte[keyLen]; // now copy the first keyLen bytes
		System.arraycopy(result, 0, b, 0, keyLen);
		return b;
	}

	/**
	 * Builds keyLen bytes from consecutive hLen-byte blocks; each block XORs the chain
	 * U1..UiCount, where U1 is the MAC of salt plus the block number and each later U is the MAC
	 * of the previous one.
	 */
	private byte[] deriveKeyPbkdf2() throws InvalidKeySpecException {
		try {
			prf = Mac.getInstance(encrFunction);
		} catch (NoSuchAlgorithmException e) {
			InvalidKeySpecException exception = new InvalidKeySpecException();
			exception.initCause(e);
			throw exception;
		}
		byte[] okm = new byte[keyLen];
		int T = keyLen;
		try {
			int hLen = prf.getMacLength();
			// Ceiling division: keyLen 40 with hLen 32 gives (40+31)/32 = 2 blocks, and r = 40 -
			// 32 = 8 bytes are taken from the last block.
			int intBlocks = (T + hLen - 1) / hLen; // integer number of blocks
			int r = T - (intBlocks - 1) * hLen; // length of last block
			byte[] uVal = new byte[hLen];
			byte[] ti = new byte[hLen];
			// The password bytes are the MAC key; init runs once because doFinal resets the Mac to
			// its initialized state with the same key.
			SecretKeySpec keyspec = new SecretKeySpec(pwd, prf.getAlgorithm());
			prf.init(keyspec);
			byte blockIndex[] = new byte[4];
			for (int bl = 1; bl <= intBlocks; bl++) { // l = intBlocks, generate
														// each block of ti
														// (iterate through them)
				prf.update(salt);
				// Writes the block number as a four-byte big-endian integer, so block 1 is 00 00
				// 00 01.
				blockIndex[3] = (byte) bl;
				blockIndex[2] = (byte) (bl >> 8 & 0xff);
				blockIndex[1] = (byte) (bl >> 16 & 0xff);
				blockIndex[0] = (byte) (bl >> 24 & 0xff);
				prf.update(blockIndex);
				// U1 is written into uVal and copied into ti, so the XOR loop below starts from
				// U1.
				prf.doFinal(uVal, 0); // save u1 as ti
				System.arraycopy(uVal, 0, ti, 0, uVal.length);
				for (int i = 2; i <= iCount; i++) { // 2<=i<=iCount : iCount
													// iterations
					prf.update(uVal); // generate i'th u- (ui)
					prf.doFinal(uVal, 0);
					for (int j = 0; j < uVal.length; j++)
						ti[j] = (byte) (ti[j] ^ uVal[j]);
				}
				// so, T1=t1, Tn=tn <- (n<l)
				if (bl == intBlocks) // Tl <- (last block gen'd)
					System.arraycopy(ti, 0, okm, (bl - 1) * hLen, r);
				else
					System.arraycopy(ti, 0, okm, (bl - 1) * hLen, hLen);
			}
			return okm;
		} catch (GeneralSecurityException e) {
			// Failures after the Mac was found are not key-spec errors and are rethrown unchecked.
			throw new RuntimeException(strings[0], e);
		}

	}

	/**
	 * Zeroes the derived key and the password bytes; salt and the other fields are not cleared.
	 */
	protected void finalize() { // ensure in memory sensitive data is zeroized
		if (key != null) {
			Arrays.fill(key, (byte) 0);
			key = null;
		}
		if (pwd != null) {
			Arrays.fill(pwd, (byte) 0);
			pwd = null;
		}
	}

	/**
	 * Writes the key, password and salt as octet strings, then iCount and keyLen as integers and
	 * the function name as a printable string, in that order; an IOException yields null.
	 */
	public synchronized byte[] getEncodedKey() {
		DerOutputStream tmp = new DerOutputStream(); // encode with DER
		try {
			tmp.putOctetString(key);
			tmp.putOctetString(pwd);
			tmp.putOctetString(salt);
			tmp.putInteger(BigInteger.valueOf(iCount));
			tmp.putInteger(BigInteger.valueOf(keyLen));
			tmp.putPrintableString(encrFunction);
		} catch (IOException e) {
			return null;
		}
		return tmp.toByteArray();
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public String getEncryptionFunction() {
		return new String(encrFunction);
	}

	/**
	 * Returns a copy so callers cannot change the stored key.
	 */
	public synchronized byte[] getEncoded() {
		return key.clone();
	}

	public String getFormat() {
		return strings[6];
	}

	/**
	 * Adds each byte times its index, starting from index 1, for key and salt, then XORs in
	 * iCount, keyLen and the hash of the lowercased function name.
	 */
	public int hashCode() {
		int retval = 0;
		for (int i = 1; i < key.length; i++)
			retval += key[i] * i;
		for (int i = 1; i < salt.length; i++)
			retval += salt[i] * i;
		return (retval ^ iCount ^ keyLen ^ getEncryptionFunction().toLowerCase().hashCode());
	}

	public boolean equals(Object obj) {
		if (obj == this)
			return true;

		if ((obj instanceof SecretKey)) {
			// Equality depends only on the raw key bytes of both keys; the other key's copy is
			// zeroed once compared.
			byte[] objEncodedKey = ((SecretKey) obj).getEncoded();
			boolean answer = Arrays.equals(getEncoded(), objEncodedKey);
			if (objEncodedKey != null)
				Arrays.fill(objEncodedKey, (byte) 0);
			return answer;
		} else {
			return false;
		}
	}

	private static final String strings[];

	// decodes the XOR-masked message strings
	static {
		// Fills the seven slots in order: state -1 writes slot 0, and each following state writes
		// the next slot until the last one assigns the array to strings.
		String as[] = new String[7];
		String as1[] = as;
		int i = 0;
		String s = "";
		int next = -1;
		while (true) {
			int state = next;
			char ac[] = s.toCharArray();
			for (int j = 0; j < ac.length; j++) {
				int mask;
				// The mask repeats every five characters, chosen by position j % 5.
				switch (j % 5) {
				case 0:
					mask = 119;
					break;
				case 1:
					mask = 89;
					break;
				case 2:
					mask = 8;
					break;
				case 3:
					mask = 79;
					break;
				default:
					mask = 95;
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
