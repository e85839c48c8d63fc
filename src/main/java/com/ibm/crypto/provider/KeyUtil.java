/*
 * Derives a bit size for keys of several families and checks Diffie-Hellman public values against
 * their modulus. getKeySize tries the key's own length() first, then falls back to a per-type
 * measure, and returns -1 when nothing applies. Both validate overloads reject null, send
 * Diffie-Hellman public keys or specs to checkDhParams, and accept everything else unchecked.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

public final class KeyUtil {
    /**
     * Read by index: 0 and 4 are null-argument messages, 1 is the secret-key format required by
     * getKeySize, 2 and 3 are range-failure messages.
     */
    private static final String[] strings;
    
    public static final int getKeySize(Key key) {
        int ksize = -1;
        if (key instanceof Length) {
            try {
                // An UnsupportedOperationException or a negative result leaves the type-based
                // checks below to decide.
                ksize = ((Length)key).length();
            } catch(UnsupportedOperationException e) {}
            if (ksize >= 0) return ksize;
        }
        if (key instanceof SecretKey) {
            String format = ((SecretKey)key).getFormat();
            // Any other format, null included, returns -1 without reading the key bytes.
            if (!strings[1].equals(format)) return ksize;
            if (((SecretKey)key).getEncoded()!=null) {
                // Byte count times eight, so a 16-byte encoding gives 128.
                ksize=((SecretKey)key).getEncoded().length * 8;
            }
        } else if (key instanceof RSAKey) {
            // RSA is sized by modulus bits, so a 2048-bit modulus gives 2048; EC uses the curve
            // order, DSA and DH the prime p.
            ksize = ((RSAKey)key).getModulus().bitLength();
        } else if (key instanceof ECKey){
            ksize = ((ECKey)key).getParams().getOrder().bitLength();
        } else if (key instanceof DSAKey){
            ksize = ((DSAKey) key).getParams().getP().bitLength();
        } else if (key instanceof DHKey){
            ksize = ((DHKey) key).getParams().getP().bitLength();
        } else return ksize;
        return ksize;
    }	

    public static final void validate(Key key) throws InvalidKeyException {
        if (key == null)
            throw new NullPointerException(strings[4]);
        if (key instanceof DHPublicKey) {
            checkDhPublicKey((DHPublicKey) key);
        }
        // currently just support DH
    }

    public static final void validate(KeySpec keySpec) throws InvalidKeyException {
        if (keySpec == null)
            throw new NullPointerException(strings[0]);

        if (keySpec instanceof DHPublicKeySpec)
            checkDhPublicKeySpec((DHPublicKeySpec) keySpec);
    }

    private static void checkDhPublicKey(DHPublicKey dhPublicKey) throws InvalidKeyException {
        DHParameterSpec dhParams = dhPublicKey.getParams();
        checkDhParams(dhParams.getP(), dhParams.getG(), dhPublicKey.getY());
    }

    private static void checkDhPublicKeySpec(DHPublicKeySpec dhPublicKeySpec) throws InvalidKeyException {
        checkDhParams(dhPublicKeySpec.getP(), dhPublicKeySpec.getG(), dhPublicKeySpec.getY());
    }

    private static void checkDhParams(BigInteger p, BigInteger g, BigInteger y) throws InvalidKeyException {
        // Accepts y only strictly between 1 and p-1; with p = 23, values 2 through 21 pass, while
        // 1 and 22 fail with different messages.
        BigInteger pMinusOne = p.subtract(BigInteger.ONE);
        if (y.compareTo(BigInteger.ONE) <= 0)
            throw new InvalidKeyException(strings[2]);

        if (y.compareTo(pMinusOne) >= 0)
            throw new InvalidKeyException(strings[3]);
    }
    
    // decodes the obfuscated string table
    static {
        String[] s = new String[5];
        String t = "";
        int i = -1;
        decode:
        while(true) {
            char[] ac = t.toCharArray();
            for (int j = 0, k = ac.length; j < k; j++) {
                // The key char index wraps at five, so the sixth char reuses the first key char.
                ac[j] ^= "+!]$I".charAt(j % "+!]$I".length());
            }
            t = new String(ac);
            t = t.intern();
            // The first pass, with i at -1, takes default and fills s[0]; each later pass fills
            // the next slot until case 3 publishes the array and exits.
            switch (i) {
                default:
                    s[0] = t;
                    t = "";
                    i = 0;
                    break;
                case 0:
                    s[1] = t;
                    t = "";
                    i = 1;
                    break;
                case 1:
                    s[2] = t;
                    t = "";
                    i = 2;
                    break;
                case 2:
                    s[3] = t;
                    t = "";
                    i = 3;
                    break;
                case 3:
                    s[4] = t;
                    strings = s;
                    break decode;
            }
        }
    }
}
