/*
 * Converts JDK curves and points to BouncyCastle's types and does the arithmetic there. Each
 * result is normalized to affine coordinates before it is converted back, because the JDK ECPoint
 * holds only affine x and y.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.math.ec.ECCurve;

/**
 * Elliptic curve point arithmetic over prime and binary fields, handed on
 * to BouncyCastle's EC arithmetic.
 */
final class ECUtils {

    private ECUtils() {
    }

    /**
     * Returns k times the point p on the curve.
     */
    static ECPoint scalarMultiply(BigInteger k, ECPoint p, EllipticCurve curve) {
        // The curve is converted again on every call; nothing is cached between calls.
        ECCurve c = EC5Util.convertCurve(curve);
        return EC5Util.convertPoint(
            EC5Util.convertPoint(c, p).multiply(k).normalize());
    }

    /**
     * Returns the sum of two points on the curve.
     */
    static ECPoint addPoints(ECPoint a, ECPoint b, EllipticCurve curve) {
        ECCurve c = EC5Util.convertCurve(curve);
        return EC5Util.convertPoint(EC5Util.convertPoint(c, a)
            .add(EC5Util.convertPoint(c, b)).normalize());
    }
}
