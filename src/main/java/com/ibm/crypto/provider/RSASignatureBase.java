/*
 * Base of PKCS#1 v1.5 RSA signatures, where subclasses pick the digest and its DigestInfo prefix.
 * Data fed through update goes into the digest. Sign or verify takes the digest, which also resets
 * it, and hands it with the prefix to RSAUtils. Each init stores one key and clears the other, so
 * the object is in only one mode at a time, and calling sign or verify before the matching init
 * throws.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * PKCS#1 v1.5 RSA signatures over a digest: the digest of the data, after
 * its DigestInfo prefix, padded and signed by {@link RSAUtils}.
 */
abstract class RSASignatureBase extends SignatureSpi {

    private final MessageDigest digest;
    private final byte[] prefix;
    /**
     * After an init only one of these two is non-null, and which one decides whether sign or
     * verify may run.
     */
    private RSAPrivateKey privateKey = null;
    private RSAPublicKey publicKey = null;

    /**
     * @param digestName the digest's algorithm name
     * @param prefix the DER DigestInfo prefix of the digest
     * @param provider the name of the provider to take the digest from
     */
    RSASignatureBase(String digestName, byte[] prefix, String provider) {
        try {
            this.digest = MessageDigest.getInstance(digestName, provider);
        } catch (java.security.GeneralSecurityException e) {
            // A digest the named provider lacks becomes an unchecked ProviderException, so
            // subclass constructors declare no checked exceptions.
            throw new ProviderException(e.getMessage(), e);
        }
        this.prefix = prefix.clone();
    }

    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        if (!(key instanceof RSAPrivateKey)) {
            throw new InvalidKeyException("not an RSA private key");
        }
        privateKey = (RSAPrivateKey)key;
        publicKey = null;
        // Drops any data hashed before this init, so a signature covers only data given after it.
        digest.reset();
    }

    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        if (!(key instanceof RSAPublicKey)) {
            throw new InvalidKeyException("not an RSA public key");
        }
        publicKey = (RSAPublicKey)key;
        privateKey = null;
        digest.reset();
    }

    protected void engineUpdate(byte b) {
        digest.update(b);
    }

    protected void engineUpdate(byte[] b, int off, int len) {
        digest.update(b, off, len);
    }

    protected byte[] engineSign() throws SignatureException {
        if (privateKey == null) {
            throw new SignatureException("not initialised for signing");
        }
        byte[] hash = digest.digest();
        // CRT keys take the CRT path with its result check turned on. Other private keys use the
        // plain modulus and private exponent.
        if (privateKey instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey k = (RSAPrivateCrtKey)privateKey;
            return RSAUtils.signCrt(k.getModulus(), k.getPublicExponent(),
                k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(),
                k.getPrimeExponentP(), k.getPrimeExponentQ(),
                k.getCrtCoefficient(), hash, 0, hash.length, prefix, true);
        }
        // toByteArray can add a leading zero sign byte. RSAUtils reads these bytes as unsigned, so
        // the extra byte does not change the value.
        byte[][] key = { privateKey.getModulus().toByteArray(),
            privateKey.getPrivateExponent().toByteArray() };
        return RSAUtils.sign(key, hash, 0, hash.length, prefix);
    }

    protected boolean engineVerify(byte[] sig) throws SignatureException {
        if (publicKey == null) {
            throw new SignatureException("not initialised for verification");
        }
        byte[] hash = digest.digest();
        byte[][] key = { publicKey.getModulus().toByteArray(),
            publicKey.getPublicExponent().toByteArray() };
        // Verification requires a signature exactly as long as the modulus.
        return RSAUtils.verify(key, hash, 0, hash.length, sig, 0, sig.length,
            true, prefix);
    }

    protected void engineSetParameter(String param, Object value) {
        throw new InvalidParameterException("no parameters are taken");
    }

    protected Object engineGetParameter(String param) {
        return null;
    }
}
