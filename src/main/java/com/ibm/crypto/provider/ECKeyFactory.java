/*
 * Builds this provider's EC private and public key objects from JCA key specs, accepting either
 * the DER encodings in PKCS8EncodedKeySpec and X509EncodedKeySpec or the component form in
 * ECPrivateKeySpec and ECPublicKeySpec. Checked key and parameter errors raised by the key
 * constructors are rethrown as InvalidKeySpecException with the same message. Converting a key
 * back to a spec and translating foreign keys are not supported and throw
 * UnsupportedOperationException.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class ECKeyFactory extends KeyFactorySpi 
{
// variables/constants
// --------------------------------------------------------------
	
	// strings
	private static final String[] strings;

// static methods
// --------------------------------------------------------------
	
	// builds the string table for the class
	static {
        String[] tempstrings = new String[3]; int index=0;

		tempstrings[index++] = "";
		tempstrings[index++] = "";
		tempstrings[index++] = "";
								
		strings = tempstrings;
	}

// class interface methods
// ------------------------------------------------------------

	protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
		try 
		{
			// The encoded bytes are parsed by the ECPrivateKey constructor, which also reports
			// malformed input through the exceptions caught below.
			if (keySpec instanceof PKCS8EncodedKeySpec) {
				byte[] keyData = ((PKCS8EncodedKeySpec)keySpec).getEncoded();	
				return new com.ibm.crypto.provider.ECPrivateKey(keyData);
			}
			else if (keySpec instanceof ECPrivateKeySpec) {
				ECParameterSpec params = ((ECPrivateKeySpec)keySpec).getParams();
				BigInteger     s       = ((ECPrivateKeySpec)keySpec).getS();
				return new com.ibm.crypto.provider.ECPrivateKey(s, params);
			}
			else {
				// Any other spec type is refused with the message in strings[2], which the
				// public-key path shares.
				throw new InvalidKeySpecException(strings[2]);
			}
		} 
		catch (InvalidKeyException e) { 
			// Only the message survives the rewrap; the original exception is not attached as a
			// cause.
			throw new InvalidKeySpecException(e.getMessage());
		}
		catch (InvalidParameterSpecException e) {
			throw new InvalidKeySpecException(e.getMessage());
		}
	}

	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
		try {
			// Mirrors the private path: X.509 bytes or a point W with its curve parameters go to
			// the ECPublicKey constructors.
			if (keySpec instanceof X509EncodedKeySpec) {
				byte[] keyData = ((X509EncodedKeySpec)keySpec).getEncoded();	
				return new com.ibm.crypto.provider.ECPublicKey(keyData);
			}
			else if (keySpec instanceof ECPublicKeySpec) {
				ECParameterSpec params = ((ECPublicKeySpec)keySpec).getParams();
				ECPoint         w      = ((ECPublicKeySpec)keySpec).getW();
				return new com.ibm.crypto.provider.ECPublicKey(w, params);
			}
			else {
				throw new InvalidKeySpecException(strings[2]);
			}

		} 
		catch (InvalidKeyException e) { 
			throw new InvalidKeySpecException(e.getMessage());
		}
		catch (InvalidParameterSpecException e) {
			throw new InvalidKeySpecException(e.getMessage());
		}
	}

	/**
	 * Throws an unchecked exception instead of the declared InvalidKeySpecException, so callers
	 * asking for any spec class get UnsupportedOperationException.
	 */
	protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
		throw new UnsupportedOperationException(strings[0]);
	}

	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		throw new UnsupportedOperationException(strings[1]);
	}
}
