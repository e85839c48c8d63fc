/*
 * Computes an HMAC over a MessageDigest that is looked up by names from the strings table, using a
 * 64-byte block. engineInit accepts only a SecretKey with no parameter spec and derives the inner
 * and outer pads from it. Updates feed the inner pad just before the first message bytes, and
 * engineDoFinal rehashes the inner result under the outer pad. The padPending flag is the shared
 * state: it is true whenever the digest holds no inner pad yet, and init, reset and doFinal all
 * leave it that way.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

public final class HmacSHA256
extends MacSpi
implements Cloneable
{
    private MessageDigest digest;
    private byte[]        ipad;
    private byte[]        opad;
	/**
	 * Cleared by the first update after init, reset or doFinal, once ipad has been fed into the
	 * digest.
	 */
	private boolean padPending = true;

	private final static int    BLOCK_LENGTH = 64;
	private static final String[] strings;

	public HmacSHA256()
	throws NoSuchAlgorithmException
	{
		// If the digest lookup fails, the error is rethrown unchecked, keeping only the message.
		try
		{
			digest = MessageDigest.getInstance(
				strings[3], strings[5]);
		}
		catch(NoSuchAlgorithmException nsae)
		{
			throw new RuntimeException(nsae.getMessage());
		}
		catch(NoSuchProviderException nspe)
		{
			throw new RuntimeException(nspe.getMessage());
		}

		ipad = new byte[BLOCK_LENGTH];
		opad = new byte[BLOCK_LENGTH];
		if(IBMJCE.verifyClass(getClass()) == false)
		{
			throw new SecurityException(strings[4]);
		}
	}

	@Override
	protected int engineGetMacLength()
	{
		return digest.getDigestLength();
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params)
	throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		// Any parameter spec is refused; only the key shapes this MAC.
		if(params != null)
		{
			throw new InvalidAlgorithmParameterException(strings[1]);
		}
		if(key == null || key instanceof SecretKey == false)
		{
			throw new InvalidKeyException(strings[0]);
		}
		// The reset comes before the long-key hash below, so that hash covers the key alone.
		engineReset();
		byte[] keyBytes = key.getEncoded();
		if(keyBytes == null || keyBytes.length == 0)
		{
			throw new InvalidKeyException(strings[2]);
		}
		// Keys longer than 64 bytes become their digest. For example, a 90-byte key becomes
		// getDigestLength() bytes and is then zero-padded.
		if(keyBytes.length > BLOCK_LENGTH)
		{
			keyBytes = digest.digest(keyBytes);
		}
		byte[] paddedKey = null;
		if(keyBytes.length == BLOCK_LENGTH)
		{
			paddedKey = keyBytes;
		}
		else
		{
			// A 32-byte key fills bytes 0 to 31, and bytes 32 to 63 remain zero.
			paddedKey = new byte[BLOCK_LENGTH];
			System.arraycopy(keyBytes, 0, paddedKey, 0, keyBytes.length);
			for(int i = keyBytes.length; i < BLOCK_LENGTH; i++)
			{
				paddedKey[i] = (byte)0;
			}
		}

		for(int i = 0; i < BLOCK_LENGTH; i++)
		{
			ipad[i] = (byte)(paddedKey[i] ^ 0x36);
			opad[i] = (byte)(paddedKey[i] ^ 0x5c);
		}

		// Once both pads are built, the key bytes in the local arrays are zeroed.
		for(int i = 0; i < keyBytes.length; i++)
		{
			keyBytes[i] = (byte)0;
		}
		// Skipped when the key was exactly 64 bytes, because paddedKey is then the array just
		// cleared.
		if(paddedKey != keyBytes)
		{
			for(int i = 0; i < paddedKey.length; i++)
			{
				paddedKey[i] = (byte)0;
			}
		}
		keyBytes = null;
		paddedKey = null;

	}

	@Override
	protected void engineUpdate(byte oneByte)
	{
		if(padPending)
		{
			digest.update(ipad);
			padPending = false;
		}
		digest.update(oneByte);
	}

	@Override
	protected void engineUpdate(byte[] byteArray, int offset, int len)
	{
		if(padPending)
		{
			digest.update(ipad);
			padPending = false;
		}
		digest.update(byteArray, offset, len);
	}

	@Override
	protected byte[] engineDoFinal()
	{
        // May have no update() after last doFinal().
        if(padPending)
        {
            // If no update came, only ipad enters the inner hash, which yields the MAC of an empty
            // message.
            digest.update(ipad);
        }
        else
        {
            // Set back to true because the digest() below resets the digest, so ipad must lead the
            // next message.
            padPending = true;
        }
        // The inner hash is taken, and the reset that digest() performs lets opad begin the outer
        // hash.
        byte[] tmp = digest.digest();
        digest.update(opad);
		// The output length equals getDigestLength(), and the digest is left reset afterwards.
		return digest.digest(tmp);
	}

	@Override
	protected void engineReset()
	{
		// Pads survive the reset, so the same key goes on working without another init.
		digest.reset();
        padPending = true;
	}

    @Override
    public Object clone()
    {
        HmacSHA256 that = null;

        try
        {
            that = (HmacSHA256)super.clone();
            // Deep copies let the clone finish the inner hash in progress without touching this
            // instance.
            that.digest = (MessageDigest)this.digest.clone();
            that.ipad = this.ipad.clone();
            that.opad = this.opad.clone();
            that.padPending = this.padPending;
        }
        catch(CloneNotSupportedException cnse)
        {
            // Can not happen, since we are Cloneable ourselves.
        }

        return that;
    }

	static
	{
		strings = new String[6];

		// The default case follows the write of index 0. Cases 0 to 3 each set up index k+2, and
		// case 4 stops after index 5, so all six slots are filled once and in order.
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
				// The key cycles every five positions, so characters 1 and 6 share 0x57.
				switch(i % 5)
				{
					case 0:  key = 0x34; break;
					case 1:  key = 0x57; break;
					case 2:  key = 0x10; break;
					case 3:  key = 0x70; break;
					default: key = 0x2A; break;
				}
				c[i] = (char)(c[i] ^ key);
			}

			strings[index] = new String(c).intern();
			switch(d)
			{
				case 0:
					index = 2;
					s = "";
					d = 1;
					continue;
				case 1:
					index = 3;
					s = "";
					d = 2;
					continue;
				case 2:
					index = 4;
					s = "";
					d = 3;
					continue;
				case 3:
					index = 5;
					s = "";
					d = 4;
					continue;
				case 4:
					break;
				default:
					index = 1;
					s = "";
					d = 0;
					continue;
			}
			// Only case 4 gets here; its break leaves the switch, and this one leaves the loop.
			break;
		}
	}
}
