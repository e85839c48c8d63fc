package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * This class implements DESede parameters which are represented
 * by an initialization vector (iv).
 */
public final class DESedeParameters
extends AlgorithmParametersSpi
{
	/**
	 * Encodes these parameters in DER.
	 * @return the DER encoding of the parameters
	 */
	@Override
	protected byte[] engineGetEncoded()
	throws IOException
	{
		DerOutputStream derOutputStream = new DerOutputStream();
		derOutputStream.putOctetString(iv);
		return derOutputStream.toByteArray();
	}

	/**
	 * Encodes these parameters in DER.
	 * @param format the format to follow for the encoding. For example,
	 * ASN.1.
	 * @return the DER encoding of the parameters
	 */
	@Override
	protected byte[] engineGetEncoded(String format)
	throws IOException
	{
		return engineGetEncoded();
	}

	/**
	 * Returns the parameters in a transparent specification.
	 * @param specType the class of the specification
	 * @return the parameters in a IvParameterSpec specification
	 * @exception InvalidParameterSpecException if specType is not a
	 * IvParameterSpec
	 */
	@Override
	protected AlgorithmParameterSpec engineGetParameterSpec(Class specType)
	throws InvalidParameterSpecException
	{
		try
		{
			Class c = java.lang.Class.forName(s[2]);

			if (c.isAssignableFrom(specType))
			{
				return new IvParameterSpec(iv);
			}
			else
				throw new InvalidParameterSpecException(s[1]);
		}
		catch (ClassNotFoundException e)
		{
			throw new InvalidParameterSpecException(s[0] + e.getMessage());
		}
	}

	/**
	 * Returns a string representation of these parameters.
	 * @return a string representation of these parameters.
	 */
	@Override
	protected String engineToString()
	{
		String hexPrintable = s[5];
   		HexDumpEncoder encoder = new HexDumpEncoder();
   		String buf = hexPrintable + encoder.encodeBuffer(iv);
   		buf += s[6];
		return buf;
	}

	/**
	 * Sets these parameters from the DER encoding.
	 *
 	 * @param encoded the DER encoded parameters
 	 * @exception IOException on encoding errors
	 */
	@Override
	protected void engineInit(byte[] encoded)
	throws IOException
	{
		DerInputStream derInputStream = null;
		try
		{
			derInputStream = new DerInputStream(encoded);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			throw new IOException(e. getMessage());
		}
		byte[] iv = derInputStream.getOctetString();
		if (derInputStream.available() != 0)
		{
			throw new IOException(s[4]);
		}
		if (iv.length != 8)
		{
			throw new IOException(s[3]);
		}
		this.iv = iv;
	}

	/**
	 * Decodes the specified DER encoding of the parameters.
	 * @param encoded the DER encoded parameters
	 * @param format the format used to decode the parameters
 	 * @exception IOException on encoding errors
	 */
	@Override
	protected void engineInit(byte[] encoded, String format)
	throws IOException
	{
		engineInit(encoded);
	}

	/*
	 * Sets these parameters from an IvParameterSpec with an 8 byte iv.
	 */
	@Override
	protected void engineInit(java.security.spec.AlgorithmParameterSpec paramSpec)
	throws java.security.spec.InvalidParameterSpecException
	{
		if (!(paramSpec instanceof IvParameterSpec))
		{
			throw new InvalidParameterSpecException(s[1]);
		}

		byte[] iv = ((IvParameterSpec)paramSpec).getIV();
		if (iv.length != 8)
			throw new InvalidParameterSpecException(s[3]);

		this.iv = iv.clone();
	}

	/*
	 * String table, decoded at class load time.
	 */
	private static final String[] s;
	static
	{
		String[] values = new String[7];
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
					case 0: mask = '+'; break;
					case 1: mask = 'w'; break;
					case 2: mask = 'Y'; break;
					case 3: mask = '\u000E'; break;
					default: mask = '?'; break;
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
				case 5: target[i] = decoded; break;
				default: target[i] = decoded; target = values; i = 1; encoded="";  state = 0; continue;
			}
			break;
		}
		s = values;
	}

	/*
	 * Secret key Initialization Vector
	 */
	private byte[] iv;
}
