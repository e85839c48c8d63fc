package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class ConstructKeys {

    /**
     * Constructs a public key from its encoding.
     *
     * @param encodedKey the encoding of a public key
     *
     * @exception InvalidKeyException on incorrect key
     * @exception NoSuchAlgorithmException on unsupported algorithm
     */
    static final PublicKey generatePublicKey(byte[] encodedKey, String algName)
                                        throws InvalidKeyException,
                                               NoSuchAlgorithmException {
        PublicKey key = null;
        KeyFactory kf;
        // Try the named provider first
        try {
            kf = KeyFactory.getInstance(algName, strings[0]);
            key = kf.generatePublic(new X509EncodedKeySpec(encodedKey));
            return key;
        } catch(NoSuchAlgorithmException | NoSuchProviderException nsae) {
            // If cannot find, try other providers
            try {
                kf = KeyFactory.getInstance(algName);
                key = kf.generatePublic(new X509EncodedKeySpec(encodedKey));
                return key;
            } catch (NoSuchAlgorithmException nsae2) {
                throw new NoSuchAlgorithmException(strings[2] + algName + strings[1]);
            } catch (InvalidKeySpecException ikse2) {
                throw new InvalidKeyException("cannot construct public key", ikse2);
            }
        } catch(InvalidKeySpecException ikse) {
            throw new InvalidKeyException("cannot construct public key", ikse);
        }
    }

    /**
     * Constructs a private key from its encoding.
     *
     * @param encodedKey the encoding of a private key
     *
     * @exception InvalidKeyException on incorrect key
     * @exception NoSuchAlgorithmException on unsupported algorithm
     */
    static final PrivateKey generatePrivateKey(byte[] encodedKey, String algName)
                                        throws InvalidKeyException,  
                                               NoSuchAlgorithmException {
        PrivateKey key = null;
        KeyFactory kf;
        // Try the named provider first
        try {
            kf = KeyFactory.getInstance(algName, strings[0]);
            return kf.generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
        } catch(NoSuchAlgorithmException | NoSuchProviderException nsae) {
            // If cannot find, try other providers
            try {
                kf = KeyFactory.getInstance(algName);
                key = kf.generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
            } catch (NoSuchAlgorithmException nsae2) {
                throw new NoSuchAlgorithmException(strings[2] + algName + strings[1]);
            } catch (InvalidKeySpecException ikse2) {
                throw new InvalidKeyException("cannot construct private key", ikse2);
            }
        } catch(InvalidKeySpecException ikse) {
            throw new InvalidKeyException("cannot construct private key", ikse);
        }
        return key;
    }


    /**
     * Constructs a secret key from its encoding.
     */
    static final SecretKey generateSecretKey(byte[] encodedKey, String algName) {
        return new SecretKeySpec(encodedKey, algName);
    }


    /**
     * Constructs a key of the given type (1 public, 2 private, 3 secret)
     * from its encoding.
     */
    static final Key generateKey(byte[] encodedKey, String algName, int keytype)
                                        throws InvalidKeyException, 
                                               NoSuchAlgorithmException {
        Key key = null;
        switch(keytype) {
            case Cipher.PUBLIC_KEY:
                key = ConstructKeys.generatePublicKey(encodedKey, algName);
                break;
            case Cipher.PRIVATE_KEY:
                key = ConstructKeys.generatePrivateKey(encodedKey, algName);
                break;
            case Cipher.SECRET_KEY:
                key = ConstructKeys.generateSecretKey(encodedKey, algName);
                break;
            default:
                // Leave as null;
        }

        return key;
    }


    /**********************************************************************/

    private static final String[] strings = load_strings();

    // Each entry is XOR-masked with a repeating five-value key.
    private static final String[] load_strings() {
        final String encoded[] = {
            "",
            "",
            ""
        };
        final int mask[] = { 32, 28, 94, 84, 36 };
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
