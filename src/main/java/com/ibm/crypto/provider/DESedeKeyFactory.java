package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESedeKeySpec;

/**
 * This class represents a DESede key factory.
 */
public final class DESedeKeyFactory
extends SecretKeyFactorySpi
{
	/**
	 * Constructs a DESede key factory.
	 */
	public DESedeKeyFactory()
	{
		if (!IBMJCE.verifyClass(this.getClass()))
			throw new SecurityException(s[8]);
	}

	/**
	 * Generates a DESede secret key object from the provided key
	 * specification (key material).
	 * @param keySpec the specification (key material) of the DESede
	 * secret key
	 * @return the DESede secret key, or null if the key material is invalid
	 * @exception InvalidKeySpecException if keySpec is not a
	 * DESedeKeySpec instance
	 */
	@Override
	protected SecretKey engineGenerateSecret(KeySpec keySpec)
	throws InvalidKeySpecException
	{
		DESedeKey key = null;
		if (keySpec == null || !(keySpec instanceof DESedeKeySpec))
			throw new InvalidKeySpecException(s[5]);
		try
		{
			DESedeKeySpec deskeySpec = (DESedeKeySpec)keySpec;
			byte[] keyBytes = deskeySpec.getKey();

			key = new DESedeKey(keyBytes);
		}
		catch(InvalidKeyException e)
		{
			// An invalid key yields null.
		}
		return key;
	}

	/**
	 * Returns the specification (key material) of the provided
	 * DESede key object.
	 * @param key the DESede key
	 * @param targetClass the requested specification
	 * @return the underlying key specification (key material) in an
	 * appropriate format
	 * @exception InvalidKeySpecException if targetClass is not
	 * a DESedeKeySpec
	 */
	@Override
	protected KeySpec engineGetKeySpec(SecretKey key, Class targetClass)
	throws InvalidKeySpecException
	{
		try
		{
			if (key == null || !(key instanceof SecretKey)
			|| !(key.getAlgorithm().equalsIgnoreCase(s[1]))
			|| !(key.getFormat().equalsIgnoreCase(s[0])))
				throw new InvalidKeySpecException(s[2]);

			Class cx = java.lang.Class.forName(s[7]);

			if (targetClass != null && cx.isAssignableFrom(targetClass))
			{
				return new DESedeKeySpec(key.getEncoded());
			}
			else
				throw new InvalidKeySpecException(s[5]);
		}
		catch (InvalidKeyException e)
		{
			throw new InvalidKeySpecException(s[6]);
		}
		catch (ClassNotFoundException e)
		{
			throw new InvalidKeySpecException(s[4] + e.getMessage());
		}
	}

	/**
	 * Translates the provided DESede key into a key that is
	 * usable by our JCE implementation.
	 * @param key the DESede key
	 * @return the translated DESede secret key
	 * @exception InvalidKeyException if the provided key is invalid
	 * or inappropriate for translation
	 */
	@Override
	protected SecretKey engineTranslateKey(SecretKey key)
	throws InvalidKeyException
	{
		try
		{
			if (key == null || !key.getAlgorithm().equalsIgnoreCase(s[1])
			|| !key.getFormat().equalsIgnoreCase(s[0]))
			{
				throw new InvalidKeyException(s[2]);
			}
			if (key instanceof DESedeKey)
			{
				return key;
			}
			else
			{
				DESedeKeySpec deskeySpec = (DESedeKeySpec)
						engineGetKeySpec(key, DESedeKeySpec.class);

				return engineGenerateSecret(deskeySpec);
			}
		}
		catch (InvalidKeySpecException e)
		{
			throw new InvalidKeyException(s[3]);
		}
	}

	/*
	 * String table, decoded at class load time.
	 */
	private static final String[] s;
	static
	{
		String[] values = new String[9];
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
					case 0: mask = 'g'; break;
					case 1: mask = 'W'; break;
					case 2: mask = '7'; break;
					case 3: mask = '\u0015'; break;
					default: mask = '\u001F'; break;
				}
				chars[index] = (char) (ch^mask);
			}
			String decoded = new String(chars).intern();
			switch (laststate)
			{
				case 0: target[i] = decoded; target = values; i = 2; encoded="";  state = 1; continue;
				case 1: target[i] = decoded; target = values; i = 3; encoded="";  state = 2; continue;
				case 2: target[i] = decoded; target = values; i = 4; encoded="";  state = 3; continue;
				case 3: target[i] = decoded; target = values; i = 5; encoded="";  state = 4; continue;
				case 4: target[i] = decoded; target = values; i = 6; encoded="";  state = 5; continue;
				case 5: target[i] = decoded; target = values; i = 7; encoded="";  state = 6; continue;
				case 6: target[i] = decoded; target = values; i = 8; encoded="";  state = 7; continue;
				case 7: target[i] = decoded; break;
				default: target[i] = decoded; target = values; i = 1; encoded="";  state = 0; continue;
			}
			break;
		}
		s = values;
	}
}
