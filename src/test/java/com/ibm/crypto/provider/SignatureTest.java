/*
 * Checks the provider's raw NONEwith signatures, its DH and ECDH key agreement and its ElGamal
 * cipher against the JDK. sign uses either the given provider or, for null, the JDK's default
 * provider list, while verify always uses this provider, so signatures made either way must pass.
 * Key pairs come from KeyFactoryTest.jdkPair and data from CipherTest.bytes. agree runs one side
 * of an exchange and also checks the short-buffer path before it takes the secret.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.Provider;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.ShortBufferException;

import org.junit.jupiter.api.Test;

class SignatureTest {

    static final Provider PROVIDER = new IBMJCE();

    static byte[] sign(String algorithm, Provider provider, KeyPair pair,
            byte[] data) throws Exception {
        // With no provider named, Signature.getInstance takes the first installed provider that
        // offers the algorithm.
        Signature signer = (provider == null) ? Signature.getInstance(algorithm)
            : Signature.getInstance(algorithm, provider);
        signer.initSign(pair.getPrivate());
        signer.update(data);
        return signer.sign();
    }

    static boolean verify(String algorithm, KeyPair pair, byte[] data,
            byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance(algorithm, PROVIDER);
        verifier.initVerify(pair.getPublic());
        verifier.update(data);
        return verifier.verify(signature);
    }

    @Test
    void ecdsaSignsAndVerifiesAndReadsTheJdksSignatures() throws Exception {
        KeyPair pair = KeyFactoryTest.jdkPair("EC", 256);
        for (byte[] data : new byte[][] { CipherTest.bytes(20, 1),
                CipherTest.bytes(32, 2), CipherTest.bytes(48, 3) }) {
            // ECDSA signatures are randomised, so only verification is compared, never the bytes.
            // The inputs of 20, 32 and 48 bytes are shorter than, equal to and longer than a
            // 256-bit curve order, and a longer input is cut to the order's leftmost bits.
            byte[] signature = sign("NONEwithECDSA", PROVIDER, pair, data);
            assertTrue(verify("NONEwithECDSA", pair, data, signature));
            assertTrue(verify("NONEwithECDSA", pair, data,
                sign("NONEwithECDSA", null, pair, data)));
        }
    }

    @Test
    void rsaSignsLikeTheJdk() throws Exception {
        KeyPair pair = KeyFactoryTest.jdkPair("RSA", 2048);
        for (byte[] data : new byte[][] { CipherTest.bytes(36, 3),
                CipherTest.bytes(48, 4) }) {
            byte[] signature = sign("NONEwithRSA", PROVIDER, pair, data);
            // PKCS#1 v1.5 signing is deterministic, so the bytes must equal the JDK's exactly.
            assertArrayEquals(sign("NONEwithRSA", null, pair, data), signature);
            assertTrue(verify("NONEwithRSA", pair, data, signature));
            // Flipping the low bit of byte 10 spoils the signature, and verify must then return
            // false rather than throw.
            signature[10] ^= 1;
            assertFalse(verify("NONEwithRSA", pair, data, signature));
        }
    }

    @Test
    void dsaSignsAndRefusesATamperedSignature() throws Exception {
        KeyPair pair = KeyFactoryTest.jdkPair("DSA", 1024);
        byte[] data = CipherTest.bytes(20, 4);
        byte[] signature = sign("NONEwithDSA", PROVIDER, pair, data);
        assertTrue(verify("NONEwithDSA", pair, data, signature));
        // The JDK's SUN provider must also accept the provider's DSA signature.
        Signature jdk = Signature.getInstance("NONEwithDSA", "SUN");
        jdk.initVerify(pair.getPublic());
        jdk.update(data);
        assertTrue(jdk.verify(signature));
        signature[signature.length - 1] ^= 1;
        assertFalse(verify("NONEwithDSA", pair, data, signature));
    }

    @Test
    void aRefusedSignatureLeavesNoDataBehind() throws Exception {
        // This is DER for a SEQUENCE of INTEGER 0 and INTEGER 1, that is r = 0 and s = 1. DSA and
        // ECDSA allow r only from 1 to q - 1, so this signature must be refused.
        byte[] outOfRange = { 0x30, 0x06, 0x02, 0x01, 0x00, 0x02, 0x01, 0x01 };
        String[] names = { "NONEwithDSA", "NONEwithECDSA" };
        String[] keys = { "DSA", "EC" };
        int[] sizes = { 1024, 256 };
        for (int n = 0; n < names.length; n++) {
            KeyPair pair = KeyFactoryTest.jdkPair(keys[n], sizes[n]);
            byte[] data = CipherTest.bytes(20, 7);
            byte[] signature = sign(names[n], PROVIDER, pair, data);
            Signature verifier = Signature.getInstance(names[n], PROVIDER);
            verifier.initVerify(pair.getPublic());
            // This data is buffered before the refused verify. verify must reset the object, so
            // the later check sees only data and the genuine signature passes.
            verifier.update(CipherTest.bytes(20, 8));
            assertFalse(verifier.verify(outOfRange), names[n]);
            verifier.update(data);
            assertTrue(verifier.verify(signature), names[n]);
        }
    }

    static BigInteger agree(String algorithm, Provider provider,
            KeyPair own, KeyPair other) throws Exception {
        KeyAgreement agreement = (provider == null)
            ? KeyAgreement.getInstance(algorithm)
            : KeyAgreement.getInstance(algorithm, provider);
        agreement.init(own.getPrivate());
        // true marks this as the last phase, which a two-party exchange reaches at once.
        agreement.doPhase(other.getPublic(), true);
        // a short buffer is refused, and the secret can still be had
        assertThrows(ShortBufferException.class,
            () -> agreement.generateSecret(new byte[8], 0));
        // Reading the secret as a positive BigInteger makes the comparison ignore any leading zero
        // bytes that one provider keeps and the other drops.
        return new BigInteger(1, agreement.generateSecret());
    }

    @Test
    void keyAgreementsReachTheJdksSecret() throws Exception {
        String[] names = { "DH", "ECDH" };
        String[] keys = { "DH", "EC" };
        int[] sizes = { 2048, 256 };
        for (int n = 0; n < names.length; n++) {
            KeyPair ours = KeyFactoryTest.jdkPair(keys[n], sizes[n]);
            KeyPair theirs = KeyFactoryTest.jdkPair(keys[n], sizes[n]);
            // The JDK works with their private key and our public key, and the provider with our
            // private key and their public key. Both must reach the same secret, which needs both
            // pairs to share domain parameters.
            assertEquals(agree(names[n], null, theirs, ours),
                agree(names[n], PROVIDER, ours, theirs), names[n]);
        }
    }

    @Test
    void elGamalEncryptsAndDecrypts() throws Exception {
        KeyPair jdk = KeyFactoryTest.jdkPair("DH", 2048);
        // The JDK's DH keys are read again through the provider's DH KeyFactory, and these
        // provider keys drive the ElGamal cipher.
        KeyFactory factory = KeyFactory.getInstance("DH", PROVIDER);
        java.security.PublicKey pub = factory.generatePublic(
            new X509EncodedKeySpec(jdk.getPublic().getEncoded()));
        java.security.PrivateKey priv = factory.generatePrivate(
            new PKCS8EncodedKeySpec(jdk.getPrivate().getEncoded()));
        Cipher cipher = Cipher.getInstance("ElGamal", PROVIDER);
        // 600 bytes is more than twice the 256 bytes of a 2048-bit modulus, while 13 bytes fits
        // well within it.
        for (byte[] data : new byte[][] { CipherTest.bytes(13, 5),
                CipherTest.bytes(600, 6) }) {
            cipher.init(Cipher.ENCRYPT_MODE, pub);
            byte[] encrypted = cipher.doFinal(data);
            cipher.init(Cipher.DECRYPT_MODE, priv);
            assertArrayEquals(data, cipher.doFinal(encrypted));
        }
        // another private key of the same group finds no padding
        cipher.init(Cipher.ENCRYPT_MODE, pub);
        byte[] encrypted = cipher.doFinal(CipherTest.bytes(13, 5));
        cipher.init(Cipher.DECRYPT_MODE, factory.generatePrivate(new PKCS8EncodedKeySpec(
            KeyFactoryTest.jdkPair("DH", 2048).getPrivate().getEncoded())));
        assertThrows(BadPaddingException.class, () -> cipher.doFinal(encrypted));
    }
}
