/*
 * Checks two TLS parts of the provider: its RSA premaster secret key generator and its TLS 1.2
 * pseudo-random function. The generator is built once, initialised again for each protocol
 * version, and must refuse parameters of any other type. The PRF is called directly, and its
 * output is compared byte for byte with a fixed expected result.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.Provider;

import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import org.junit.jupiter.api.Test;

class TlsTest {

    static final Provider PROVIDER = new IBMJCE();

    @Test
    void rsaPremasterSecretStartsWithTheVersion() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("TlsRsaPremasterSecret",
            PROVIDER);
        for (int minor : new int[] { 1, 3 }) {
            // The version is given as major 3 with minor 1 or 3, and the 48-byte secret must begin
            // with that major and minor.
            generator.init(new TlsRsaPremasterSecretParameterSpec(3, minor));
            byte[] secret = generator.generateKey().getEncoded();
            assertEquals(48, secret.length);
            assertEquals(3, secret[0]);
            assertEquals(minor, secret[1]);
        }
        assertThrows(InvalidAlgorithmParameterException.class,
            () -> generator.init(new IvParameterSpec(new byte[8])));
    }

    @Test
    void tls12PrfMatchesThePublishedVector() throws Exception {
        java.util.HexFormat hex = java.util.HexFormat.of();
        // This asks for 100 bytes of output; 32 and 64 are SHA-256's digest and block sizes in
        // bytes.
        byte[] out = TlsPrfFunction.tls12Prf(
            hex.parseHex("9bbe436ba940f017b17652849a71db35"),
            "test label".getBytes(StandardCharsets.US_ASCII),
            hex.parseHex("a0ba9f936cda311827a6f796ffd5198c"), 100, "SHA-256", 32, 64);
        // These are 200 hex digits, exactly the 100 bytes asked for.
        assertArrayEquals(hex.parseHex("e3f229ba727be17b8d122620557cd453"
            + "c2aab21d07c3d495329b52d4e61edb5a6b301791e90d35c9c9a46b4e14baf9af"
            + "0fa022f7077def17abfd3797c0564bab4fbc91666e9def9b97fce34f796789ba"
            + "a48082d122ee42c5a72e5a5110fff70187347b66"), out);
    }
}
