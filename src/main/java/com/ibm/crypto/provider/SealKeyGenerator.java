package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

final public class SealKeyGenerator
extends KeyGeneratorSpi
{
// key size in bits; only 160 bits are supported
private int keySizeBits		= 160;
private SecureRandom random	= null;

// array of strings used in various interesting places
private static final String stringTable[];

static
{
	// decode the string table
	String[] table = new String[4];
	String[] cur = table;
	String sCur = "";
	int x = -1;
	int y = 0, subkey;
	char work[];

	do
	{
		work = sCur.toCharArray();
		for (y = 0, subkey = work.length; y < subkey; y++)
		{
			switch (y % 5)
			{
				case 0:
				work[y] ^= 24;
				break;
				case 1:
				work[y] ^= 99;
				break;
				case 2:
				work[y] ^= 101;
				break;
				case 3:
				work[y] ^= 108;
				break;               
				default:
				work[y] ^= 87;
				break;               
			}
		}
        	sCur = new String(work);
		sCur = sCur.intern();
		switch(x) 
		{
			case 0:
			cur[1] = sCur;                     
	       		cur = table;
	      		x = 1;
	      		sCur = "";
			break;
			
			case 1:
			cur[2] = sCur;                     
	       		cur = table;
	      		x = 2;
	      		sCur = "";
			break;
			
			case 2:
			cur[3] = sCur;                     
	       		cur = table;
	      		x = 3;
	      		sCur = "";
			break;
			
			case 3:
	      		x = 4;                     
			break;
			
			default:
	      		cur[0] = sCur;                     
	       		cur = table;
	      		x = 0;
	      		sCur = "";
		}
	} while(!(x == 4));
	stringTable = table;
}                                                  




// generate a keysize suitable for the seal cipher
// constructor
public SealKeyGenerator()
{
	// verify caller class is properly ID'd by class
	if (!IBMJCE.verifyClass(getClass()))
	{
		throw new SecurityException(stringTable[0]);
	}
}

// the non-parameterized version of engineInit
protected void engineInit(SecureRandom random)
{
	this.random = random;
}
// the parameterized version of engineInit
// parameter specs are not supported
protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
throws InvalidAlgorithmParameterException
{
	throw new InvalidAlgorithmParameterException(stringTable[3]);
}
// the explicit keysize version of init 
protected void engineInit(int keysize, SecureRandom random)
{
	// currently we only support a key size of 160 bits
	if(keysize != 160)
	{
		throw new InvalidParameterException(stringTable[2]);
	}
	keySizeBits	= keySizeBits;
	engineInit(random);
}

// the beef method!  Generate the key from the provided random stream and key length
protected SecretKey engineGenerateKey()
{
	SecretKey seal_key = null;

	// if no random source was supplied, get one by algorithm name,
	// falling back to the default SecureRandom
	if(random == null)
	{
		try
		{
			random = SecureRandom.getInstance(stringTable[1]);
		}
		catch (NoSuchAlgorithmException e)
		{
			random = new SecureRandom();
		}
	}
	// gen a byte aytr for the key
	byte[] work = new byte[keySizeBits/8];
	// generation of random stream bytes
	random.nextBytes(work);

	// we choose the implementation for the seal cipher
	try
	{
		seal_key = new SealSecretKey(work);
	}
	catch (InvalidKeyException exception)
	{
		// no code
	}
	return seal_key;
}
}
