/*
 * Serializable holder of a trusted certificate entry (alias, owner, date and certificate) with
 * package-visible fields and no behaviour.
 */
package com.ibm.crypto.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A JCERACFKS trusted certificate entry.
 */
final class TrustedCertEntryRACF implements Serializable {

    static final long serialVersionUID = 1L;

    String alias;
    String certOwner;
    Date date;
    Certificate cert;
}
