/*
 * Sets up a KeyGeneratorBase with strings[0] and 64, which is the block length HmacSHA224 uses. It
 * throws SecurityException when IBMJCE.verifyClass rejects this class.
 */
package com.ibm.crypto.provider;

public final class HmacSHA224KeyGenerator
extends KeyGeneratorBase
{
	private static final String[] strings;

	public HmacSHA224KeyGenerator()
	{
		super(strings[0], 64);

		if(IBMJCE.verifyClass(getClass()) == false)
		{
			throw new SecurityException(strings[1]);
		}
	}

	static
	{
		strings = new String[2];

		// The default case runs after index 0 and moves to index 1; case 0 then ends the loop, so
		// both slots are written once.
		int d = -1;
		int index = 0;
		String s = "";
		while(true)
		{
			// Undo the position-dependent XOR on each literal.
			char[] c = s.toCharArray();
			int l = c.length;
			for(int i = 0; l > i; i++)
			{
				int key;
				switch(i % 5)
				{
					case 0:  key = 0x50; break;
					case 1:  key = 0x20; break;
					case 2:  key = 0x3E; break;
					case 3:  key = 0x79; break;
					default: key = 0x02; break;
				}
				c[i] = (char)(c[i] ^ key);
			}

			strings[index] = new String(c).intern();
			switch(d)
			{
				case 0:
					break;
				default:
					index = 1;
					s = "";
					d = 0;
					continue;
			}
			break;
		}
	}
}
