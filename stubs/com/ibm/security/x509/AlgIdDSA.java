/*
 * Stand-in for the runtime's com.ibm.security.x509.AlgIdDSA, which these
 * machines lack: the DSA AlgorithmIdentifier with its p, q, g, which is
 * also the key's DSAParams.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.math.BigInteger;
import java.security.interfaces.DSAParams;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.ObjectIdentifier;

/**
 * Encodes p, q and g as a DER SEQUENCE of three INTEGERs for the DSA identifier, and returns them
 * again as DSAParams.
 */
public class AlgIdDSA extends AlgorithmId implements DSAParams {

    private final BigInteger p;
    private final BigInteger q;
    private final BigInteger g;

    public AlgIdDSA(BigInteger p, BigInteger q, BigInteger g) {
        super(new ObjectIdentifier("1.2.840.10040.4.1"), encode(p, q, g));
        this.p = p;
        this.q = q;
        this.g = g;
    }

    private static byte[] encode(BigInteger p, BigInteger q, BigInteger g) {
        try {
            DerOutputStream values = new DerOutputStream();
            values.putInteger(p);
            values.putInteger(q);
            values.putInteger(g);
            DerOutputStream seq = new DerOutputStream();
            seq.write((byte)0x30, values);
            return seq.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public BigInteger getP() {
        return p;
    }

    public BigInteger getQ() {
        return q;
    }

    public BigInteger getG() {
        return g;
    }
}
