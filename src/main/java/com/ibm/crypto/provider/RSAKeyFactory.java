/*
 * Enforces RSA size limits. The modulus length in bits must lie in a fixed range, and large moduli
 * also cap the bit length of the public exponent.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;

/**
 * The RSA key size rules.
 */
final class RSAKeyFactory {

    private RSAKeyFactory() {
    }

    /**
     * Checks an RSA modulus size, and the public exponent where one is
     * given: moduli of 512 to 16384 bits; above 3072 bits, exponents of at
     * most 64 bits.
     *
     * @exception InvalidKeyException if the key breaks a rule
     */
    static void checkKeySize(int modulusLen, BigInteger exponent)
            throws InvalidKeyException {
        if (modulusLen < 512 || modulusLen > 16384) {
            throw new InvalidKeyException(
                "RSA modulus must be 512 to 16384 bits, not " + modulusLen);
        }
        // A null exponent skips this rule. For example, a 4096-bit modulus with exponent 65537 (17
        // bits) passes, and at 3072 bits any exponent passes.
        if (exponent != null && modulusLen > 3072 && exponent.bitLength() > 64) {
            throw new InvalidKeyException(
                "RSA exponent must be at most 64 bits above 3072-bit moduli");
        }
    }
}
