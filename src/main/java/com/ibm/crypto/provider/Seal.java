package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

final public class Seal
extends CipherSpi
{
// counter passed to generateKeystream
// offset in bytes into the keyStream
// initialized to blocksize to force an invocation to generateKeyStream
private int				counter				= 0;
private int				offset	 			= 1024;
private byte[]			keyStream 			= null;

// master class constants
// round constants for various key schedule calculations
private static final int roundConstant1 = 0x5a827999;
private static final int roundConstant2 = 0x6ed9eba1;
private static final int roundConstant3 = 0x8f1bbcdc;
private static final int roundConstant4 = 0xca62c1d6;
// mask to aide in modular index arithmetic
private static final int	indexMask	= 0x7fc;


// master class methods
// bit rotation utilies

// choice function, or logic function f0
private static int choose(int x, int y, int z)
{
	return ((x & y)  |  ((~x) & z));
}

// parity function, or logic function f1
private static int parity(int x, int y, int z)
{
	return(x ^ y ^ z);
}

// majority function, or logic function f2
private static int majority(int x, int y, int z)
{
	return((x & y) | (x & z) | (y & z));
}


// bit rotations, left rotation
// input value is returned circularily rotated n bits toward the msb side
private static int rotateLeft(int n, int v)
{
	return(v << n) | (v >>> (32 - n));
}
// right rotation
// input value is returned circularily rotated n bits toward the lsb side
private static int rotateRight(int v, int n)
{
	return(v >>> n) | (v << (32 - n));
}

// class constructor
public Seal()
{
	if(!IBMJCE.verifyClass(getClass()))
	{
		throw new SecurityException(stringTable[5]);
	}
}


//--------------------------------------------------
public void engineSetMode(String mode)
throws NoSuchAlgorithmException
{
	if (mode != null)
 	{
		throw new NoSuchAlgorithmException(stringTable[8]);
 	}
}


public void engineSetPadding(String paddingName)
throws NoSuchPaddingException
{
       	throw new NoSuchPaddingException(stringTable[9]);
}

// Seal is a stream cipher, so there is no block size
protected int engineGetBlockSize()
{
	return 0;
}

// return output size for a specific input size
protected int engineGetOutputSize(int inputLen)
{
	// output length = input length
	return inputLen;
}

protected byte[] engineGetIV()
{
	return null;
}

protected java.security.AlgorithmParameters engineGetParameters()
{
	return null;
}



// initialize the cipher with a key
protected void engineInit(int opmode, java.security.Key key,
                          java.security.SecureRandom random)
throws InvalidKeyException
{
	counter = 0;
	offset  = 1024;	//initialized to blocksize to force an invocation
			//to generateKeyStream
	keyStream = new byte[1024];

	byte[] keyBytes;
	if(key == null)
	{
		throw new InvalidKeyException(stringTable[3]);
	}
	if(!(key.getAlgorithm().equals(stringTable[2])))
	{
		throw new InvalidKeyException(stringTable[4]);
	}
	keyBytes = key.getEncoded();
	// take minimum key size as 20 bytes
	if(keyBytes.length < 20)
	{
		throw new InvalidKeyException(stringTable[1]);
	}
	//words for init calcs
	hashState = new int[5];
	int i;
	for (i = 0; i < 5; i++)
		hashState[i] = readInt(keyBytes, i << 2);
	// since this key size is fixed, we calculate the tables now, rather than in
	// generateKeyStream, and store them for later use.
	initTable = new int[256];
	outputKeys = new int[256];
	mixKeys = new int[512];

	fillTable(initTable, 1638);
	fillTable(outputKeys, 819);
	fillTable(mixKeys, 0);
}




// parameters are ignored
protected void engineInit(int opmode, java.security.Key key,
			  AlgorithmParameterSpec params,
			  java.security.SecureRandom random)
throws InvalidKeyException, InvalidAlgorithmParameterException
{
	engineInit(opmode, key, random);
}

// parameters are ignored
protected void engineInit(int opmode, java.security.Key key,
			  AlgorithmParameters params,
			  java.security.SecureRandom random)
throws InvalidKeyException, InvalidAlgorithmParameterException
{
	engineInit(opmode, key, random);
 }

// encryption routine, used for both encryption and decryption due to XOR
protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
{
	// output buffer into which we write the result
	byte[] output = new byte[inputLen];
	try
	{
		engineUpdate(input, inputOffset, inputLen, output, 0);
	}
	catch(javax.crypto.ShortBufferException e)
	{
		// no code
	}
	return output;
}


// encryption routine, used for both encryption and decryption due to XOR
protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			   byte[] output, int outputOffset)
throws javax.crypto.ShortBufferException
{
	// check for sufficient space in output buffer
	if((inputLen) > (output.length - outputOffset))
	{
		throw new javax.crypto.ShortBufferException(stringTable[6]);
	}
	int bytesLeft = inputLen;
	int pos = inputOffset;
	int outPos = outputOffset;

	while(bytesLeft > 0)
	{
		if(offset >= 1024)
		{
			// counter pointer is in 1024 byte element units
			// if counter overruns, not our problem - let it wrap around

			// bump counter only after having produced keystream
			// counter is only reset in engineDoFinal
			offset = 0;
			counter = generateKeystream(keyStream, counter);
		}
		// figure out how many bytes we need from the keyStream
		int numBytes = Math.min(bytesLeft, 1024 - (offset));

		bytesLeft -= numBytes;
		while(numBytes-- > 0)
		{
			output[outPos++] = (byte) (keyStream[offset++] ^ input[pos++]);
		}
	}
	return outPos - outputOffset;
}

protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
throws IllegalBlockSizeException, BadPaddingException
{
	// currently no real support is provided for buffering
	// of input data
	byte[] output = null;

	try
	{
		output = new byte[inputLen];
		engineDoFinal(input, inputOffset, inputLen, output, 0);
	}
	catch(ShortBufferException e)
	{
		// no code
	}
	return output;
}


// encryption completion routine
protected int engineDoFinal(byte[] input,  int inputOffset, int inputLen,
			    byte[] output, int outputOffset)
throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
{
	// allow proper handling of ref impl null object
	if(input == null) return 0;
	// check for sufficient space in output buffer
	if((output.length - outputOffset) < inputLen)
       	{
		throw new ShortBufferException(stringTable[0]);
        }
	
	int bytesLeft = inputLen;
	int pos = inputOffset;
	int outPos = outputOffset;

	while(bytesLeft > 0)
	{
		if(offset >= 1024)
		{
			// counter pointer is in 1024 byte element units
			// if counter pointer overruns, not our problem - let it wrap around

			// bump counter only after having produced keystream
			// counter is only reset in engineDoFinal
			offset = 0;
			counter = generateKeystream(keyStream, counter);
		}
		// figure out how many bytes we need from the keyStream
		int numBytes = Math.min(bytesLeft, 1024 - (offset));

		bytesLeft -= numBytes;
		while(numBytes-- > 0)
		{
			output[outPos++] = (byte) (keyStream[offset++]  ^ input[pos++]);
		}
	}
	// reset counters to initial state
	counter = 0;
	offset = 1024;
	return (outPos - outputOffset);
}

//--------------------------------------------------




// seal cipher methods
// write a 32 bit value to a 4 byte array at indicated offset
private static void writeInt(int v, byte[] out, int off)
{
	out[off] = (byte) v;
	out[off+1] = (byte) (v >> 8);
	out[off+2] = (byte) (v >> 16);
	out[off+3] = (byte) (v >> 24);
}

// read a 32 bit value from a 4 byte array at the indicated offset
private static int readInt(byte[] input, int offset)
{
	int i0 = input[offset]   & 0xff;
	int i1 = input[offset+1] & 0xff;
	int i2 = input[offset+2] & 0xff;
	int i3 = input[offset+3];
	return i0 + (i1<<8) + (i2<<16) + (i3<<24);
}

// fill the given table by adding the sha compression of consecutive
// counter values, starting at the given value, five words at a time.
private void fillTable(int[] table, int shift)
{
	int[] w = new int[80];
	for(int i=0;i<table.length;)
	{
		w[0] = shift++;
		// in this case, extension is just zero padding
		// NOTE: not so in general, but will be OK for current purposes;
		// need to include a messageLength if using real SHS
		for(int j = 1; j < 16; j++)
		{
			w[j] = 0;
		}
		// message schedule completion
		for(int t = 16; t < 80; t++)
		{
			w[t] = rotateLeft(1, w[t-3] ^ w[t-8] ^ w[t-14] ^ w[t-16]);
		}
		// initialize similarly named working variables
		// a, b, c, d, e from from hashState A, B, C, D, E
		int a, b, c, d, e, temp, t;
		a = this.hashState[0];
		b = this.hashState[1];
		c = this.hashState[2];
		d = this.hashState[3];
		e = this.hashState[4];

		for(t = 0; t < 20; t++)
		{
		   temp = rotateLeft(5, a) + choose(b,c,d) + e + w[t] +
		       roundConstant1;
		   e = d;
		   d = c;
		   c = rotateLeft(30, b);
		   b = a;
		   a = temp;
		}
		for(; t < 40; t++)
		{
		   temp = rotateLeft(5, a) + parity(b,c,d) + e + w[t] +
		       roundConstant2;
		   e = d;
		   d = c;
		   c = rotateLeft(30, b);
		   b = a;
		   a = temp;
		}
		for(; t < 60; t++)
		{
		   temp = rotateLeft(5, a) + majority(b,c,d) + e + w[t] +
		       roundConstant3;
		   e = d;
		   d = c;
		   c = rotateLeft(30, b);
		   b = a;
		   a = temp;
		}
		for(; t < 80; t++)
		{
		   temp = rotateLeft(5, a) + parity(b,c,d) + e + w[t] +
		       roundConstant4;
		   e = d;
		   d = c;
		   c = rotateLeft(30, b);
		   b = a;
		   a = temp;
		}

		try
                {
		    // if ran off end, we're done
		    // (the remaining hash words are discarded)
		    table[i++] += a;
		    table[i++] += b;
		    table[i++] += c;
		    table[i++] += d;
		    table[i++] += e;
		}
		catch (IndexOutOfBoundsException exception)
		{
		    return;
		}
	}
}


// Seal key stream generator
// generates 1024 bytes of key stream per invocation
// return value is next counter offset to use
// called in engineDoFinal or engineUpdate once the current
// key stream has been used up
protected int generateKeystream(byte[] outputKeyStream, int counter)
{
	int r1a_temp = 0, r1b_temp = 0,	r2a_temp = 0, r2b_temp = 0;

	// break counter offset into bits
	int msb_counter		= counter / 0x100;
	int lsb_counter		= counter % 0x100;

// loop to initialize r1a, r1b, r2a, and r2b.
	int r1a = initTable[0 + lsb_counter] ^ msb_counter;
	int r1b = initTable[1 + lsb_counter] ^
		rotateRight(msb_counter, 8);
	int r2a = initTable[2 + lsb_counter] ^
		rotateRight(msb_counter, 16);
	int r2b = initTable[3 + lsb_counter] ^
		rotateRight(msb_counter, 24);

	int offsetR1 = 0, offsetR2 = 0;

	for(int n=0;n<4;n++)
	{
		if(n==2)
		{
			r1a_temp = r2b;
			r1b_temp = r1b;
			r2a_temp = r1a;
			r2b_temp = r2a;
		}
		else
		{
			r1b = r1b + mixKeys[(r1a & indexMask) / 4] ;
			r1a = rotateRight(r1a, 9);
			r2a = r2a + mixKeys[(r1b & indexMask) / 4] ;
			r1b = rotateRight(r1b, 9);
			r2b = r2b + mixKeys[(r2a & indexMask) / 4] ;
			r2a = rotateRight(r2a, 9);
			r1a = r1a + mixKeys[(r2b & indexMask) / 4] ;
			r2b = rotateRight(r2b, 9);
		}
	}

	int keystreamOffset = 0;
	int keyIndex = 0;
	for(int i=0;i<32;i++)
	{
		for(int j=0;j<2;j++)
		{
			// offsetR variables accumulate the masked table offsets
			r1b = r1b + mixKeys[ (offsetR1 = (r1a &
					    indexMask)) / 4];
			r1a = rotateRight(r1a, 9);
			r1b ^= r1a;

			r2a = r2a ^ mixKeys[(offsetR2 = (r1b
					    & indexMask)) / 4];
			r1b = rotateRight(r1b, 9);
			r2a += r1b;

			r2b = r2b + mixKeys[(offsetR1 = (offsetR1 + r2a
					    & indexMask)) / 4];
			r2a = rotateRight(r2a, 9);
			r2b ^= r2a;

			r1a = r1a ^ mixKeys[(offsetR2 = (offsetR2 + r2b
					    & indexMask)) / 4];
			r2b = rotateRight(r2b, 9);
			r1a += r2b;

			r1b = r1b ^ mixKeys[(offsetR1 = (offsetR1 + r1a
				      & indexMask)) / 4];
			r1a = rotateRight(r1a, 9);

			r2a = r2a + mixKeys[(offsetR2 = (offsetR2 + r1b
				      & indexMask)) / 4];
			r1b = rotateRight(r1b, 9);

			r2b = r2b ^ mixKeys[(offsetR1 + r2a
				      & indexMask) / 4];
			r2a = rotateRight(r2a, 9);

			r1a = r1a + mixKeys[(offsetR2 + r2b
				      & indexMask) / 4];
			r2b = rotateRight(r2b, 9);

			writeInt(r1b + outputKeys[keyIndex++],  outputKeyStream,  keystreamOffset);
			keystreamOffset += 4;

			writeInt(r2a ^ outputKeys[keyIndex++],  outputKeyStream,  keystreamOffset);
			keystreamOffset += 4;

			writeInt(r2b + outputKeys[keyIndex++],  outputKeyStream,  keystreamOffset);
			keystreamOffset += 4;

			writeInt(r1a ^ outputKeys[keyIndex++],  outputKeyStream,  keystreamOffset);
			keystreamOffset += 4;

			if(j==0)
			{
				r1a = r1a + r1a_temp;
				r1b = r1b + r1b_temp;
				r2a = r2a ^ r1a_temp;
				r2b = r2b ^ r1b_temp;
			}
			else
			{
				r1a = r1a + r2a_temp;
				r1b = r1b + r2b_temp;
				r2a = r2a ^ r2a_temp;
				r2b = r2b ^ r2b_temp;
			}
		}
	}
	// return new counter value
	return counter += 4;
}


protected int engineGetKeySize(Key key)
throws InvalidKeyException
{
	return key.getEncoded().length * 8;
}


protected byte[] engineWrap(Key key)
throws IllegalBlockSizeException, InvalidKeyException
{
	// check if null or empty key
	byte[] encodedKey = null;
	byte[] encryptedKey = null;
	try
	{
		encodedKey = key.getEncoded();
		if ((encodedKey == null) || (encodedKey.length == 0))
		{
			throw new InvalidKeyException(stringTable[7]);
		}
		encryptedKey = engineDoFinal(encodedKey, 0, encodedKey.length);
	}
	catch (BadPaddingException e)
	{
		// no code
	}
	return encryptedKey;
}

protected java.security.Key engineUnwrap(byte[] wrappedKey, String algorithm, int type)
throws InvalidKeyException, NoSuchAlgorithmException
{
	Key unwrappedKey = null;
	byte[] clearKey = null;

	// separate cleartext key from the envelope
	try
	{
		clearKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
	}
	catch (BadPaddingException e)
	{
		throw new InvalidKeyException();
	}
	catch (IllegalBlockSizeException e)
	{
		throw new InvalidKeyException();
	}

	// based on the type of key to construct, invoke an appropriate method
	switch (type)
	{
		case javax.crypto.Cipher.SECRET_KEY:
		{
			unwrappedKey = ConstructKeys.generateSecretKey(clearKey, algorithm);
			break;
		}
		case javax.crypto.Cipher.PUBLIC_KEY:
		{
			unwrappedKey = ConstructKeys.generatePublicKey(clearKey, algorithm);
			break;
		}
		case javax.crypto.Cipher.PRIVATE_KEY:
		{
			unwrappedKey = ConstructKeys.generatePrivateKey(clearKey, algorithm);
			break;
		}
	}
	return unwrappedKey;
}

// private utility data/functions

// declarations for key schedule calculations and key stream production
private int[] hashState;
private int[] initTable;
private int[] outputKeys;
private int[] mixKeys;

//--------------------------------------------------

// array of strings used in various interesting places
private static final String stringTable[];


	static
	{
		// decode the string table
		String[] table = new String[10];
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
					work[y] ^= 56;
					break;
					case 1:
					work[y] ^= 27;
					break;
					case 2:
					work[y] ^= 99;
					break;
					case 3:
					work[y] ^= 79;
					break;               
					default:
					work[y] ^= 104;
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
				cur[4] = sCur;                     
		       		cur = table;
		      		x = 4;
		      		sCur = "";
				break;
				
				case 4:
				cur[5] = sCur;
		       		cur = table;
		      		x = 5;
		      		sCur = "";
				break;
				
				case 5:
				cur[6] = sCur;
		       		cur = table;
		      		x = 6;
		      		sCur = "";
				break;
				
				case 6:
				cur[7] = sCur;                     
		       		cur = table;
		      		x = 7;
		      		sCur = "";
				break;
				
				case 7:
				cur[8] = sCur;
		       		cur = table;
		      		x = 8;
		      		sCur = "";
				break;
				
				case 8:
				cur[9] = sCur;
		       		cur = table;
		      		x = 9;
		      		sCur = "";
				break;
	
				case 9:
		      		x = 10;                     
				break;
				
				default:
		      		cur[0] = sCur;                     
		       		cur = table;
		      		x = 0;
		      		sCur = "";
			}
		} while(!(x == 10));
		stringTable = table;
	}                                                  
//--------------------------------------------------
}
