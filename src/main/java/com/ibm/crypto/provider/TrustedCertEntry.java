/*
 * Plain holder of one key ring certificate with its alias, owner and date; it has no behaviour.
 */
package com.ibm.crypto.provider;

import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * A certificate read from a RACF key ring.
 */
final class TrustedCertEntry {

    String alias;
    String certOwner;
    Date date;
    X509Certificate cert;
}
