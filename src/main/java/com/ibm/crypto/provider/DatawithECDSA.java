/*
 * Signs and verifies with ECDSA over input that is already a hash: engineUpdate only appends bytes
 * to a growing buffer, and the sign or verify step reads that buffer as the hash value z and then
 * empties it. engineInitSign or engineInitVerify must run first, because they load from the key
 * the curve, generator, order and field size that both later steps use. Signing draws a random
 * nonce k, forms R = k*G through ECUtils and DER-encodes the pair (r, s). Verification decodes (r,
 * s), range-checks both, and compares r with the x coordinate of u1*G + u2*Q. modInverse serves
 * both paths.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public class DatawithECDSA extends SignatureSpi
{

	private static final int STATE_NONE = 0;
	private static final int STATE_SIGN = 1;
	private static final int STATE_VERIFY = 2;
	private int mode = STATE_NONE;
	private static final int BUFFER_GROWTH = 256;
	private int bufferedLength = 0;
	/**
	 * Only the first bufferedLength bytes hold data; the rest is spare room for later updates.
	 */
	private byte[] buffer = new byte[BUFFER_GROWTH];
	private ECParameterSpec params;
	private EllipticCurve curve;
	private ECPoint generator;
	private BigInteger order;
	private int cofactor;
	/**
	 * Bit length of the curve's field, used as the bit size of each random draw for k and the
	 * blinding factor, so draws at or above the order are rejected and redrawn.
	 */
	private int fieldSize;
	private BigInteger privateS;
	private ECPoint publicW;

	public DatawithECDSA() throws NoSuchAlgorithmException, NoSuchProviderException
	{
	}

	/**
	 * Named parameters are not supported; getting or setting one throws.
	 */
	protected Object engineGetParameter(String param) throws InvalidParameterException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Only ECPrivateKey is accepted, and a key without curve parameters is rejected. Resetting
	 * bufferedLength drops any bytes left from an earlier operation.
	 */
	protected void engineInitSign(PrivateKey key) throws InvalidKeyException
	{
		if(!(key instanceof ECPrivateKey)) {
			throw new InvalidKeyException(messages[1] + key);
		}
		mode = STATE_SIGN;
		ECPrivateKey privateKey = (ECPrivateKey) key;
		privateS = privateKey.getS();
		params = privateKey.getParams();
		if(params == null) {
			throw new InvalidKeyException(messages[0]);
		}
		curve = params.getCurve();
		generator = params.getGenerator();
		order = params.getOrder();
		cofactor = params.getCofactor();
		fieldSize = curve.getField().getFieldSize();
		bufferedLength = 0;
	}

	/**
	 * Same as engineInitSign but keeps the public point W, which plays the role of Q in
	 * verification.
	 */
	protected void engineInitVerify(PublicKey key) throws InvalidKeyException
	{
		if(!(key instanceof ECPublicKey)) {
			throw new InvalidKeyException(messages[2] + key);
		}
		mode = STATE_VERIFY;
		ECPublicKey publicKey = (ECPublicKey) key;
		publicW = publicKey.getW();
		params = publicKey.getParams();
		if(params == null) {
			throw new InvalidKeyException(messages[0]);
		}
		curve = params.getCurve();
		generator = params.getGenerator();
		order = params.getOrder();
		cofactor = params.getCofactor();
		fieldSize = curve.getField().getFieldSize();
		bufferedLength = 0;
	}

	protected void engineSetParameter(String param, Object value) throws InvalidParameterException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Uses a new SecureRandom on every call; signWithRandom takes the random source as an
	 * argument.
	 */
	protected byte[] engineSign() throws SignatureException
	{
		return signWithRandom(new SecureRandom());
	}

	/**
	 * Copies the buffered bytes out as the hash and clears the buffer before any arithmetic, so
	 * the next operation starts empty. z keeps only the top bits that fit the order: a 32-byte
	 * hash with a 160-bit order is shifted right by 256 - 160 = 96 bits, while a 256-bit order
	 * shifts by 0.
	 */
	protected byte[] signWithRandom(SecureRandom random) throws SignatureException
	{
		byte[] hashBytes = new byte[bufferedLength];
		System.arraycopy(buffer, 0, hashBytes, 0, bufferedLength);
		bufferedLength = 0;

		// Generate a random integer k in the range 1 < k < order
		BigInteger k;
		do {
			// Each draw has fieldSize bits and is redrawn unless 1 < k < order, so 0 and 1 are
			// never used.
			k = new BigInteger(fieldSize, random);
		} while(!(k.compareTo(order) < 0 && k.compareTo(BigInteger.ONE) > 0));

		// R = k * G, with the scalar taken as k + order or k + 2 * order so that
		// its bit length is the same for every k
		BigInteger kScalar = k.add(order);
		// Adding order does not change k modulo order, so the point k*G is the same. With order 13
		// (4 bits), k = 2 gives 15, which still has 4 bits, so it becomes 28 (5 bits); k = 5 gives
		// 18, which already has 5 bits.
		if (kScalar.bitLength() <= order.bitLength()) {
			kScalar = kScalar.add(order);
		}
		ECPoint R = ECUtils.scalarMultiply(kScalar, generator, curve);

		// r = R.x mod order
		BigInteger r = R.getAffineX().mod(order);

		// z = integer value of hash, cut to the bit length of the order
		BigInteger z = new BigInteger(1, hashBytes).shiftRight(Math.max(0, hashBytes.length * 8 - order.bitLength()));

		// k^-1 mod order, computed as (k * b)^-1 * b for a random b in 1 <= b < order
		BigInteger blind;
		do {
			blind = new BigInteger(fieldSize, random);
		} while(!(blind.compareTo(order) < 0 && blind.signum() > 0));
		// (k*b mod n)^-1 * b equals k^-1 mod n. With n = 13, k = 2 and b = 3: k*b = 6, 6^-1 = 11,
		// and 11*3 = 33, which is 7 mod 13; check 2*7 = 14, which is 1 mod 13.
		BigInteger kInverse = modInverse(k.multiply(blind).mod(order), order).multiply(blind).mod(order);

		// zPlusRS = z + r * privateKeyInt
		BigInteger zPlusRS = z.add(r.multiply(privateS));

		// s = k^-1 * zPlusRS mod order
		BigInteger s = kInverse.multiply(zPlusRS).mod(order);

		// The signature is the pair (r, s)

		
		try {
			// The two INTEGERs are wrapped in a DER SEQUENCE (tag 0x30) to form the encoded
			// signature.
			DerOutputStream seq = new DerOutputStream(100);
			seq.putInteger(r);
			seq.putInteger(s);
			DerValue result = new DerValue((byte)0x30, seq.toByteArray());
			return result.toByteArray();
		} catch(IOException ie){
			// An encoding failure is reported as a SignatureException carrying messages[4].
			throw new SignatureException(messages[4]);
		}
	}

	/**
	 * Grows when the next byte would fill the array: with length 256 and 255 bytes held, the
	 * buffer becomes 255 + 256 = 511 bytes.
	 */
	protected void engineUpdate(byte b) throws SignatureException
	{
		if (buffer.length <= (bufferedLength + 1)) {
			byte[] newBuffer = new byte[bufferedLength + BUFFER_GROWTH];
			System.arraycopy(buffer, 0, newBuffer, 0, bufferedLength);
			buffer = newBuffer;
		}
		buffer[bufferedLength] = b;
		bufferedLength += 1;
	}

	/**
	 * The new size also covers the incoming chunk: with 10 bytes held and len 300, the buffer
	 * becomes 10 + 300 + 256 = 566 bytes.
	 */
	protected void engineUpdate(byte b[], int off, int len) throws SignatureException
	{
		if (buffer.length <= (bufferedLength + len)) {
			byte[] newBuffer = new byte[bufferedLength + len + BUFFER_GROWTH];
			System.arraycopy(buffer, 0, newBuffer, 0, bufferedLength);
			buffer = newBuffer;
		}

		System.arraycopy(b, off, buffer, bufferedLength, len);
		bufferedLength += len;
	}

	protected boolean engineVerify(byte[] signature) throws SignatureException
	{
		// The buffered length is read and reset before decoding, so even a malformed signature
		// leaves the buffer empty for the next call.
		int length = bufferedLength;
		bufferedLength = 0;
		BigInteger r = null;
		BigInteger s = null;

		try {
		// Decode the signature
		DerInputStream dis = new DerInputStream(signature);
		// Expects a two-element sequence; the first element is r and the second is s.
		DerValue[] parts = dis.getSequence(2);
		r = parts[0].getInteger();
		s = parts[1].getInteger();
		} catch(IOException ie){
			throw new SignatureException(messages[3] + ie);
		}

		// Perform the necessary checks
		if (r.compareTo(BigInteger.ZERO) <= 0) {
			// r and s must each lie in 1 .. order-1. Values outside that range return false
			// without any point arithmetic, and s can never be zero when it reaches modInverse.
			return false;
		}
		if (s.compareTo(BigInteger.ZERO) <= 0) {
			return false;
		}
		if (r.compareTo(order) >= 0) {
			return false;
		}
		if (s.compareTo(order) >= 0) {
			return false;
		}

		byte[] hashBytes = null;

		// No buffered data means there is no hash to check, so the result is false.
		if (length == 0) {
			return false;
		}
		
		// Only the bytes buffered since init or the last operation are used, cut to the order's
		// bit length in the same way as in signing.
		hashBytes = new byte[length];
		System.arraycopy(buffer, 0, hashBytes, 0, length);

		// z = integer value of hash, cut to the bit length of the order
		BigInteger z = new BigInteger(1, hashBytes).shiftRight(Math.max(0, hashBytes.length * 8 - order.bitLength()));

		// s^-1 mod order
		BigInteger sInverse = modInverse(s, order);

		// u1 = z * s^-1 mod order
		BigInteger u1 = z.multiply(sInverse).mod(order);

		// u2 = r * s^-1 mod order
		BigInteger u2 = r.multiply(sInverse).mod(order);

		
		// For a valid signature, u1 + u2*d equals k mod order, so u1*G + u2*Q equals the signer's
		// R.
		ECPoint u1G = ECUtils.scalarMultiply(u1, generator, curve);
		
		ECPoint u2Q = ECUtils.scalarMultiply(u2, publicW, curve);
		

		// Compute R' = (u1 * G) + (u2 * Q)
		ECPoint Rprime = ECUtils.addPoints(u1G, u2Q, curve);

		// r' = R'.x mod order
		BigInteger rPrime = Rprime.getAffineX().mod(order);

		// check r == r'
		return r.compareTo(rPrime) == 0;
	}

	/**
	 * Extended Euclid that tracks only the coefficient of k, so the result satisfies k*result = 1
	 * mod n. It needs gcd(k, n) = 1, and k = 0 makes the first divide throw ArithmeticException.
	 * Trace with n = 13 and k = 6: the quotient is 2, giving remainder 1 and coefficient -2; the
	 * quotient is then 6, giving remainder 0, so the loop stops with s0 = -2.
	 */
	private BigInteger modInverse(BigInteger k, BigInteger n) {
		// Implement modular inverse using Extended Euclidean Algorithm
		BigInteger r0 = n, r1 = k;
		BigInteger s0 = BigInteger.ZERO, s1 = BigInteger.ONE;

		do {
			BigInteger quotient = r0.divide(r1);
			BigInteger r2 = r0.subtract(quotient.multiply(r1));
			BigInteger s2 = s0.subtract(quotient.multiply(s1));

			r0 = r1;
			r1 = r2;
			s0 = s1;
			s1 = s2;
		} while (r1.compareTo(BigInteger.ZERO) > 0);

		// s0 can be negative, such as -2 in the trace above; mod n maps it into 0 .. n-1, giving
		// 11.
		return s0.mod(n);
	}


	/**
	 * Error text prefixes: index 0 is for missing key parameters, 1 and 2 are for the wrong
	 * private or public key type, 3 is for signature decoding and 4 is for signature encoding.
	 */
	private static final String[] messages;

	static
	{
		// Each pass XORs every character of the current input with a key picked by its position
		// mod 5 and stores the result in the next slot. step runs -1, 0, 1, 2, 3 to fill indices 0
		// to 4, and only then is the array published to messages.
		String[] decoded = new String[5];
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
						((pos%5)==0?37:((pos%5)==1?49:((pos%5)==2?123:((pos%5)==3?125:56)))));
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
					target = decoded;
					index = 2;
					encoded = "";
					step = 1;
					continue;
				case 1:
					target[index] = value;
					target = decoded;
					index = 3;
					encoded = "";
					step = 2;
					continue;
				case 2:
					target[index] = value;
					target = decoded;
					index = 4;
					encoded = "";
					step = 3;
					continue;
				case 3:
					target[index] = value;
					messages = decoded;
					break;
			}
			break;
		}
	}
}
