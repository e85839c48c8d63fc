/*
 * Produces and checks RSA signatures over bytes supplied through engineUpdate, which are buffered
 * and passed unhashed to RSAUtils as the digest. engineInitSign stores either every CRT component
 * or just the modulus and private exponent; engineInitVerify stores the modulus and public
 * exponent, and both reset the buffer. engineSign chooses RSAUtils.signCrt or RSAUtils.sign by
 * crtMode, while engineVerify calls RSAUtils.verify. Both consume and clear the buffered bytes.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public final class DatawithRSA extends SignatureSpi
{
	// The modulus, as a big integer
	private BigInteger modulus;
	// The public exponent, as a big integer
	private BigInteger publicExponent;
	// The private exponent, as a big integer
	private BigInteger privateExponent;
	// The prime p, as a big integer
	private BigInteger primeP;
	// The prime q, as a big integer
	private BigInteger primeQ;
	// The prime exponent p, as a big integer
	private BigInteger primeExponentP;
	// The prime exponent q, as a big integer
	private BigInteger primeExponentQ;
	// The Chinese Remainder Theorem coefficient, as a big integer
	private BigInteger crtCoefficient;
	// True if imported key was CRT, false otherwise
	private boolean crtMode;
	private String algorithmName = null;
	// Step by which the data buffer grows
	private static final int BUFFER_GROWTH = 256;
	private int bufferedLength = 0;
	private byte[] buffer = new byte[BUFFER_GROWTH];
	public DatawithRSA()
	{
	}

	/**
	 * Parameters are ignored: setting one does nothing and getting one returns null.
	 */
	protected void engineSetParameter(String param, Object value)
	{
	}

	protected Object engineGetParameter(String param)
	{
		return null;
	}

	/**
	 * RSAPrivateCrtKey extends RSAPrivateKey, so the CRT test must come first or CRT keys would
	 * take the plain branch.
	 */
	protected void engineInitSign(PrivateKey key) throws InvalidKeyException
	{
		if (key instanceof RSAPrivateCrtKey)
		{
			RSAPrivateCrtKey rsaKey = (RSAPrivateCrtKey) key;
			crtMode = true;
			modulus = rsaKey.getModulus();
			publicExponent = rsaKey.getPublicExponent();
			primeP = rsaKey.getPrimeP();
			primeQ = rsaKey.getPrimeQ();
			primeExponentP = rsaKey.getPrimeExponentP();
			primeExponentQ = rsaKey.getPrimeExponentQ();
			crtCoefficient = rsaKey.getCrtCoefficient();
			privateExponent = rsaKey.getPrivateExponent();
		}
		else if (key instanceof RSAPrivateKey)
		{
			RSAPrivateKey rsaKey = (RSAPrivateKey) key;
			crtMode = false;
			modulus = rsaKey.getModulus();
			privateExponent = rsaKey.getPrivateExponent();
		}
		else
		{
			// Any other key type is rejected, with the key appended to messages[0].
			throw new InvalidKeyException(messages[0] + key);
		}
		bufferedLength = 0;
	}

	protected void engineInitVerify(PublicKey key) throws InvalidKeyException
	{
		if (!(key instanceof RSAPublicKey))
		{
			throw new InvalidKeyException(messages[1] + key);
		}
		RSAPublicKey rsaKey = (RSAPublicKey) key;
		modulus = rsaKey.getModulus();
		publicExponent = rsaKey.getPublicExponent();
		bufferedLength = 0;
	}

	/**
	 * Same growth rule as the array form: the buffer grows by 256 bytes once it would become full.
	 */
	protected void engineUpdate(byte b)
	{
		if (buffer.length <= (bufferedLength + 1))
		{
			byte[] newBuffer = new byte[bufferedLength + BUFFER_GROWTH];
			System.arraycopy(buffer, 0, newBuffer, 0, bufferedLength);
			buffer = newBuffer;
		}
		buffer[bufferedLength] = b;
		bufferedLength += 1;
	}

	protected void engineUpdate(byte b[], int off, int len)
	{
		if (buffer.length <= (bufferedLength + len))
		{
			byte[] newBuffer = new byte[bufferedLength + len + BUFFER_GROWTH];
			System.arraycopy(buffer, 0, newBuffer, 0, bufferedLength);
			buffer = newBuffer;
		}

		System.arraycopy(b, off, buffer, bufferedLength, len);
		bufferedLength += len;
	}

	protected byte[] engineSign() throws SignatureException
	{
		// Set default parameters
		int hashOffset = 0;
		byte[] digest = null;
		byte[][] mod = new byte[2][];
		// toByteArray gives big-endian two's complement, which may start with an extra zero byte
		// when the top bit is set.
		mod[0] = modulus.toByteArray();
		mod[1] = privateExponent.toByteArray();
		int hashLen = 36;

		// Both branches copy exactly bufferedLength bytes and end with hashLen equal to it: 36
		// buffered bytes give a 36-byte digest, and 20 give a 20-byte digest with hashLen 20.
		if (bufferedLength == hashLen) {
			digest = new byte[hashLen];
			System.arraycopy(buffer, hashOffset, digest, 0, hashLen);
		} else {
			digest = new byte[bufferedLength];
			System.arraycopy(buffer, hashOffset, digest, 0, bufferedLength);
			hashLen = bufferedLength;
		}

		bufferedLength = 0;

		// CRT keys are signed with all of their components; the other keys are signed with the
		// modulus and private exponent in the mod array.
		if (crtMode)
			return RSAUtils.signCrt(modulus, publicExponent, privateExponent, primeP,
				primeQ, primeExponentP, primeExponentQ, crtCoefficient,
				digest, 0, hashLen, null, true);

		return RSAUtils.sign(mod, digest, 0, hashLen, null);
	}

	protected boolean engineVerify(byte[] sigBytes) throws SignatureException
	{
		// Set default parameters
		int hashOffset = 0;
		byte[] digest = null;
		byte[][] mod = new byte[2][];
		mod[0] = modulus.toByteArray();
		mod[1] = publicExponent.toByteArray();
		int hashLen = 36;

		if (bufferedLength == hashLen) {
			digest = new byte[hashLen];
			System.arraycopy(buffer, hashOffset, digest, 0, hashLen);
		} else {
			// Empty input returns false without calling RSAUtils. This check sits only in this
			// branch, since 0 never equals 36.
			if (bufferedLength == 0)
				return false;

			digest = new byte[bufferedLength];
			System.arraycopy(buffer, hashOffset, digest, 0, bufferedLength);
			hashLen = bufferedLength;
		}

		bufferedLength = 0;

		// The whole signature array is passed, from offset 0 to its full length.
		return RSAUtils.verify(mod, digest, 0, hashLen, sigBytes, 0,
			sigBytes.length, false, null);
	}


	/**
	 * Error text prefixes: index 0 is for an unsupported private key, and index 1 is for an
	 * unsupported public key.
	 */
	private static final String[] messages;
	static
	{
		// Same decoding loop as DatawithECDSA with its own five-value key; it fills two slots and
		// then publishes them to messages.
		String[] decoded = new String[2];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int step = -1;
		while (true)
		{
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			for (int pos = 0; length>pos; pos++)
				chars[pos] =
					(char)(chars[pos]^
						((pos%5)==0?52:((pos%5)==1?14:((pos%5)==2?114:((pos%5)==3?123:120)))));
			String value = new String(chars).intern();
			switch (step)
			{
				default:
					target[index] = value;
					target = decoded;
					index = 1;
					encoded = "";
					step = 0;
					continue;
				case 0:
					target[index] = value;
					messages = decoded;
					break;
			}
			break;
		}
	}
}
