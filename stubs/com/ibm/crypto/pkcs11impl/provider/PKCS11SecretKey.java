/*
 * Plain stand-in for the PKCS#11 provider's secret key class, a key held
 * in a hardware token, which these machines lack: only the type, so that
 * a key can be told to be one.
 */
package com.ibm.crypto.pkcs11impl.provider;

import javax.crypto.SecretKey;

public abstract class PKCS11SecretKey implements SecretKey {

    private static final long serialVersionUID = 1L;
}
