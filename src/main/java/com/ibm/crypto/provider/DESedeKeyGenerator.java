package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * This class generates DESede keys.
 */
public final class DESedeKeyGenerator
extends KeyGeneratorSpi
{
	/**
	 * Instantiates a DESede key generator.
	 */
	public DESedeKeyGenerator()
	{
		if (!IBMJCE.verifyClass(this.getClass()))
			throw new SecurityException(s[2]);
	}

	/**
	 * Generates a DESede key.
	 */
	@Override
	protected javax.crypto.SecretKey engineGenerateKey()
	{
		if (random == null)
		{
			try
			{
				random = java.security.SecureRandom.getInstance(s[1]);
			}
			catch (NoSuchAlgorithmException e)
			{
				// Just in case, create one
				random = new java.security.SecureRandom();
			}
		}

		SecretKey key = null;
		byte[] keyBytes = new byte[24];
		if (keySize == 168)
		{
			// keying option 1, 24 bytes of random data

			random.nextBytes(keyBytes);

			DESKeyGenerator.setParityBit(keyBytes, 0);
			DESKeyGenerator.setParityBit(keyBytes, 8);
			DESKeyGenerator.setParityBit(keyBytes, 16);
		}
		else
		{
			// keying option 2, 16 bytes of keying material are
			// generated, the first 8 bytes are repeated at the end

			byte[] mediumKey = new byte[16];
			random.nextBytes(mediumKey);

			DESKeyGenerator.setParityBit(mediumKey, 0);
			DESKeyGenerator.setParityBit(mediumKey, 8);

			System.arraycopy(mediumKey, 0, keyBytes, 0, mediumKey.length);
			System.arraycopy(mediumKey, 0, keyBytes, 16, 8);

			Arrays.fill(mediumKey, (byte)0);
		}
		try
		{
			key = new DESedeKey(keyBytes);
		}
		catch(InvalidKeyException e)
		{
			throw new RuntimeException(e.getMessage());
		}

		Arrays.fill(keyBytes, (byte)0);

		return key;
	}

	/**
	 * Initializes this key generator with a source of randomness.
	 * @param random the source of randomness for this generator
	 */
	@Override
	protected void engineInit(java.security.SecureRandom random)
	{
		this.random = random;
	}

	/**
	 * Rejects initialization with parameter objects.
	 * @param params the parameter used to generate keys
	 * @param random a secure random source
	 * @exception InvalidAlgorithmParameterException always, parameter
	 * 			  specifications are not supported by the DESede key
	 * 			  generation algorithm.
	 */
	@Override
	protected void engineInit(java.security.spec.AlgorithmParameterSpec params,
										java.security.SecureRandom random)
	throws InvalidAlgorithmParameterException
	{
		throw new InvalidAlgorithmParameterException(s[3]);
	}

	/**
	 * Initializes the key generator for a certain keysize, using a source of
	 * randomness.
	 * @param keysize the keysize (in bits) of the key desired, 112 or 168
	 * @param random a secure random source
	 */
	@Override
	protected void engineInit(int keysize, java.security.SecureRandom random)
	{
		if (keysize != 112 && keysize != 168)
		{
			throw new InvalidParameterException(s[0]);
		}
		keySize = keysize;
		engineInit(random);
	}

	/*
	 * String table, decoded at class load time.
	 */
	private static final String[] s;
	static
	{
		String[] values = new String[4];
		String[] target = values;
		int i = 0;
		String encoded = "";
		int state = -1;
		while (true)
		{
			int laststate = state;
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int index = 0;
			for (int limit=length; limit>index; index++)
			{
				char ch = chars[index];
				int mask = 0;
				switch (index%5)
				{
					case 0: mask = '\u001E'; break;
					case 1: mask = 'i'; break;
					case 2: mask = '\u0010'; break;
					case 3: mask = 'i'; break;
					default: mask = 'E'; break;
				}
				chars[index] = (char) (ch^mask);
			}
			String decoded = new String(chars).intern();
			switch (laststate)
			{
				case 0: target[i] = decoded; target = values; i = 2; encoded="";  state = 1; continue;
				case 1: target[i] = decoded; target = values; i = 3; encoded="";  state = 2; continue;
				case 2: target[i] = decoded; break;
				default: target[i] = decoded; target = values; i = 1; encoded="";  state = 0; continue;
			}
			break;
		}
		s = values;
	}

	/*
	 * My random number generator
	 */
	private java.security.SecureRandom random;

	/*
	 * Keysize in bits
	 */
	private int keySize = 168;
}
