/*
 * Holds a fixed 20-byte key taken from a caller's array at an offset, rejecting null, empty or
 * too-short input with InvalidKeyException. getKey hands out copies, so the stored bytes stay
 * private to the object.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

public class SealKeySpec
implements KeySpec
{
	/**
	 * Set once in the constructor and always exactly 20 bytes long.
	 */
	private byte[] keyBytes;

// array of strings used in various interesting places
private static final String stringTable[];


	/**
	 * Fills the four message strings once at class load; x starts at -1 so the default branch
	 * fills slot 0, each later pass fills the next slot, and the loop stops when x reaches 4.
	 */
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
				// Each character is XORed with one of five values chosen by its position modulo 5.
				switch (y % 5)
				{
					case 0:
					work[y] ^= 126;
					break;
					case 1:
					work[y] ^= 2;
					break;
					case 2:
					work[y] ^= 119;
					break;
					case 3:
					work[y] ^= 32;
					break;               
					default:
					work[y] ^= 31;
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




// constructor, calls following method with zero offset 
	public SealKeySpec(byte[]key)
	throws InvalidKeyException
	{
		this(key, 0);
	}
// constructor builds the object from the input array, starting at offset
	public SealKeySpec(byte[]key, int offset)
	throws InvalidKeyException
	{
		// checks
		if(key == null)
		{
			throw new InvalidKeyException(stringTable[1]);
		}
		if(key.length == 0)
		{
			throw new InvalidKeyException(stringTable[2]);
		}
		if((key.length - offset) < 1)
		{
			throw new InvalidKeyException(stringTable[3]);
		}
		// size at this time is 160 bits
		if((key.length - offset) < 20)
		{
			throw new InvalidKeyException(stringTable[0]);
		}
		// and we're off to the races!
		keyBytes = new byte[20];
		System.arraycopy(key, offset, this.keyBytes, 0, 20);
	}

	public byte[] getKey()
	{
		// Returns a copy so that changes made by the caller cannot reach the stored key.
		return keyBytes.clone();
	}
}
