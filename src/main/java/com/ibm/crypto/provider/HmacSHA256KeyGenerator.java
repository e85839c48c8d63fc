/*
 * Sets up a KeyGeneratorBase with strings[1] and 64, which equals HmacSHA256's block length.
 * Construction fails with SecurityException if IBMJCE.verifyClass rejects the class.
 */
package com.ibm.crypto.provider;

public final class HmacSHA256KeyGenerator
extends KeyGeneratorBase
{
	private static final String[] strings;

	public HmacSHA256KeyGenerator()
	{
		super(strings[1], 64);

		if(IBMJCE.verifyClass(getClass()) == false)
		{
			throw new SecurityException(strings[0]);
		}
	}

	static
	{
		strings = new String[2];

		// The default case runs after index 0 and moves to index 1; case 0 then ends the loop, so
		// both entries are written once.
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
					case 0:  key = 0x37; break;
					case 1:  key = 0x1F; break;
					case 2:  key = 0x75; break;
					case 3:  key = 0x09; break;
					default: key = 0x71; break;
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
