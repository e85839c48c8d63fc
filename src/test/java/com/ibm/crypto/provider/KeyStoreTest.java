/*
 * Exercises the provider's PKCS12 and JCERACFKS key stores: storing trusted certificates and
 * private keys under aliases, reading them back, and refusing wrong passwords. It also loads a
 * PKCS12 file written by the JDK's SUN provider. selfSigned builds a one-day certificate for a key
 * pair with Bouncy Castle, and KeyFactoryTest.jdkPair supplies the pairs. Each empty store is
 * first opened with load(null, null), since the KeyStore API needs a load before any other call.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class KeyStoreTest {

    static final Provider PROVIDER = new IBMJCE();
    /**
     * One password guards both the stores and their key entries.
     */
    static final char[] PASSWORD = "changeit".toCharArray();

    static X509Certificate selfSigned(KeyPair pair, String name) throws Exception {
        // EC keys get an ECDSA signer and every other key is signed as RSA, so only EC and RSA
        // pairs work here.
        String signer = pair.getPublic().getAlgorithm().equals("EC")
            ? "SHA256withECDSA" : "SHA256withRSA";
        X500Principal dn = new X500Principal(name);
        Date now = new Date();
        // Issuer and subject are the same name. The serial is the current time in milliseconds,
        // and adding 86400000 ms makes the certificate valid for one day from now.
        return new JcaX509CertificateConverter().getCertificate(
            new JcaX509v3CertificateBuilder(dn, BigInteger.valueOf(now.getTime()),
                now, new Date(now.getTime() + 86400000L), dn, pair.getPublic())
                .build(new JcaContentSignerBuilder(signer)
                    .build(pair.getPrivate())));
    }

    @Test
    void pkcs12HoldsTrustedCertificatesAndKeys() throws Exception {
        KeyPair pair = KeyFactoryTest.jdkPair("RSA", 2048);
        X509Certificate cert = selfSigned(pair, "CN=key");
        KeyStore store = KeyStore.getInstance("PKCS12", PROVIDER);
        store.load(null, null);
        store.setCertificateEntry("trusted", cert);
        // The private key is stored with a one-certificate chain, and getCertificateChain must
        // give back that same chain.
        store.setKeyEntry("key", pair.getPrivate(), PASSWORD, new Certificate[] { cert });
        assertEquals(2, store.size());
        assertTrue(store.isCertificateEntry("trusted"));
        assertTrue(store.isKeyEntry("key"));
        assertEquals(cert, store.getCertificate("trusted"));
        assertArrayEquals(new Certificate[] { cert }, store.getCertificateChain("key"));
        assertArrayEquals(pair.getPrivate().getEncoded(),
            store.getKey("key", PASSWORD).getEncoded());
        // The key entry is protected by its own password, so getKey with any other password
        // throws.
        assertThrows(java.security.UnrecoverableKeyException.class,
            () -> store.getKey("key", "wrong".toCharArray()));
        // The store refuses an AES secret key offered with no chain, throwing KeyStoreException.
        assertThrows(java.security.KeyStoreException.class, () -> store.setKeyEntry(
            "secret", new javax.crypto.spec.SecretKeySpec(new byte[16], "AES"), PASSWORD, null));
    }

    @Test
    void pkcs12LoadsTheJdksCertificateFile() throws Exception {
        KeyPair pair = KeyFactoryTest.jdkPair("RSA", 2048);
        X509Certificate one = selfSigned(pair, "CN=one");
        X509Certificate two = selfSigned(pair, "CN=two");
        KeyStore jdk = KeyStore.getInstance("PKCS12", "SUN");
        jdk.load(null, null);
        jdk.setCertificateEntry("one", one);
        jdk.setCertificateEntry("two", two);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // The JDK writes the file, so the provider's loader is checked against an encoding it did
        // not produce.
        jdk.store(file, PASSWORD);

        // a stream that has only part of the file available at first
        byte[] bytes = file.toByteArray();
        KeyStore store = KeyStore.getInstance("PKCS12", PROVIDER);
        // SequenceInputStream's read returns data from one underlying stream at a time, so the
        // first read yields at most 100 bytes. The loader must keep reading until the whole file
        // is in.
        store.load(new SequenceInputStream(new ByteArrayInputStream(bytes, 0, 100),
            new ByteArrayInputStream(bytes, 100, bytes.length - 100)), PASSWORD);
        assertEquals(2, store.size());
        assertEquals(one, store.getCertificate("one"));
        assertEquals(two, store.getCertificate("two"));
        KeyStore wrong = KeyStore.getInstance("PKCS12", PROVIDER);
        // A new, unloaded store takes the bad password, and KeyStore.load reports the failed
        // password check as IOException.
        assertThrows(IOException.class, () -> wrong.load(
            new ByteArrayInputStream(file.toByteArray()), "wrong".toCharArray()));
    }

    @Test
    void jceRacfKeyStoreHoldsCertificatesAndTheProvidersKeys() throws Exception {
        KeyPair pair = KeyFactoryTest.jdkPair("EC", 256);
        X509Certificate cert = selfSigned(pair, "CN=racf");
        // The EC private key is rebuilt from its PKCS#8 encoding through the provider's own
        // KeyFactory, so the entry holds the provider's key object.
        java.security.PrivateKey key = java.security.KeyFactory.getInstance("EC", PROVIDER)
            .generatePrivate(new java.security.spec.PKCS8EncodedKeySpec(
                pair.getPrivate().getEncoded()));
        KeyStore store = KeyStore.getInstance("JCERACFKS", PROVIDER);
        // load(null, null) starts an empty store, as the KeyStore API defines.
        store.load(null, null);
        store.setCertificateEntry("trusted", cert);
        store.setKeyEntry("key", key, PASSWORD, new Certificate[] { cert });
        assertTrue(store.isCertificateEntry("trusted"));
        assertEquals(cert, store.getCertificate("trusted"));
        assertArrayEquals(key.getEncoded(), store.getKey("key", PASSWORD).getEncoded());
        assertArrayEquals(new Certificate[] { cert }, store.getCertificateChain("key"));
        // aliases are found in any case, for replacing and deleting too
        store.setKeyEntry("KEY", key, PASSWORD, new Certificate[] { cert });
        // Two entries remain because "KEY" replaced "key" instead of adding a third, and "Trusted"
        // below removes "trusted" in the same way.
        assertEquals(2, store.size());
        store.deleteEntry("Trusted");
        assertFalse(store.containsAlias("trusted"));
    }
}
