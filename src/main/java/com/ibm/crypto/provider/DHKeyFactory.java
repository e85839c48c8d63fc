/*
 * Converts Diffie-Hellman keys between key objects and key specs as a KeyFactorySpi. Public keys
 * are built from a DHPublicKeySpec or an X.509 encoding, and private keys from a DHPrivateKeySpec
 * or a PKCS#8 encoding, in both cases as this package's DHPublicKey and DHPrivateKey.
 * engineGetKeySpec goes the other way, and engineTranslateKey chains it with the generate methods
 * to rebuild a foreign DH key as a local one. Failures are rethrown as the exception type each
 * method declares, with messages from STRINGS.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

public final class DHKeyFactory extends KeyFactorySpi
{
    /**
     * Holds messages and spec class names for this class; the static initializer fills it.
     */
    private static final String[] STRINGS;
    
    public DHKeyFactory()
    {
        // Throws SecurityException when verifyClass rejects this class.
        if (!IBMJCE.verifyClass(getClass())) {
            throw new SecurityException (STRINGS[7]);
        }
    }

    protected PublicKey engineGeneratePublic(java.security.spec.KeySpec keySpec) 
    throws InvalidKeySpecException
    {
        try
        {
            // A parameter spec supplies y, p and g directly, while an X.509 spec hands its encoded
            // bytes to the DHPublicKey constructor to parse.
            if (keySpec instanceof DHPublicKeySpec) {
	        DHPublicKeySpec dhSpec = 
                    (DHPublicKeySpec)keySpec;
                return new DHPublicKey (dhSpec.getY(),
                    dhSpec.getP(), dhSpec.getG());
            } else if (keySpec instanceof X509EncodedKeySpec) {
	        return new DHPublicKey (((X509EncodedKeySpec)keySpec).getEncoded());
            } else {
                throw new InvalidKeySpecException (STRINGS[2]);
            }
        }
        catch (InvalidKeyException e)
        {
            // A key that the constructor rejects gets the same message as an unsupported spec
            // type, and the original message is dropped.
            throw new InvalidKeySpecException (STRINGS[2]);
        }
    }

    protected PrivateKey engineGeneratePrivate(java.security.spec.KeySpec keySpec)
    throws InvalidKeySpecException
    {
        try
        {
            if (keySpec instanceof DHPrivateKeySpec) {
	        DHPrivateKeySpec dhSpec =
                    (DHPrivateKeySpec)keySpec;
                return new DHPrivateKey(dhSpec.getX(),
                    dhSpec.getP(), dhSpec.getG());
            } else if (keySpec instanceof PKCS8EncodedKeySpec) {
                // PKCS#8 bytes are parsed by the DHPrivateKey constructor, and its
                // InvalidKeyException is mapped as for public keys.
                return new DHPrivateKey (((PKCS8EncodedKeySpec)keySpec).getEncoded());
            } else {
                throw new InvalidKeySpecException (STRINGS[2]);
            }
        } catch (InvalidKeyException e)
        {
            throw new InvalidKeySpecException (STRINGS[2]);
        }
    }

    protected java.security.spec.KeySpec engineGetKeySpec(Key key,
        Class keySpec) throws InvalidKeySpecException
    {
        try
        {
            if (key instanceof javax.crypto.interfaces.DHPublicKey) {
                // Spec classes are looked up by the names in STRINGS. isAssignableFrom accepts a
                // keySpec that is the looked-up class itself or any subclass of it.
                Class dhSpecClass = Class.forName (STRINGS[4]);
                Class x509SpecClass = Class.forName (STRINGS[0]);

                if (dhSpecClass.isAssignableFrom (keySpec)) {
                    javax.crypto.interfaces.DHPublicKey dhKey = 
		        (javax.crypto.interfaces.DHPublicKey)key;
                    DHParameterSpec dhParams = 
		        dhKey.getParams();
                    return new DHPublicKeySpec(dhKey.getY(),
                        dhParams.getP(), dhParams.getG());
                } else if (x509SpecClass.isAssignableFrom (keySpec)) {
                    return new X509EncodedKeySpec (key.getEncoded());
                } else {
                    throw new InvalidKeySpecException (STRINGS[2]);
                }

            } else if (key instanceof javax.crypto.interfaces.DHPrivateKey) {
                Class dhSpecClass = Class.forName (STRINGS[3]);
                Class pkcs8SpecClass = Class.forName (STRINGS[6]);

                if (dhSpecClass.isAssignableFrom (keySpec)) {
                    javax.crypto.interfaces.DHPrivateKey dhKey = 
		        (javax.crypto.interfaces.DHPrivateKey)key;
                    DHParameterSpec dhParams = 
		        dhKey.getParams();
                    return new DHPrivateKeySpec(dhKey.getX(),
                        dhParams.getP(), dhParams.getG());
                } else if (pkcs8SpecClass.isAssignableFrom (keySpec)) {
		    return new PKCS8EncodedKeySpec (key.getEncoded());
                } else {
                    throw new InvalidKeySpecException (STRINGS[2]);
                }
            } else {
                throw new InvalidKeySpecException (STRINGS[1]);
            }
        } catch (ClassNotFoundException e)
        {
            // A spec class name that cannot be loaded is reported with the loader's message
            // appended.
            throw new InvalidKeySpecException
		(STRINGS[5] + e.getMessage());
        } 
    }

    protected Key engineTranslateKey(Key key) throws InvalidKeyException
    {
        try
        {
            if (key instanceof javax.crypto.interfaces.DHPublicKey) {
        
                // A key already of this package's class is returned as the same object. Any other
                // DH key is taken apart through its spec and rebuilt, so a successful result has
                // the local class.
                if (key instanceof DHPublicKey) {
                    return key;
                } else {
                    DHPublicKeySpec dhSpec = 
                        (DHPublicKeySpec)engineGetKeySpec (key,
                            DHPublicKeySpec.class);
                    return engineGeneratePublic (dhSpec);
                }

            } else if (key instanceof javax.crypto.interfaces.DHPrivateKey) {
        
                if (key instanceof DHPrivateKey) {
                    return key;
                } else {
                    DHPrivateKeySpec dhSpec = 
		        (DHPrivateKeySpec)engineGetKeySpec (key,
                            DHPrivateKeySpec.class);
                    return engineGeneratePrivate (dhSpec);
                }
            } else {
                throw new InvalidKeyException (STRINGS[9]);
            }
        } catch (InvalidKeySpecException e)
        {
            // Any spec-level failure in the round trip becomes an InvalidKeyException with one
            // fixed message.
            throw new InvalidKeyException (STRINGS[8]);
        } 
    }

    // decodes the obfuscated string table
    static {
        // Each character is XORed with a mask chosen by its index modulo 5 from 89, 44, 11, 2, 38,
        // repeating every five characters; index 6, for instance, uses 44. Each result is interned
        // and stored at the same index in STRINGS.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] cs = encoded[n].toCharArray();
            for (int j = 0; j < cs.length; j++) {
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 89;
                        break;
                    case 1:
                        mask = 44;
                        break;
                    case 2:
                        mask = 11;
                        break;
                    case 3:
                        mask = 2;
                        break;
                    default:
                        mask = 38;
                        break;
                }
                cs[j] = (char)(cs[j] ^ mask);
            }
            STRINGS[n] = new String(cs).intern();
        }
    }
}
