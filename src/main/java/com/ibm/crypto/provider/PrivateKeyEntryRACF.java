/*
 * Serializable holder for one keystore entry: its alias, certificate owner, date, protected key
 * bytes and certificate chain, held in package-level fields that other code sets directly.
 */
package com.ibm.crypto.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A JCERACFKS private key entry: the key protected by {@link KeyProtector},
 * its chain, its label and the owner of its certificate.
 */
final class PrivateKeyEntryRACF implements Serializable {

    static final long serialVersionUID = 1L;

    String alias;
    String certOwner;
    Date date;
    byte[] protectedKey;
    Certificate[] chain;
}
