package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;

/**
 * This class generates a DES key for use with the Data Encryption Standard
 * algorithm.
 *
 *
 * @see java.security.spec.AlgorithmParameterSpec
 * @see javax.crypto.spec.DESKeySpec
 */

public final class DESKeyGenerator extends KeyGeneratorSpi {

    /**
     * Secure random number variable.
     */
    private SecureRandom secureRandom = null;

    /**
     * Creates the generator if the provider accepts this class.
     */
    public DESKeyGenerator() {
        // Refuse to be instantiated unless the provider accepts this class.
        if (!IBMJCE.verifyClass(getClass())) {
            throw new SecurityException(strings[3]);
        }
    }

    /**
     * Initializes this key generator.
     *
     * @param random the source of randomness for this generator
     */
    protected void engineInit(SecureRandom random) {
	secureRandom = random;
    }

    /**
     * Initializing with a parameter set is not supported.
     *
     * @param params the key generation parameters
     *
     * @param random (this parameter is ignored).
     *
     * @exception InvalidAlgorithmParameterException always (here we don't
     * use any parameter spec).
     */
    protected void engineInit(AlgorithmParameterSpec params,
	    SecureRandom random)
	throws InvalidAlgorithmParameterException {
	throw new InvalidAlgorithmParameterException(strings[2]);
    }

    /**
     * Initializes the key generator for a certain keysize using
     * the given source of randomness (and a default parameter set).
     *
     * @param keysize the keysize. This is an algorithm-specific
     * metric, such as modulus length, specified in number of bits. This
     * parameter must equal 56, since DES keys are always 56 bits long.
     *
     * @param random the source of randomness for this generator
     *
     * @exception InvalidParameterException if the keysize is wrong
     */
    protected void engineInit(int keysize, SecureRandom random) {
	if (keysize != 56) {
	    throw new InvalidParameterException(strings[1]);
	}
	engineInit(random);
    }

    /**
     * Generates a DES key.
     *
     * @return the new key
     */
    protected SecretKey engineGenerateKey() {
        DESKey key = null;
	if (secureRandom == null) {
	    try {
		secureRandom = SecureRandom.getInstance(strings[0]);
	    } catch (NoSuchAlgorithmException nsa) {
		secureRandom = new SecureRandom();
	    }
	}

	try {
	    byte keyBytes[] = new byte[8];
	    do {
		secureRandom.nextBytes(keyBytes);
		setParityBit(keyBytes, 0);
	    } while (DESKeySpec.isWeak(keyBytes, 0));
	    key = new DESKey(keyBytes);
	} catch (InvalidKeyException ikey) {
	}
        return(key);
    }

    static void setParityBit(byte[] bytes, int offset) {
	// Sets odd parity in the low bit of the 8 bytes starting at offset
	if (bytes == null)
	    return;
	int count = 0;
	while (count < 8) {
	    int value = bytes[offset] & 0x000000FE;
	    bytes[offset++] =
		(byte)(value | (Integer.bitCount(value) & 0x00000001) ^ 1);
	    count++;
	}
    }


    /**********************************************************************/

    private static final String[] strings = load_strings();

    // Each entry is XOR-masked with a repeating five-value key.
    private static final String[] load_strings() {
        final String encoded[] = {
            "",
            "",
            "",
            ""
        };
        final int mask[] = { 106, 3, 93, 7, 67 };
        final String decoded[] = new String[encoded.length];
        for (int j = 0; j < encoded.length; j++) {
            char[] chars = encoded[j].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ mask[k % 5]);
            }
            decoded[j] = new String(chars).intern();
        }
        return decoded;
    }

}
