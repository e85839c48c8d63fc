/*
 * Stand-in for the runtime's com.ibm.security.x509.AlgorithmId, which these
 * machines lack: an X.509 AlgorithmIdentifier (an OID and its encoded
 * parameters), with the JCA names of the OIDs this provider uses.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

public class AlgorithmId {

    /**
     * Only these six OIDs get a name here, and any other gives its dotted string, unlike the
     * library class, which knows many more algorithm names.
     */
    private static final Map<String, String> NAMES = Map.of(
        "1.2.840.10040.4.1", "DSA",
        "1.2.840.113549.1.1.1", "RSA",
        "1.2.840.113549.1.3.1", "DH",
        "1.2.840.10046.2.1", "DH",
        "1.2.840.10045.2.1", "EC",
        "1.2.840.113549.1.12.1.3", "PBEWithSHA1AndDESede");

    private final ObjectIdentifier oid;
    private final byte[] params;

    public AlgorithmId(ObjectIdentifier oid) {
        this(oid, null);
    }

    /**
     * @param params the DER encoding of the parameters, or null for none
     */
    public AlgorithmId(ObjectIdentifier oid, byte[] params) {
        this.oid = oid;
        this.params = (params == null) ? null : (byte[])params.clone();
    }

    /**
     * Reads an AlgorithmIdentifier SEQUENCE.
     */
    public static AlgorithmId parse(DerValue value) throws IOException {
        if (value.getTag() != 0x30) {
            throw new IOException("AlgorithmIdentifier is not a SEQUENCE");
        }
        DerInputStream in = value.toDerInputStream();
        ObjectIdentifier oid = in.getOID();
        byte[] params = null;
        if (in.available() > 0) {
            DerValue p = in.getDerValue();
            if (p.getTag() != 0x05) {
                params = p.toByteArray();
            }
        }
        return new AlgorithmId(oid, params);
    }

    public ObjectIdentifier getOID() {
        return oid;
    }

    /**
     * Returns the JCA name of the algorithm, or the OID if it has none.
     */
    public String getName() {
        String name = NAMES.get(oid.toString());
        return (name == null) ? oid.toString() : name;
    }

    /**
     * Returns the DER encoding of the parameters, or null.
     */
    public byte[] getEncodedParams() {
        return (params == null) ? null : (byte[])params.clone();
    }

    /**
     * Returns the parameters as AlgorithmParameters of the algorithm's
     * name, or null where there are none.
     */
    public AlgorithmParameters getAlgParameters() {
        if (params == null) {
            return null;
        }
        try {
            AlgorithmParameters ap = AlgorithmParameters.getInstance(getName());
            ap.init(params);
            return ap;
        } catch (NoSuchAlgorithmException | IOException e) {
            return null;
        }
    }

    /**
     * Writes the AlgorithmIdentifier SEQUENCE.
     */
    public void encode(DerOutputStream out) throws IOException {
        DerOutputStream seq = new DerOutputStream();
        seq.putOID(oid);
        if (params == null) {
            seq.putNull();
        } else {
            seq.write(params);
        }
        out.write((byte)0x30, seq);
    }

    public String toString() {
        return getName();
    }
}
