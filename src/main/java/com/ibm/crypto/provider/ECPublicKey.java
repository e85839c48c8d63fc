/*
 * Builds or parses an EC public key in X.509 form, and holds the curve codec that ECPrivateKey
 * also uses. The curve goes into algid through the JDK's "EC" AlgorithmParameters. The point is
 * stored uncompressed as 04, then X, then Y, each coordinate padded to the field's byte length.
 * parseKeyBits reads the curve first because the point length depends on it.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.InvalidParameterSpecException;

import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.X509Key;

/**
 * An elliptic curve public key, X.509 encoded with the id-ecPublicKey
 * identifier, the curve's parameters, and the point uncompressed.
 */
final class ECPublicKey extends X509Key
implements java.security.interfaces.ECPublicKey, Serializable {

    static final long serialVersionUID = 1L;

    private static final ObjectIdentifier EC_OID =
        new ObjectIdentifier("1.2.840.10045.2.1");

    private ECPoint w;
    private ECParameterSpec params;

    ECPublicKey(ECPoint w, ECParameterSpec params)
            throws InvalidKeyException, InvalidParameterSpecException {
        this.w = w;
        this.params = params;
        this.algid = algorithmId(params);
        int size = fieldSize(params);
        byte[] point = new byte[1 + 2 * size];
        // 4 marks an uncompressed point. For a 256-bit field, size is 32, so the array is 1 + 64 =
        // 65 bytes.
        point[0] = 4;
        copyUnsigned(w.getAffineX(), point, 1, size);
        copyUnsigned(w.getAffineY(), point, 1 + size, size);
        this.key = point;
        encode();
    }

    ECPublicKey(byte[] encoded) throws InvalidKeyException {
        decode(encoded);
    }

    protected void parseKeyBits() throws InvalidKeyException {
        params = parameters(algid);
        int size = fieldSize(params);
        // Any other length, or a first byte other than 4 such as that of a compressed point, is
        // refused rather than decompressed.
        if (key.length != 1 + 2 * size || key[0] != 4) {
            throw new InvalidKeyException("only uncompressed points are read");
        }
        byte[] x = new byte[size];
        byte[] y = new byte[size];
        System.arraycopy(key, 1, x, 0, size);
        System.arraycopy(key, 1 + size, y, 0, size);
        // The coordinates are read as unsigned, so a high first byte is not taken as a sign.
        w = new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
    }

    public ECPoint getW() {
        return w;
    }

    public ECParameterSpec getParams() {
        return params;
    }

    static int fieldSize(ECParameterSpec params) {
        // This rounds bits up to whole bytes: a 521-bit field gives (521 + 7) / 8 = 66.
        return (params.getCurve().getField().getFieldSize() + 7) / 8;
    }

    /**
     * Writes <code>value</code> as <code>size</code> unsigned big-endian
     * bytes at <code>out[off]</code>.
     */
    static void copyUnsigned(BigInteger value, byte[] out, int off, int size) {
        byte[] b = value.toByteArray();
        // toByteArray is signed, so it may carry an extra leading zero byte; extra leading bytes
        // are skipped. A shorter value is right-aligned, and the bytes before it in out keep their
        // value, which is zero in a new array. Example: with size 32, a 33-byte array skips 1, and
        // a 31-byte array lands at off + 1.
        int skip = (b.length > size) ? b.length - size : 0;
        System.arraycopy(b, skip, out, off + size - (b.length - skip),
            b.length - skip);
    }

    /**
     * The id-ecPublicKey AlgorithmIdentifier of a curve; the curve's
     * parameters are encoded by the JDK's EC AlgorithmParameters.
     */
    static AlgorithmId algorithmId(ECParameterSpec params)
            throws InvalidParameterSpecException {
        try {
            AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
            ap.init(params);
            // Any lookup or encoding failure comes out as InvalidParameterSpecException carrying
            // only the original message.
            return new AlgorithmId(EC_OID, ap.getEncoded());
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new InvalidParameterSpecException(e.getMessage());
        }
    }

    /**
     * The curve of an id-ecPublicKey AlgorithmIdentifier.
     */
    static ECParameterSpec parameters(AlgorithmId id)
            throws InvalidKeyException {
        byte[] encoded = id.getEncodedParams();
        // The identifier's name must be "EC" and its parameters must be present; the JDK's EC
        // AlgorithmParameters then decodes them back into a spec.
        if (!"EC".equals(id.getName()) || encoded == null) {
            throw new InvalidKeyException("not an EC key");
        }
        try {
            AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
            ap.init(encoded);
            return ap.getParameterSpec(ECParameterSpec.class);
        } catch (NoSuchAlgorithmException | IOException
                | InvalidParameterSpecException e) {
            throw new InvalidKeyException(e.getMessage());
        }
    }
}
