/*
 * Stand-in for the runtime's internal TLS parameter class, which these
 * machines lack: the protocol version an RSA premaster secret starts with.
 */
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

public class TlsRsaPremasterSecretParameterSpec implements AlgorithmParameterSpec {

    private final int majorVersion;
    private final int minorVersion;

    public TlsRsaPremasterSecretParameterSpec(int majorVersion, int minorVersion) {
        // Versions are unchecked here, but the library class rejects those outside 0 to 255.
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }
}
