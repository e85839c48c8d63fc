/*
 * Implements a password-based cipher provider that turns a password key plus an 8-byte salt into a
 * Triple DES key and IV, then hands all encryption work to an inner DESedeCipher. The engineInit
 * overloads all end in the AlgorithmParameterSpec version, which checks the key and parameters,
 * chooses or reads the salt, runs the hashing passes and initialises the inner cipher. Block size,
 * IV, update, final, wrap and unwrap all go to that inner cipher, so init must come before them.
 * The salt and iteration count stay on the instance between inits, and engineGetParameters reads
 * them back.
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

final public class PBEWithMD2AndTripleDESCipher extends CipherSpi
{
	/**
	 * Starts at 10 and is replaced only by a PBEParameterSpec. An init with no parameters keeps
	 * whatever count the previous init left here.
	 */
	protected int iterationCount = 10;
	/**
	 * Stays null until an init runs, which is how engineGetParameters knows there is nothing to
	 * report yet.
	 */
	protected byte[] salt;
	protected DESedeCipher cipher;
	
	/**
	 * Fails with SecurityException when the provider's class check rejects this class. After that
	 * it fixes the inner cipher's mode and padding to the same table entries that engineSetMode
	 * and engineSetPadding accept.
	 */
	public PBEWithMD2AndTripleDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		if(!IBMJCE.verifyClass(getClass()))
			throw new SecurityException(decodedStrings[13]);
		cipher = new DESedeCipher();
		cipher.engineSetMode(decodedStrings[0]);
		cipher.engineSetPadding(decodedStrings[10]);
	}

	/**
	 * Changes nothing. It only accepts null or the one mode the constructor already set, so
	 * callers cannot pick a different mode.
	 */
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException
	{
		if(mode != null && !mode.equalsIgnoreCase(decodedStrings[0]))
			throw new NoSuchAlgorithmException(decodedStrings[1] + mode);
	}

	protected void engineSetPadding(String padding) throws NoSuchPaddingException
	{
		if(padding != null && !padding.equalsIgnoreCase(decodedStrings[10]))
			throw new NoSuchPaddingException(decodedStrings[9] + padding);
	}

	/**
	 * Block size, output size and IV all come from the inner cipher, so engineGetIV only returns
	 * something meaningful after init.
	 */
	protected int engineGetBlockSize()
	{
		return cipher.engineGetBlockSize();
	}

	protected int engineGetOutputSize(int inputLen)
	{
		return cipher.engineGetOutputSize(inputLen);
	}

	protected byte[] engineGetIV()
	{
		return cipher.engineGetIV();
	}

	/**
	 * Builds a fresh parameters object from the current salt and count so a decrypting side can
	 * recreate the same key. Lookup or init failures come back as unchecked RuntimeExceptions.
	 */
	protected AlgorithmParameters engineGetParameters()
	{
		AlgorithmParameters ap = null;
		if(salt == null)
			return null;
		PBEParameterSpec aspec = new PBEParameterSpec(salt, iterationCount);
		try
		{
			ap = AlgorithmParameters.getInstance(decodedStrings[4], decodedStrings[6]);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(decodedStrings[15]);
		}
		catch (NoSuchProviderException e)
		{
			throw new RuntimeException(decodedStrings[15]);
		}
		try
		{
			ap.init(aspec);
		}
		catch (InvalidParameterSpecException e)
		{
			throw new RuntimeException(decodedStrings[14]);
		}
		return ap;
	}

	/**
	 * Decrypt and unwrap need a known salt, and none can be given here, so they are refused.
	 * Encrypt and wrap go on with a null spec, which draws a random salt.
	 */
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
	{
		if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
			throw new InvalidKeyException(decodedStrings[5]);
		try
		{
			engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
		}
		catch (InvalidAlgorithmParameterException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// Without parameters a decrypting cipher would make a new random salt and derive a key
		// that cannot match.
		if((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && params == null)
			throw new InvalidAlgorithmParameterException(decodedStrings[5]);
		try
		{
			// The key's algorithm name, upper-cased, must start with the same table entry used as
			// the algorithm name in engineGetParameters. A null key is refused the same way.
			if(key == null || !key.getAlgorithm().toUpperCase().startsWith(decodedStrings[4]))
				throw new InvalidKeyException(decodedStrings[7]);
			byte origPassword[] = key.getEncoded();
			// random must be non-null on this path, since the new salt is drawn from it.
			if(params == null)
			{
				salt = new byte[8];
				random.nextBytes(salt);
			}
			else
			if(params instanceof PBEParameterSpec)
			{
				salt = ((PBEParameterSpec)params).getSalt();
				// The derivation splits the salt into two 4-byte halves, so any length other than
				// 8 is refused.
				if(salt.length != 8)
					throw new InvalidAlgorithmParameterException(decodedStrings[2]);
				iterationCount = ((PBEParameterSpec)params).getIterationCount();
			} else
			{
				throw new InvalidAlgorithmParameterException(decodedStrings[3]);
			}
			// Lookup failures here are rethrown as RuntimeException by the catch blocks at the
			// end.
			MessageDigest hashFunction = MessageDigest.getInstance(decodedStrings[8], decodedStrings[6]);
			byte keyBytes[] = null;
			IvParameterSpec iv = null;
			byte passwordAndSalt[] = null;
			int i = 0;
			// i ends at 4 only when salt[0..3] equals salt[4..7] byte for byte.
			while(i < 4) 
				if(salt[i] == salt[i + 4])
					i++;
				else
					break;
			// Both salt halves are equal: reorder the first half
			if(i == 4)
            {
                // Without this change the two hashing passes below would start from the same bytes
                // and give the same digest.
                for(int i0 = 0; i0 < 2; i0++)
                {
                    byte temp = salt[i0];
                    salt[i0] = salt[3 - i0];
                    salt[2] = temp;
                }
            }
			// Each salt half is hashed with the password; the first digest and half of the
			// second form the 24-byte key, the other half of the second is the IV
			for(int half = 0; half < 2; half++)
			{
				if(half == 0)
                {
                    passwordAndSalt = new byte[salt.length / 2];
                    System.arraycopy(salt, 0, passwordAndSalt, 0, passwordAndSalt.length);
                    // Each pass hashes the previous result followed by the password. digest()
                    // resets the MessageDigest, so every pass starts clean. With an iteration
                    // count of zero no hashing happens and the 4-byte salt half flows through
                    // unchanged.
                    for(int i0 = 0; i0 < iterationCount; i0++)
                    {
                        hashFunction.update(passwordAndSalt);
                        hashFunction.update(origPassword);
                        passwordAndSalt = hashFunction.digest();
                    }

                } else
                {
                    passwordAndSalt = new byte[salt.length / 2];
                    System.arraycopy(salt, salt.length / 2, passwordAndSalt, 0, passwordAndSalt.length);
                    for(int i0 = 0; i0 < iterationCount; i0++)
                    {
                        hashFunction.update(passwordAndSalt);
                        hashFunction.update(origPassword);
                        passwordAndSalt = hashFunction.digest();
                    }

                }
				if(half == 0)
				{
					// With a 16-byte digest, the first pass fills keyBytes[0..15]. The second pass
					// then adds 8 bytes at 16..23 and gives its bytes 8..15 as the IV. A digest
					// longer than 16 bytes would not fit the 24-byte key.
					keyBytes = new byte[24];
					System.arraycopy(passwordAndSalt, 0,  keyBytes, 0, passwordAndSalt.length);
				} else
				{
					// The second digest is split: its first half completes the key and its second
					// half becomes the IV.
					System.arraycopy(passwordAndSalt, 0,  keyBytes, passwordAndSalt.length, passwordAndSalt.length / 2);
					iv = new IvParameterSpec(passwordAndSalt, passwordAndSalt.length / 2, passwordAndSalt.length / 2);
				}
			}
			// The copy of the encoded password is zeroed once the key bytes exist.
			Arrays.fill(origPassword, (byte) 0);
			DESedeKey desedeKey = new DESedeKey(keyBytes);
			cipher.engineInit(opmode, desedeKey, iv, random);
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e.getMessage());
		}
		catch(NoSuchProviderException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Pulls a PBEParameterSpec out of the parameters object. A null params object passes a null
	 * spec, so it follows the random-salt path for encrypt and is refused for decrypt.
	 */
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		PBEParameterSpec aspec = null;
		if(params != null)
			try
			{
				aspec = params.getParameterSpec(javax.crypto.spec.PBEParameterSpec.class);
			}
			catch (InvalidParameterSpecException e)
			{
				throw new InvalidAlgorithmParameterException(decodedStrings[12]);
			}
		engineInit(opmode, key, aspec, random);
	}

	protected byte[] engineUpdate(byte input[], int inputOffset, int len)
	{
		return cipher.engineUpdate(input, inputOffset, len);
	}

	protected int engineUpdate(byte input[], int inputOffset, int len, byte output[], int outputOffset) throws ShortBufferException
	{
		return cipher.engineUpdate(input, inputOffset, len, output, outputOffset);
	}

	protected byte[] engineDoFinal(byte input[], int inputOffset, int len) throws IllegalBlockSizeException, BadPaddingException
	{
		return cipher.engineDoFinal(input, inputOffset, len);
	}

	protected int engineDoFinal(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
	{
		return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
	}
	
	/**
	 * Always 168 whatever the key: three DES keys of 56 effective bits each.
	 */
	protected int engineGetKeySize(Key key) throws InvalidKeyException {return 168;}
	
	/**
	 * Encrypts the key's encoding in one final call. If BadPaddingException is raised, b stays
	 * null and null is returned.
	 */
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException
	{
		byte b[] = null;
		try
		{
			byte encoded[] = key.getEncoded();
			if(encoded == null || encoded.length == 0)
				throw new InvalidKeyException(decodedStrings[11]);
			b = engineDoFinal(encoded, 0, encoded.length);
		}
		catch(BadPaddingException bpe) { }
		return b;
	}

	/**
	 * Decrypts, then rebuilds a key of the requested kind through ConstructKeys. Both padding and
	 * block-size failures become an InvalidKeyException with no message.
	 */
	protected Key engineUnwrap(byte wrappedKey[], String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException
	{
		Key theKey = null;
		try
		{
			wrappedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		}
		catch(BadPaddingException bpe)
		{
			throw new InvalidKeyException();
		}
		catch(IllegalBlockSizeException ibse)
		{
			throw new InvalidKeyException();
		}
		switch(wrappedKeyType)
		{
		case Cipher.PUBLIC_KEY:
			theKey = ConstructKeys.generatePublicKey(wrappedKey, wrappedKeyAlgorithm);
			break;

		case Cipher.PRIVATE_KEY:
			theKey = ConstructKeys.generatePrivateKey(wrappedKey, wrappedKeyAlgorithm);
			break;

		case Cipher.SECRET_KEY:
			theKey = ConstructKeys.generateSecretKey(wrappedKey, wrappedKeyAlgorithm);
			break;

		// An unknown key type falls through here, and null is returned.
		default:
			break;
		}
		return theKey;
	}

	/**
	 * Filled once by the static initializer below with 16 entries, indexes 0 to 15, which supply
	 * the algorithm names and exception messages used above.
	 */
	private static final String[] decodedStrings;

	// Decodes the XOR-masked string table
	static 
	{
		String decodableStrings[] = new String[16];
		String encodedStrings[] = decodableStrings;
		int indexFilled = 0;
		String currentString = "";
		int next =  -1;
		boolean bl;
		// A small state machine: the first pass, with next at -1, fills slot 0. Case k fills slot
		// k+1 and moves next to k+1. Case 14 fills slot 15 and ends the loop, so 16 passes fill
		// the table in order.
		do
		{
			int currentIndex = next;
			char cs[] = currentString.toCharArray();
			// Each character is XORed with one of five fixed values, picked by its position modulo
			// 5.
			for(int i = 0, ie = cs.length; i < ie; i++)
				cs[i] ^= (char)
                (
                    (i % 5) == 0 ? 27 :
                    (i % 5) == 1 ? 119 :
                    (i % 5) == 2 ? 91 :
                    (i % 5) == 3 ? 43 :
                    103
                );

			String theString = (new String(cs)).intern();
			bl = true;
			switch(currentIndex)
			{
			case 0: // '\0'
				encodedStrings[indexFilled] = theString;
				encodedStrings = decodableStrings;
				indexFilled = 2;
				currentString = "";
				next = 1;
				break;

			case 1: // '\001'
				encodedStrings[indexFilled] = theString;
				encodedStrings = decodableStrings;
				indexFilled = 3;
				currentString = "";
				next = 2;
				break;

			case 2: // '\002'
				encodedStrings[indexFilled] = theString;
				encodedStrings = decodableStrings;
				indexFilled = 4;
				currentString = "";
				next = 3;
				break;

			case 3: // '\003'
				encodedStrings[indexFilled] = theString;
				encodedStrings = decodableStrings;
				indexFilled = 5;
				currentString = "";
				next = 4;
				break;

			case 4: // '\004'
				encodedStrings[indexFilled] = theString;
				encodedStrings = decodableStrings;
				indexFilled = 6;
				currentString = "";
				next = 5;
				break;

			case 5: // '\005'
				encodedStrings[indexFilled] = theString;
				encodedStrings = decodableStrings;
				indexFilled = 7;
				currentString = "";
				next = 6;
				break;

			case 6: // '\006'
				encodedStrings[indexFilled] = theString;
				encodedStrings = decodableStrings;
				indexFilled = 8;
				currentString = "";
				next = 7;
				break;

			case 7: // '\007'
				encodedStrings[indexFilled] = theString;
				encodedStrings = decodableStrings;
				indexFilled = 9;
				currentString = "";
				next = 8;
				break;

			case 8: // '\b'
				encodedStrings[indexFilled] = theString;
				encodedStrings = decodableStrings;
				indexFilled = 10;
				currentString = "";
				next = 9;
				break;

			case 9: // '\t'
				encodedStrings[indexFilled] = theString;
				encodedStrings = decodableStrings;
				indexFilled = 11;
				currentString = "";
				next = 10;
				break;

			case 10: // '\n'
				encodedStrings[indexFilled] = theString;
				encodedStrings = decodableStrings;
				indexFilled = 12;
				currentString = "";
				next = 11;
				break;

			case 11: // '\013'
				encodedStrings[indexFilled] = theString;
				encodedStrings = decodableStrings;
				indexFilled = 13;
				currentString = "";
				next = 12;
				break;

			case 12: // '\f'
				encodedStrings[indexFilled] = theString;
				encodedStrings = decodableStrings;
				indexFilled = 14;
				currentString = "";
				next = 13;
				break;

			case 13: // '\r'
				encodedStrings[indexFilled] = theString;
				encodedStrings = decodableStrings;
				indexFilled = 15;
				currentString = "";
				next = 14;
				break;

			// Last state: stores slot 15 and clears bl so the do-while stops.
			case 14: // '\016'
				encodedStrings[indexFilled] = theString;
				bl = false;
				break;

			// Reached only on the first pass, because next starts at -1.
			default:
				encodedStrings[indexFilled] = theString;
				encodedStrings = decodableStrings;
				indexFilled = 1;
				currentString = "";
				next = 0;
				break;
			}
		}
		while(bl);
		decodedStrings = decodableStrings;
	}
}
