/*
 * Stand-in for the runtime's table of PKCS object identifiers
 * (com.ibm.security.pkcsutil.PKCSOID), which these machines lack: the one
 * identifier this provider names.
 */
package com.ibm.security.pkcsutil;

import com.ibm.security.util.ObjectIdentifier;

public final class PKCSOID {

    private PKCSOID() {
    }

    /** pbeWithSHAAnd3-KeyTripleDES-CBC, PKCS#12. */
    public static final ObjectIdentifier PBEWITHSHAAND3KEYTRIPLEDESCBC_OID =
        new ObjectIdentifier("1.2.840.113549.1.12.1.3");
}
