package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESKeySpec;

/**
 * This class implements a DES secret key factory.
 *
 *
 * @see java.security.spec.KeySpec
 * @see javax.crypto.spec.DESKeySpec
 */

public final class DESKeyFactory extends SecretKeyFactorySpi {

    public DESKeyFactory() {
        // Refuse to be instantiated unless the provider accepts this class.
        if (!IBMJCE.verifyClass(getClass())) {
            throw new SecurityException(strings[0]);
        }
    }

    /**
     * Generates a <code>SecretKey</code> object from the provided key
     * specification (key material).
     *
     * @param keySpec the specification (key material) of the secret key
     *
     * @return the secret key
     *
     * @exception InvalidKeySpecException if the key spec
     * cannot be used to generate a secret key.
     */
    protected SecretKey engineGenerateSecret(KeySpec keySpec)
	throws InvalidKeySpecException {
        DESKey key = null;
	if (keySpec == null || !(keySpec instanceof DESKeySpec)) {
	    throw new InvalidKeySpecException(strings[7]);
	} else {
	    try {
		DESKeySpec spec = (DESKeySpec)keySpec;
		key = new DESKey(spec.getKey());
	    } catch (InvalidKeyException ikey) {
	    }
	    return(key);
	}
    }

    /**
     * Returns a specification (key material) of the given key
     * in the requested format.
     *
     * @param key the key
     *
     * @param keySpec the requested format in which the key material
     * shall be returned
     *
     * @return the underlying key specification (key material) in the
     * requested format
     *
     * @exception InvalidKeySpecException if the requested key
     * specification is inappropriate for the given key (e.g., the algorithms
     * associated with the key do not match, or the given key cannot be
     * dissected in the requested format)
     */
    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
	throws InvalidKeySpecException {
	try {
	    if ((key == null) || !(key instanceof SecretKey) ||
		    !key.getAlgorithm().equalsIgnoreCase(strings[3]) ||
		    !key.getFormat().equalsIgnoreCase(strings[6])) {
		throw new InvalidKeySpecException(strings[5]);
	    } else {
		Class kClass = Class.forName(strings[2]);
		if (keySpec == null || !kClass.isAssignableFrom(keySpec)) {
		    throw new InvalidKeySpecException(strings[7]);
		}
		return (new DESKeySpec(key.getEncoded()));
	    }
	} catch (InvalidKeyException ikey) {
	    throw new InvalidKeySpecException(strings[1]);
	} catch (ClassNotFoundException cnfe) {
		throw new InvalidKeySpecException(strings[4] + cnfe.getMessage());
	}
    }

    /**
     * Translates a key object, whose provider may be unknown or
     * potentially untrusted, into a key object of this key factory.
     *
     * @param key a key object whose provider may be unknown or
     * potentially untrusted
     *
     * @return the translated key
     *
     * @exception InvalidKeyException if the given key cannot
     * be processed by this key factory.
     */
    protected SecretKey engineTranslateKey(SecretKey key)
	throws InvalidKeyException {
	try {
	    if ((key == null) ||
		    !key.getAlgorithm().equalsIgnoreCase(strings[3]) ||
		    !key.getFormat().equalsIgnoreCase(strings[6])) {
		throw new InvalidKeyException(strings[5]);
	    }
	    if (key instanceof DESKey) {
	        return(key);
	    } else {
		return (engineGenerateSecret((DESKeySpec)
			engineGetKeySpec(key, DESKeySpec.class)));
	    }
	} catch (InvalidKeySpecException ikse) {
	    throw new InvalidKeyException(strings[8]);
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
            "",
            "",
            "",
            "",
            "",
            ""
        };
        final int mask[] = { 13, 17, 123, 85, 77 };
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
