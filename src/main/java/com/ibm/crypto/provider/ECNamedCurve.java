/*
 * Looks up a curve by name in BouncyCastle's table and turns it into the JDK's ECParameterSpec
 * form through ECNamedCurveSpec, keeping the name.
 */
package com.ibm.crypto.provider;

import java.security.spec.ECParameterSpec;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;

/**
 * The named elliptic curves, from BouncyCastle's curve table.
 */
final class ECNamedCurve {

    private ECNamedCurve() {
    }

    /**
     * Returns the curve of that name ("secp256r1", "P-256", ...), or null
     * for an unknown name.
     */
    static ECParameterSpec getECParameterSpec(String name) {
        ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec(name);
        // An unknown name gives null rather than an exception, so callers must check the result.
        if (spec == null) {
            return null;
        }
        return new ECNamedCurveSpec(name, spec.getCurve(), spec.getG(),
            spec.getN(), spec.getH(), spec.getSeed());
    }
}
