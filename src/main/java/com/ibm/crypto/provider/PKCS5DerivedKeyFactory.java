/*
 * Service class behind a secret-key factory for PKCS5DerivedKey. Generating a secret hands the
 * spec straight to the PKCS5DerivedKey constructor, which does the derivation. Getting a key spec
 * checks the key's format and the requested class, then reads a DER stream from the key's
 * encoding: the first octet string is skipped, followed by password, salt, iteration count, key
 * size and function name, the order getEncodedKey writes. Translating returns a PKCS5DerivedKey
 * unchanged and rebuilds any other key by running both steps in turn. Messages come from the
 * strings table filled by the static block.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

public final class PKCS5DerivedKeyFactory extends SecretKeyFactorySpi {

	public PKCS5DerivedKeyFactory() {
	}

	/**
	 * Only a PKCS5DerivedKeySpec is accepted; null or any other spec type throws
	 * InvalidKeySpecException.
	 */
	protected SecretKey engineGenerateSecret(KeySpec keyspec) throws InvalidKeySpecException {
		if (keyspec != null && (keyspec instanceof PKCS5DerivedKeySpec))
			return new PKCS5DerivedKey((PKCS5DerivedKeySpec) keyspec);
		else
			throw new InvalidKeySpecException(
					strings[0]);
	}

	/**
	 * A null key, a non-matching format, or a requested class not assignable to the one named by
	 * strings[4] all throw InvalidKeySpecException before any decoding.
	 */
	protected KeySpec engineGetKeySpec(SecretKey secretkey, Class class1) throws InvalidKeySpecException {
		try {
			if (secretkey == null || !(secretkey instanceof SecretKey)
					|| !secretkey.getFormat().equalsIgnoreCase(strings[1]))
				throw new InvalidKeySpecException(strings[2]);
			// A ClassNotFoundException from this lookup is caught at the end and reported as
			// InvalidKeySpecException with its message.
			Class class2 = Class.forName(strings[4]);
			if (class1 == null || !class2.isAssignableFrom(class1))
				throw new InvalidKeySpecException(
						strings[0]);
			byte[] keyIn = secretkey.getEncoded();
			DerInputStream keyIn_DIS = null;
			try {
				// The leading octet string is read only to move past it; each later read that
				// fails throws the same InvalidKeySpecException.
				keyIn_DIS = new DerInputStream(keyIn);
				keyIn_DIS.getOctetString();
			} catch (IOException ioe) {
				throw new InvalidKeySpecException(strings[3]);
			}
			byte[] pwd = null;
			try {
				pwd = keyIn_DIS.getOctetString();
			} catch (IOException ioe) {
				throw new InvalidKeySpecException(strings[3]);
			}
			// Each byte becomes a char holding its low 7 bits, the same masking PKCS5DerivedKey
			// applies when turning chars into bytes.
			char[] cpwd = new char[pwd.length];
			for (int i = 0; i < cpwd.length; i++)
				cpwd[i] = (char) (pwd[i] & 0x007F);
			byte[] salt = null;
			try {
				salt = keyIn_DIS.getOctetString();
			} catch (IOException ioe) {
				throw new InvalidKeySpecException(strings[3]);
			}
			int itCount = 0;
			try {
				itCount = keyIn_DIS.getInteger().intValue();
			} catch (IOException ioe) {
				throw new InvalidKeySpecException(strings[3]);
			}
			int keySize = 0;
			try {
				keySize = keyIn_DIS.getInteger().intValue();
			} catch (IOException ioe) {
				throw new InvalidKeySpecException(strings[3]);
			}
			String encrF = null;
			try {
				encrF = keyIn_DIS.getDerValue().getPrintableString();
			} catch (IOException ioe) {
				throw new InvalidKeySpecException(strings[3]);
			}
			PKCS5DerivedKeySpec PKCS5DerivedKeySpec = new PKCS5DerivedKeySpec(cpwd, salt, itCount, keySize, encrF);
			// Both password copies can be cleared here because the spec constructor clones the
			// char array.
			Arrays.fill(cpwd, ' ');
			Arrays.fill(pwd, (byte) 0);
			return PKCS5DerivedKeySpec;
		} catch (ClassNotFoundException classnotfoundexception) {
			throw new InvalidKeySpecException(
					strings[5] + classnotfoundexception.getMessage());
		}
	}

	protected SecretKey engineTranslateKey(SecretKey secretkey) throws InvalidKeyException {
		try {
			if (secretkey == null)
				throw new InvalidKeyException(strings[2]);
			// A key already of this type is returned as the same instance, not a copy.
			if (secretkey instanceof PKCS5DerivedKey)
				return secretkey;
			else
				return engineGenerateSecret((PKCS5DerivedKeySpec) engineGetKeySpec(secretkey,
						com.ibm.crypto.provider.PKCS5DerivedKeySpec.class));
		} catch (InvalidKeySpecException invalidkeyspecexception) {
			// Any spec error met while rebuilding is reported as InvalidKeyException with the
			// original message appended.
			throw new InvalidKeyException(strings[6] + invalidkeyspecexception.getMessage());
		}
	}

	private static final String strings[];

	// decodes the XOR-masked message strings
	static {
		// Runs seven passes, XOR-ing each character with a five-entry repeating mask and storing
		// the result in slots 0 to 6 in order.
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
				switch (j % 5) {
				case 0:
					mask = 2;
					break;
				case 1:
					mask = 116;
					break;
				case 2:
					mask = 3;
					break;
				case 3:
					mask = 80;
					break;
				default:
					mask = 118;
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
