/*
 * Generates random secret keys through the JCE key generator interface. Callers may choose a
 * source of randomness and a size in bits through the engineInit overloads. engineGenerateKey then
 * fills keyLength random bytes and wraps them with the key algorithm name from the string table.
 * Initialization with a parameter spec is always refused, and construction fails when
 * IBMJCE.verifyClass rejects the class.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class HmacMD2KeyGenerator extends KeyGeneratorSpi
{
    /**
     * Null until an engineInit call supplies a source; engineGenerateKey then creates one on first
     * use and keeps it for later keys.
     */
    private java.security.SecureRandom random = null;
    /**
     * Key size in bytes, not bits; it stays 16 until engineInit(int, ...) replaces it.
     */
    private int keyLength = 16;
    /**
     * Filled once by the static block, slots 0 to 3 in order: slot 0 is the SecurityException
     * message, 1 the parameter-spec rejection message, 2 the key algorithm name and 3 the
     * SecureRandom algorithm.
     */
    private static final String[] encodedStrings;

    // Decodes the XOR-masked string table.
    static
    {
        String[] t = new String[4];
        int idx = 0;
        String encoded = "";
        // State -1 stores slot 0 and moves to state 0, states 0 and 1 store slots 1 and 2 and
        // advance, and state 2 stores slot 3 and exits, so exactly four passes run.
        int state = -1;
        while (true)
        {
            char chars[] = encoded.toCharArray();
            int length = chars.length;
            for (int i = 0; length > i; i++)
            {
                int mask;
                // The mask repeats every five characters, so character 7 gets the same mask as
                // character 2.
                switch (i % 5)
                {
                    case 0:
                        mask = 113;
                        break;
                    case 1:
                        mask = 45;
                        break;
                    case 2:
                        mask = 123;
                        break;
                    case 3:
                        mask = 75;
                        break;
                    default:
                        mask = 28;
                        break;
                }
                chars[i] ^= mask;
            }

            String str = (new String(chars)).intern();
            switch (state)
            {
                case 0:
                    t[idx] = str;
                    idx = 2;
                    encoded = "";
                    state = 1;
                    continue;

                case 1:
                    t[idx] = str;
                    idx = 3;
                    encoded = "";
                    state = 2;
                    continue;

                case 2:
                    t[idx] = str;
                    break;

                default:
                    t[idx] = str;
                    idx = 1;
                    encoded = "";
                    state = 0;
                    continue;
            }
            break;
        }
        encodedStrings = t;
    }

    public HmacMD2KeyGenerator()
    {
        // Checked on every construction, so a rejected class never yields a usable generator.
        if (!IBMJCE.verifyClass(getClass()))
        {
            throw new SecurityException(encodedStrings[0]);
        }
    }

    protected void engineInit(java.security.SecureRandom secureRandom)
    {
        random = secureRandom;
    }

    protected void engineInit(AlgorithmParameterSpec params, java.security.SecureRandom secureRandom)
        throws InvalidAlgorithmParameterException
    {
        // Any spec is refused, whatever its type or value, including null.
        throw new InvalidAlgorithmParameterException(encodedStrings[1]);
    }

    protected void engineInit(int keysize, java.security.SecureRandom secureRandom)
    {
        // Rounds bits up to whole bytes: 128 gives 135/8 = 16, 100 gives 107/8 = 13, and 0 gives
        // 0.
        keyLength = (keysize + 7) / 8;
        // A null source here leaves random null, so the lazy default in engineGenerateKey still
        // applies.
        engineInit(secureRandom);
    }

    protected SecretKey engineGenerateKey()
    {
        // Only the first key made without a caller-supplied source pays for this lookup, because
        // the result is stored in random.
        if (random == null)
            try
            {
                random = java.security.SecureRandom.getInstance(encodedStrings[3]);
            }
            catch (NoSuchAlgorithmException e)
            {
                // If the named algorithm is unavailable, the platform's default SecureRandom is
                // used instead of failing.
                random = new java.security.SecureRandom();
            }
        byte keyBytes[] = new byte[keyLength];
        random.nextBytes(keyBytes);
        // Each call draws fresh bytes from the same source, so successive keys are independent
        // draws of the same length.
        return new SecretKeySpec(keyBytes, encodedStrings[2]);
    }
}
