/*
 * Stand-in for the runtime's com.ibm.security.x509.AlgIdRSA, which these
 * machines lack: the rsaEncryption AlgorithmIdentifier (NULL parameters).
 */
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

public class AlgIdRSA extends AlgorithmId {

    public AlgIdRSA() {
        super(new ObjectIdentifier("1.2.840.113549.1.1.1"));
    }
}
