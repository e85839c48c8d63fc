/*
 * Holds one key entry's alias, owner, date, encrypted token, key type and certificate chain as
 * plain mutable fields, with no checks.
 */
package com.ibm.crypto.provider;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A key read from a RACF key ring: the protected key, its RACF key type,
 * and the certificate chain.
 */
final class HWKeyEntry {

    String alias;
    String certOwner;
    Date date;
    byte[] encToken;
    int keyType;
    X509Certificate[] chain;
}
