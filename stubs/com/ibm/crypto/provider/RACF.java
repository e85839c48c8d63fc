/*
 * Stand-in for the RACF security server's key ring interface, a host these
 * machines lack: the key rings are kept in memory for the life of the JVM.
 * getRecords fills the table from a ring; putRecords stores the records it
 * is given into a ring.
 */
package com.ibm.crypto.provider;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

final class RACF {

    private static final Map<String, Hashtable<String, RACFObject>> RINGS =
        new HashMap<>();

    private final Hashtable<String, RACFObject> table = new Hashtable<>();
    private boolean debug = false;

    void setDebug(boolean on) {
        debug = on;
    }

    private static String ringName(String owner, String ring) {
        return ((owner == null) ? "" : owner.toUpperCase()) + "/"
            + ring.toUpperCase();
    }

    /**
     * Reads a key ring into the table.
     *
     * @param function what to read; all records are read
     * @return the number of records read
     * @exception IOException if the ring does not exist
     */
    int getRecords(String ring, String function, String userID) throws IOException {
        synchronized (RINGS) {
            Hashtable<String, RACFObject> records = RINGS.get(ringName(userID, ring));
            if (records == null) {
                throw new IOException("no key ring " + ringName(userID, ring));
            }
            table.clear();
            table.putAll(records);
        }
        if (debug) {
            System.err.println("RACF: read " + table.size() + " records");
        }
        return table.size();
    }

    Hashtable<String, RACFObject> getRACFHashtable() {
        return table;
    }

    /**
     * Replaces a key ring with the given records. Each record is: type,
     * owner length, label length, certificate length and key length as
     * ints, then the owner, label, DER certificate and PKCS#8 key.
     *
     * @param results where RACF's return codes go; this stand-in always
     * succeeds and leaves them unset
     */
    void putRecords(RACFResults results, byte[] owner, byte[] ring,
            int certsWithKeys, int totalCerts, byte[] records) throws IOException {
        Hashtable<String, RACFObject> ringRecords = new Hashtable<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(records));
        while (in.available() > 0) {
            int type = in.readInt();
            byte[][] parts = new byte[4][];
            int[] lengths = { in.readInt(), in.readInt(), in.readInt(), in.readInt() };
            for (int i = 0; i < 4; i++) {
                parts[i] = new byte[lengths[i]];
                in.readFully(parts[i]);
            }
            String certOwner = new String(parts[0], StandardCharsets.ISO_8859_1);
            String label = new String(parts[1], StandardCharsets.ISO_8859_1);
            byte[] key = (parts[3].length == 0) ? null : parts[3];
            ringRecords.put(label, new RACFObject(
                (parts[2].length == 0) ? null : parts[2], type, certOwner, key,
                keyType(key)));
        }
        synchronized (RINGS) {
            RINGS.put(ringName(new String(owner, StandardCharsets.ISO_8859_1),
                new String(ring, StandardCharsets.ISO_8859_1)), ringRecords);
        }
    }

    // RACF's key types: 1 for RSA, 7 for EC, 0 for no or another key
    private static int keyType(byte[] pkcs8) throws IOException {
        if (pkcs8 == null) {
            return 0;
        }
        String algorithm = new com.ibm.security.pkcs8.PrivateKeyInfo(pkcs8)
            .getAlgorithm();
        return "RSA".equals(algorithm) ? 1 : "EC".equals(algorithm) ? 7 : 0;
    }
}
