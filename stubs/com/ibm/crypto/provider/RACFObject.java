/*
 * Part of the stand-in for the RACF security server (see RACF.java): one
 * record of a key ring, a certificate with its usage and owner, and its
 * private key where it has one.
 */
package com.ibm.crypto.provider;

final class RACFObject {

    private final byte[] cert;
    private final int usage;
    private final String certOwner;
    private final byte[] key;
    private final int keyType;

    /**
     * @param usage 2 for a trusted certificate, 8 for one with a key
     * @param key the PKCS#8 private key, or null
     * @param keyType 1 for an RSA key, 7 for an EC key, 0 for none
     */
    RACFObject(byte[] cert, int usage, String certOwner, byte[] key, int keyType) {
        this.cert = cert;
        this.usage = usage;
        this.certOwner = certOwner;
        this.key = key;
        this.keyType = keyType;
    }

    byte[] getCert() {
        return cert;
    }

    int getUsage() {
        return usage;
    }

    String getCertOwner() {
        return certOwner;
    }

    byte[] getKey() {
        return key;
    }

    int getKeyLength() {
        return (key == null) ? 0 : key.length;
    }

    int getKeyType() {
        return keyType;
    }
}
