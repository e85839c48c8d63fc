/*
 * Carries out a Diffie-Hellman key agreement as a KeyAgreementSpi. engineInit takes a DH private
 * key and an optional DHParameterSpec, fixes the group's prime and base from the key, and stores
 * its private exponent. engineDoPhase checks the peer's public key against that group, stores its
 * public value and sets phaseDone. Each engineGenerateSecret variant requires phaseDone and clears
 * it, so every secret needs a fresh phase. The secret is the peer value raised to the private
 * exponent modulo the prime, returned as unsigned bytes, written into a caller buffer, or cut into
 * a secret key for a named algorithm.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DHParameterSpec;

public final class DHKeyAgreement extends KeyAgreementSpi
implements KeyAgreementMarker
{
    /**
     * Private exponent from the key given to engineInit, and the peer's public value from the
     * latest engineDoPhase; the secret is publicValue^privateValue mod prime.
     */
    private BigInteger privateValue, publicValue;
    /**
     * Set by engineDoPhase and cleared by a successful secret generation, so a secret can be taken
     * only once per phase.
     */
    private boolean phaseDone = false;
    /**
     * Group prime and base, reset to null at the start of each engineInit and then taken from the
     * private key's parameters.
     */
    private BigInteger prime = null;
    private BigInteger base = null;
    private static final String[] STRINGS;
    
    public DHKeyAgreement()
    {
        // Fails with SecurityException when verifyClass rejects this class, so no instance exists
        // without passing that check.
        if (!IBMJCE.verifyClass(getClass())) {
            throw new SecurityException (STRINGS[1]);
        }
    }

    protected void engineInit(Key key, java.security.SecureRandom random) 
    throws InvalidKeyException 
    {
        // With params null, the only check in the three-argument engineInit that throws
        // InvalidAlgorithmParameterException is skipped, so the empty catch receives none from
        // those checks.
        try {
            engineInit(key, null, random);
        } catch (InvalidAlgorithmParameterException e) { }
    }

    protected void engineInit(Key key,
        AlgorithmParameterSpec params, java.security.SecureRandom random) 
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Clearing state first means a failed init keeps no group or pending phase from an earlier
        // init.
        phaseDone = false;
        prime = null;
        base = null;
        if (params != null && !(params instanceof DHParameterSpec)) {
            throw new InvalidAlgorithmParameterException (STRINGS[16]);
        }
        if (!(key instanceof javax.crypto.interfaces.DHPrivateKey)) {
            throw new InvalidKeyException (STRINGS[14]);
        }
        javax.crypto.interfaces.DHPrivateKey privKey = 
            (javax.crypto.interfaces.DHPrivateKey)key;
        if (params != null) {
            prime = ((DHParameterSpec)params).getP();
            base = ((DHParameterSpec)params).getG();
        }
        BigInteger tmpPrime = privKey.getParams().getP();
        BigInteger tmpBase = privKey.getParams().getG();
        // A supplied parameter is compared with the key's only when both are present; a mismatch
        // in prime or base is a key error.
        if (prime != null && tmpPrime != null &&
            !prime.equals (tmpPrime)) {
            throw new InvalidKeyException (STRINGS[2]);
        }
        if (base != null && tmpBase != null && !base.equals (tmpBase)) {
            throw new InvalidKeyException (STRINGS[2]);
        }
        // Fails when neither the spec nor the key gives a prime, or neither gives a base.
        if ((prime == null && tmpPrime == null) ||
            (base == null && tmpBase == null)) {
            throw new InvalidKeyException (STRINGS[15]);
        }
        // The key's own values replace any from the spec, so once the checks pass the key decides
        // the group.
        prime = tmpPrime;
        base = tmpBase;
        privateValue = privKey.getX();
    }

    protected Key engineDoPhase(Key key, boolean lastPhase) 
    throws InvalidKeyException, IllegalStateException
    {
        if (!(key instanceof javax.crypto.interfaces.DHPublicKey)) {
            throw new InvalidKeyException (STRINGS[3]);
        }
        javax.crypto.interfaces.DHPublicKey pubKey = 
            (javax.crypto.interfaces.DHPublicKey)key;
        // Rejects a phase when engineInit has left prime or base unset.
        if (prime == null || base == null) {
            throw new IllegalStateException (STRINGS[4]);
        }
        BigInteger tmpPrime = pubKey.getParams().getP();
        BigInteger tmpBase = pubKey.getParams().getG();
        // A peer key without its own prime or base is accepted and assumed to use this group.
        if (tmpPrime != null && !prime.equals (tmpPrime)) {
            throw new InvalidKeyException (STRINGS[2]);
        }
        if (tmpBase != null && !base.equals (tmpBase)) {
            throw new InvalidKeyException (STRINGS[2]);
        }
        KeyUtil.validate(pubKey);
        publicValue = pubKey.getY();
        phaseDone = true;
        // For an intermediate phase, the computed value becomes a new public key in the same group
        // to pass on. Because engineGenerateSecret clears phaseDone, another doPhase is needed
        // before a secret can be taken.
        if (!lastPhase) {
            byte[] newPubEncoded = engineGenerateSecret();
            return new DHPublicKey
                (new BigInteger (1, newPubEncoded), prime, base);
        } else {
            return null;
        }
    }

    protected byte[] engineGenerateSecret() throws IllegalStateException {
        if (!phaseDone) {
            throw new IllegalStateException (STRINGS[0]);
        }
        phaseDone = false;
        // Example with prime 23, private exponent 6 and peer value 19: 19^2 mod 23 = 16, 19^4 mod
        // 23 = 3, so 19^6 mod 23 = 3*16 mod 23 = 2.
        BigInteger s = publicValue.modPow (privateValue, prime);
        byte[] retBuf = s.toByteArray();
        // toByteArray is two's complement, so when the bit length fills whole bytes it prepends a
        // zero sign byte, which is dropped here. For example, 255 has bit length 8 and gives
        // {0x00,0xFF}, returned as {0xFF}, while 256 has bit length 9 and {0x01,0x00} is kept. A
        // zero secret has bit length 0 and yields an empty array, and the result is not padded to
        // the prime's length.
        if (s.bitLength() % 8 == 0) {
            byte[] nonzeroval = new byte[retBuf.length - 1];
            System.arraycopy (retBuf, 1, nonzeroval, 0, nonzeroval.length);
            return nonzeroval;
        } else {
            return retBuf;
        }
    }

    protected int engineGenerateSecret(byte[] sharedSecret, int offset)
    throws IllegalStateException, ShortBufferException
    {
        if (!phaseDone) {
            throw new IllegalStateException (STRINGS[0]);
        }
        if (sharedSecret == null) {
            throw new ShortBufferException (STRINGS[19]);
        }
        BigInteger s = publicValue.modPow (privateValue, prime);
        byte[] retBuf = s.toByteArray();
        // a whole number of bytes means toByteArray() added a leading sign byte
        if (s.bitLength() % 8 == 0) {
            // Needs room counted from offset only for the bytes after the dropped sign byte.
            if (sharedSecret.length - offset < retBuf.length - 1) {
                throw new ShortBufferException (STRINGS[18]);
            }
            System.arraycopy (retBuf, 1, sharedSecret, offset,
                retBuf.length - 1);
            // phaseDone is cleared only after a successful copy, so after a ShortBufferException
            // the caller can retry in the same phase with a larger buffer.
            phaseDone = false;
            return retBuf.length - 1;
        } else {
            if (sharedSecret.length - offset < retBuf.length) {
                throw new ShortBufferException (STRINGS[17]);
            }
            System.arraycopy (retBuf, 0, sharedSecret, offset,
                retBuf.length);
            phaseDone = false;
            return retBuf.length;
        }
    }

    protected javax.crypto.SecretKey engineGenerateSecret(String algorithm)
    throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException
    {
        if (algorithm == null) {
            throw new NoSuchAlgorithmException (STRINGS[9]);
        }
        javax.crypto.SecretKey outputSecret;
        // Consumes the current phase, so this throws IllegalStateException when no phase is
        // pending.
        byte[] secret = engineGenerateSecret();
        if (algorithm.equalsIgnoreCase (STRINGS[6])) {
            outputSecret = new DESKey (secret);
        } else if (algorithm.equalsIgnoreCase (STRINGS[5]) ||
                   algorithm.equalsIgnoreCase (STRINGS[12])
        ) {
            outputSecret = new DESedeKey (secret);
        } else if (algorithm.equalsIgnoreCase (STRINGS[8])) {
            int keysize = secret.length;
            // Keeps at most the first 56 bytes of the secret for the algorithm named by
            // STRINGS[8]; a shorter secret is used whole.
            if (keysize >= 56) {
                keysize = 56;
            }
            outputSecret = new javax.crypto.spec.SecretKeySpec
                (secret, 0, keysize, STRINGS[8]);
        } else if (algorithm.equalsIgnoreCase (STRINGS[13])) {
            int keysize = secret.length;
            javax.crypto.spec.SecretKeySpec aeskey = null;
            // pick the largest AES key size that fits the secret
            for (int i=AesKeySizes.AES_KEYSIZES.length - 1;
								aeskey == null && i >= 0;
            ) {
                // Searching from the last entry of AesKeySizes.AES_KEYSIZES, the first entry not
                // larger than the secret's byte length sets how many leading bytes form the key. A
                // non-null aeskey ends the loop.
                if (keysize >= AesKeySizes.AES_KEYSIZES[i]) {
                    keysize = AesKeySizes.AES_KEYSIZES[i];
                    aeskey = new javax.crypto.spec.SecretKeySpec
                        (secret, 0, keysize, STRINGS[13]);
                }
                --i;
            }
            // No listed size fits within the secret.
            if (aeskey == null) {
                throw new InvalidKeyException (STRINGS[11]);
            }
            outputSecret = aeskey;
        } else if (algorithm.equals (STRINGS[7])) {
            outputSecret = new javax.crypto.spec.SecretKeySpec
                (secret, STRINGS[7]);
        } else {
            throw new NoSuchAlgorithmException (STRINGS[10]+algorithm);
        }
        return outputSecret;
    }

    // decodes the obfuscated string table
    static {
        // Each character is XORed with a mask chosen by its index modulo 5 from 62, 1, 97, 22, 53,
        // repeating every five characters; index 7, for instance, uses 97. Each result is interned
        // and stored at the same index in STRINGS, which the messages and algorithm names above
        // index into.
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] cs = encoded[n].toCharArray();
            for (int j = 0; j < cs.length; j++) {
                int mask;
                switch (j % 5) {
                    case 0:
                        mask = 62;
                        break;
                    case 1:
                        mask = 1;
                        break;
                    case 2:
                        mask = 97;
                        break;
                    case 3:
                        mask = 22;
                        break;
                    default:
                        mask = 53;
                        break;
                }
                cs[j] = (char)(cs[j] ^ mask);
            }
            STRINGS[n] = new String(cs).intern();
        }
    }
}
