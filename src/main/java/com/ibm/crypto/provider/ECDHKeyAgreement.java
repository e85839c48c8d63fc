/*
 * Implements elliptic-curve Diffie-Hellman as a JCE KeyAgreementSpi: engineInit takes this party's
 * EC private key and optional curve parameters, engineDoPhase takes the other party's EC public
 * key, and the engineGenerateSecret variants turn the two into a shared secret. The curve,
 * generator, order and cofactor fields are shared state that engineInit fills and engineDoPhase
 * checks the peer key against. The phaseDone flag enforces the call order: each secret needs a
 * doPhase first, and generating a secret clears the flag. The secret is the X coordinate of the
 * private scalar times the peer point, left-padded to the byte length of the curve order.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Elliptic Curve Diffie-Hellman key agreement.
 */
public class ECDHKeyAgreement extends KeyAgreementSpi implements KeyAgreementMarker 
{
// variables/constants
// --------------------------------------------------------------
	
	// strings
	private static final String[] strings;

	// elliptic curve parameter wrapper
	private ECParameterSpec params;

	// parameters
	private EllipticCurve curve = null;
	private ECPoint generator = null;
	private BigInteger order = null;
	/**
	 * Starts at 1 and is reset to 1 by engineInit; unlike the other parameters it is always
	 * compared exactly, with no null skip.
	 */
	private int cofactor = 1;

	// this party's private key value
	private BigInteger privateValue;

	// other party's public key point
	private ECPoint publicPoint;
	
	// whether a phase has been done since the last secret was generated
	private boolean phaseDone = false;

// static methods
// --------------------------------------------------------------
	
    // builds the string table for the class
    static {
        // Fills the 20 slots in order, so strings[i] holds the i-th assignment; the methods below
        // look up error messages and algorithm names by these indices.
        String[] tempstrings = new String[20]; int index=0;

		tempstrings[index++] = "";
		tempstrings[index++] = "";
		tempstrings[index++] = "";
		tempstrings[index++] = "";
		tempstrings[index++] = "";
		tempstrings[index++] = "";
		tempstrings[index++] = "";
		tempstrings[index++] = "";
		tempstrings[index++] = "";
		tempstrings[index++] = "";
		tempstrings[index++] = "";
		tempstrings[index++] = "";
		tempstrings[index++] = "";
		tempstrings[index++] = "";
		tempstrings[index++] = "";
		tempstrings[index++] = "";
		tempstrings[index++] = "";
		tempstrings[index++] = "";
		tempstrings[index++] = "";
		tempstrings[index++] = "";
		
		strings = tempstrings;
    }
	
// class interface methods
// ------------------------------------------------------------

	/**
	 * Fails with a SecurityException when the class does not pass the provider check.
	 */
	public ECDHKeyAgreement() {
		if(IBMJCE.verifyClass(this.getClass()) == false) {
			throw new SecurityException(strings[0]);
		}
	}

	// execute a phase of the agreement with the other party's public key
	protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException {
		// Only the standard ECPublicKey interface is accepted, since the method needs getParams
		// and getW from the peer key.
		java.security.interfaces.ECPublicKey eckey = null;

		if (key instanceof java.security.interfaces.ECPublicKey)
			eckey = (java.security.interfaces.ECPublicKey) key;
		else
			throw new InvalidKeyException(strings[5]);

		// A null curve, generator or order means engineInit has not completed successfully, so a
		// phase is refused with IllegalStateException.
		if ( curve != null && generator != null && order != null ) {
			EllipticCurve lcurve = eckey.getParams().getCurve();
			ECPoint lgenerator   = eckey.getParams().getGenerator();
			BigInteger lorder    = eckey.getParams().getOrder();
			int lcofactor        = eckey.getParams().getCofactor();

			// A null curve, generator or order in the peer key skips that comparison; any non-null
			// value must equal this party's.
			if ( lcurve != null && !curve.equals(lcurve) )
				throw new InvalidKeyException(strings[4]);
			else if ( lgenerator != null && !generator.equals(lgenerator) )
				throw new InvalidKeyException(strings[4]);
			else if ( lorder != null && !order.equals(lorder) )
				throw new InvalidKeyException(strings[4]);
			else if ( cofactor != lcofactor )
				throw new InvalidKeyException(strings[4]);
		}
		else
			throw new IllegalStateException(strings[2]);

		publicPoint = eckey.getW();
 		// Storing the point and setting phaseDone allows exactly one secret to be generated before
 		// another phase is needed.
 		phaseDone = true;
		
		// On a non-final phase, the secret just computed (which clears phaseDone) is used as an
		// unsigned scalar on the generator, and the resulting point is returned as a public key on
		// this curve for the next party.
		if (lastPhase == false) {
			byte[] secret = engineGenerateSecret();
			try {
				ECPoint w = ECUtils.scalarMultiply(new BigInteger(1,secret), generator, curve);
				return new ECPublicKey(w, new ECParameterSpec(curve,generator,order,cofactor));
			} catch ( InvalidParameterSpecException e ) {
				throw new InvalidKeyException(strings[3]);
			}
		}
		return null;
	}

	// generate the shared secret
	protected byte[] engineGenerateSecret() throws IllegalStateException {
		// Clearing the flag here means a second call without a new doPhase fails; the byte-buffer
		// variant relies on this and may set it back.
		if (phaseDone == false)
			throw new IllegalStateException(strings[1]);

		phaseDone = false;

		// The shared secret is the affine X coordinate of privateValue times the peer point; the Y
		// coordinate is not used.
		ECPoint sharedPoint = ECUtils.scalarMultiply(privateValue,  publicPoint, curve);
		BigInteger theShared = sharedPoint.getAffineX();

		byte[] theSecret = theShared.toByteArray();

		//
		// Drop the sign byte, then pad to the byte length of the order
		//
		if ( ((theShared.bitLength()) % 8) == 0 ) {
			// BigInteger.toByteArray adds a leading zero sign byte when the bit length is a
			// multiple of 8, e.g. X = 0x80 gives {0x00, 0x80}, which becomes {0x80}; X = 0 gives
			// {0x00}, which becomes an empty array.
			byte[] newSecret = new byte[theSecret.length-1];
			System.arraycopy(theSecret, 1, newSecret, 0, newSecret.length);
			theSecret = newSecret;
		}

		// The output length is the byte length of the order, e.g. a 256-bit order gives (256+7)/8
		// = 32, so a 31-byte X gets one leading zero byte.
		int size = (order.bitLength() + 7) / 8;

		if ( theSecret.length < size ) {
			byte newSecret[] = new byte[size];
			System.arraycopy(theSecret, 0, newSecret, size-theSecret.length, theSecret.length);
			theSecret = newSecret;
		}

		return theSecret;
	}

	// generate the shared secret
	protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {

		// Each supported name is matched case-insensitively against the strings table, except
		// strings[12], which must match exactly and returns the whole secret.
		if ( algorithm == null )
			throw new NoSuchAlgorithmException(strings[16]);

		byte[] theSecret = engineGenerateSecret();

		if (algorithm.equalsIgnoreCase(strings[11]))
			return new DESKey(theSecret);
		else if (algorithm.equalsIgnoreCase(strings[10]) || algorithm.equalsIgnoreCase(strings[17]))
			return new DESedeKey(theSecret);
		else if (algorithm.equalsIgnoreCase(strings[14])) {
                        // For strings[14] the key uses at most the first 56 bytes of the secret; a
                        // shorter secret is used whole.
                        int keysize = theSecret.length;
			if (keysize >= 56) keysize = 56; 
                        return(new SecretKeySpec(theSecret, 0, keysize, strings[14]));
        	}
		else if (algorithm.equalsIgnoreCase(strings[13])) {
                        // Scans AES_KEYSIZES from its last entry toward its first and keeps the
                        // first entry not larger than the secret length, using that many leading
                        // secret bytes as the key.
                        int bestsize = theSecret.length;
                        int expectedlength[] = AesKeySizes.AES_KEYSIZES;
                        int nextsize = expectedlength.length - 1;
                        SecretKeySpec newkey = null;

                        while ((newkey == null) && nextsize >= 0) {
                                if (bestsize >= expectedlength[nextsize]) {
                                        bestsize = expectedlength[nextsize];
                                        newkey = new SecretKeySpec(theSecret, 0, bestsize,
                                                                   strings[13]);
                                }
                                --nextsize;
                        }
                        // No listed size fits when the secret is shorter than every entry.
                        if (newkey == null) throw new InvalidKeyException(strings[15]);
                        return newkey;
		}
		else if (algorithm.equals(strings[12]))
		    return (new SecretKeySpec(theSecret, strings[12]));
		else
			throw new NoSuchAlgorithmException(strings[18]+algorithm);
	}

	// generate the shared secret
	protected int engineGenerateSecret(byte[] output, int offset) throws IllegalStateException, ShortBufferException {
		// This check runs before the output check, so a missing phase is reported as
		// IllegalStateException even when output is null.
		if (phaseDone == false)
			throw new IllegalStateException(strings[1]);

		if (output == null)
			throw new ShortBufferException(strings[19]);

		// Generating the secret clears phaseDone; on a short buffer the flag is set back so the
		// caller can retry with a larger array without repeating the phase.
		byte[] theSecret = engineGenerateSecret();
		if (output.length - offset < theSecret.length) {
			phaseDone = true;
			throw new ShortBufferException("output needs " + theSecret.length + " bytes");
		}
		System.arraycopy(theSecret, 0, output, offset , theSecret.length);
		return theSecret.length;
	}

	// initialize the agreement
	protected void engineInit(Key key, java.security.SecureRandom random) throws InvalidKeyException {
		try {
			// With a null spec the parameter checks in the three-argument init never throw
			// InvalidAlgorithmParameterException.
			engineInit(key, null, random);
		}
		catch ( InvalidAlgorithmParameterException e ) {
			// not thrown when no parameters are given
		}
	}

	// initialize the agreement
	protected void engineInit(Key key, AlgorithmParameterSpec spec, java.security.SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {

		// State is cleared first, so if any check below throws, the object stays uninitialized and
		// engineDoPhase refuses to run.
		phaseDone = false;  
		curve = null;
		generator = null;
		order = null;
		cofactor = 1;

		java.security.interfaces.ECPrivateKey eckey = null;

		if ( spec != null ) {
			if ((spec instanceof ECParameterSpec || spec instanceof ECGenParameterSpec) == false)
				throw new InvalidAlgorithmParameterException(strings[8]);
		}

		// A named-curve spec is resolved to full parameters through ECNamedCurve; an unknown name
		// yields null and is rejected.
		if ( spec instanceof ECGenParameterSpec ) {
			spec = ECNamedCurve.getECParameterSpec(((ECGenParameterSpec)spec).getName());

			if ( spec == null )
				throw new InvalidAlgorithmParameterException(strings[9]);
		}

		if (key instanceof java.security.interfaces.ECPrivateKey)
			eckey = (java.security.interfaces.ECPrivateKey) key;
		else
			throw new InvalidKeyException(strings[6]);

		// Spec values are loaded only so they can be compared with the key's parameters below.
		if ( spec != null ) {
			curve = ((ECParameterSpec)spec).getCurve();
			generator = ((ECParameterSpec)spec).getGenerator();
			order = ((ECParameterSpec)spec).getOrder();
			cofactor = ((ECParameterSpec)spec).getCofactor();
		}

		EllipticCurve lcurve = eckey.getParams().getCurve();
		ECPoint lgenerator   = eckey.getParams().getGenerator();
		BigInteger lorder    = eckey.getParams().getOrder();
		int lcofactor        = eckey.getParams().getCofactor();

		// Spec and key values are compared only where both are non-null, and the cofactor only
		// when a spec was given; if neither source supplies a curve, generator or order, the key
		// is rejected.
		if ( curve != null && lcurve != null && !curve.equals(lcurve) )
			throw new InvalidKeyException(strings[4]);
		else if ( generator != null && lgenerator != null && !generator.equals(lgenerator) )
			throw new InvalidKeyException(strings[4]);
		else if ( order != null && lorder != null && !order.equals(lorder) )
			throw new InvalidKeyException(strings[4]);
		else if ( spec != null && cofactor != lcofactor )
			throw new InvalidKeyException(strings[4]);
		else if ( (curve == null && lcurve == null) || (generator == null && lgenerator == null) || (order == null && lorder == null) )
			throw new InvalidKeyException(strings[7]);

		// The key's own parameters become the state used by every later phase and secret,
		// replacing any spec values.
		curve = lcurve;
		generator = lgenerator;
		order = lorder;
		cofactor = lcofactor;
		privateValue = eckey.getS();
	}
}
