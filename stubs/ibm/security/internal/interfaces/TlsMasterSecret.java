/*
 * Stand-in for the runtime's internal TLS master secret type, which these
 * machines lack: a secret key that carries the protocol version of the
 * premaster secret it came from.
 */
package ibm.security.internal.interfaces;

import javax.crypto.SecretKey;

public interface TlsMasterSecret extends SecretKey {

    /** The major version of the premaster secret, or -1. */
    int getMajorVersion();

    /** The minor version of the premaster secret, or -1. */
    int getMinorVersion();
}
