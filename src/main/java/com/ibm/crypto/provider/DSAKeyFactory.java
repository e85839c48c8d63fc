package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * This class implements the KeyFactory for DSA keys.
 */
public class DSAKeyFactory extends KeyFactorySpi {

    /**
     * Generate private key object from provided key specification (key material).
     *
     * @param keySpec key specification.
     *
     * @return a private key.
     *
     * @exception InvalidKeySpecException if the key specification is invalid.
     */
    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
	try {
	    if (keySpec instanceof DSAPrivateKeySpec) {
		// Get the parameters
		DSAPrivateKeySpec dsaPrivateKeySpec = (DSAPrivateKeySpec)keySpec;
		BigInteger p = dsaPrivateKeySpec.getP();
		BigInteger q = dsaPrivateKeySpec.getQ();
		BigInteger g = dsaPrivateKeySpec.getG();
		BigInteger x = dsaPrivateKeySpec.getX();

		// Create an DSA private key out of the parameters
		try {
		    return new DSAPrivateKey(x, p, q, g);
		} catch (Exception exception) {
		    throw new InvalidKeySpecException(strings[8] + exception);
		}
	    } else if (keySpec instanceof PKCS8EncodedKeySpec) {
		return new DSAPrivateKey(((PKCS8EncodedKeySpec)keySpec).getEncoded());
	    } else {
		throw new InvalidKeySpecException(strings[7]);
	    }
	} catch (InvalidKeyException exception) {
	    throw new InvalidKeySpecException(strings[8] + exception);
	}
    }

    /**
     * Generate public key object from provided key specification (key material).
     *
     * @param keySpec key specification.
     *
     * @return a public key.
     *
     * @exception InvalidKeySpecException if the key specification is invalid.
     */
    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
	try {
	    if (keySpec instanceof DSAPublicKeySpec) {
		// Get the parameters
		DSAPublicKeySpec dsaPublicKeySpec = (DSAPublicKeySpec)keySpec;
		BigInteger p = dsaPublicKeySpec.getP();
		BigInteger q = dsaPublicKeySpec.getQ();
		BigInteger g = dsaPublicKeySpec.getG();
		BigInteger y = dsaPublicKeySpec.getY();

		// Create an DSA public key out of the parameters
		try {
		    return new DSAPublicKey(y, p, q, g);
		} catch (Exception exception) {
		    throw new InvalidKeySpecException(strings[8] + exception);
		}
	    } else if (keySpec instanceof X509EncodedKeySpec) {
		return new DSAPublicKey(((X509EncodedKeySpec)keySpec).getEncoded());
	    } else {
		throw new InvalidKeySpecException(strings[7]);
	    }
	} catch (InvalidKeyException exception) {
	    throw new InvalidKeySpecException(strings[8] + exception);
	}
    }

    /**
     * Get a KeySpec object which contains the key's information.
     *
     * @param key the key to put into the key specification.
     * @param keySpec the KeySpec class of which key information is desired.
     *
     * @return a key specification.
     *
     * @exception InvalidKeySpecException if an error occurs.
     */
    @Override
    protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
	try {
	    if (key instanceof java.security.interfaces.DSAPublicKey) {
		Class dsaSpec = Class.forName(strings[6]);
		Class x509Spec = Class.forName(strings[1]);

		//  See which spec the user wants
		if (dsaSpec.isAssignableFrom(keySpec)) {
		    DSAParams dsaParams = ((java.security.interfaces.DSAPublicKey)key).getParams();
		    return new DSAPublicKeySpec(((java.security.interfaces.DSAPublicKey)key).getY(), dsaParams.getP(), dsaParams.getQ(), dsaParams.getG());
		} else if (x509Spec.isAssignableFrom(keySpec)) {
		    return new X509EncodedKeySpec(key.getEncoded());
		} else {
		    throw new InvalidKeySpecException(strings[2]);
		}
	    } else if (key instanceof java.security.interfaces.DSAPrivateKey) {
		Class dsaSpec = Class.forName(strings[0]);
		Class pkcsSpec = Class.forName(strings[5]);

		//  See which spec the user wants
		if (dsaSpec.isAssignableFrom(keySpec)) {
		    DSAParams dsaParams = ((java.security.interfaces.DSAPrivateKey)key).getParams();
		    return new DSAPrivateKeySpec(((java.security.interfaces.DSAPrivateKey)key).getX(), dsaParams.getP(), dsaParams.getQ(), dsaParams.getG());
		} else if (pkcsSpec.isAssignableFrom(keySpec)) {
		    return new PKCS8EncodedKeySpec(key.getEncoded());
		} else {
		    throw new InvalidKeySpecException(strings[2]);
		}
	    } else {
		throw new InvalidKeySpecException(strings[4]);
	    }
	} catch (ClassNotFoundException exception) {
	    throw new InvalidKeySpecException(strings[3] + exception.getMessage());
	}
    }

    /**
     * This function translates a key from any provider into a key which
     * can be used by this provider.
     *
     * @param key the key to translate.
     *
     * @return a key which can be used by this provider.
     *
     * @exception InvalidKeyException if the key can't be used by this provider.
     */
    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
	try {
	    if (key instanceof java.security.interfaces.DSAPublicKey) {
		return (((key instanceof DSAPublicKey) ? key : engineGeneratePublic((DSAPublicKeySpec)engineGetKeySpec(key, DSAPublicKeySpec.class))));
	    } else if (key instanceof java.security.interfaces.DSAPrivateKey) {
		return (((key instanceof DSAPrivateKey) ? key : engineGeneratePrivate((DSAPrivateKeySpec)engineGetKeySpec(key, DSAPrivateKeySpec.class))));
	    } else {
		throw new InvalidKeyException(strings[10]);
	    }
	} catch (InvalidKeySpecException exception) {
	    throw new InvalidKeyException(strings[9] + exception.getMessage());
	}
    }

    private static final String[] strings;

    /**
    * Decodes the string table.
    */
    static {
        String[] table = new String[11];
        String buffer = "";
        int mask = -1;
        decode:
        while (true) {
            char[] setup = buffer.toCharArray();
            int length = setup.length;
            int i = 0;
            while (i < length) {
                switch(i % 5) {
                  case 0:
                    setup[i] ^= 0x58;
                    break;
                  case 1:
                    setup[i] ^= 0x6e;
                    break;
                  case 2:
                    setup[i] ^= 0x30;
                    break;
                  case 3:
                    setup[i] ^= 0x5c;
                    break;
                  case 4:
                    setup[i] ^= 0x7;

                }
                i += 1;
            }
            String value = (new String(setup)).intern();
            switch(mask) {
              case 0:
                table[1] = value;
                buffer = "";
                mask = 1;
                break;
              case 1:
                table[2] = value;
                buffer = "";
                mask = 2;
                break;
              case 2:
                table[3] = value;
                buffer = "";
                mask = 3;
                break;
              case 3:
                table[4] = value;
                buffer = "";
                mask = 4;
                break;
              case 4:
                table[5] = value;
                buffer = "";
                mask = 5;
                break;
              case 5:
                table[6] = value;
                buffer = "";
                mask = 6;
                break;
              case 6:
                table[7] = value;
                buffer = "";
                mask = 7;
                break;
              case 7:
                table[8] = value;
                buffer = "";
                mask = 8;
                break;
              case 8:
                table[9] = value;
                buffer = "";
                mask = 9;
                break;
              case 9:
                table[10] = value;
                break decode;
              default:
                table[0] = value;
                buffer = "";
                mask = 0;
            }
        }
        strings = table;
    }
}
