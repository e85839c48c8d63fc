/*
 * Stand-in for the runtime's internal TLS key class, which these machines
 * lack: the keys and IVs cut from the TLS key block, itself a SecretKey
 * with no encoding.
 */
package ibm.security.internal.spec;

import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Holds the given MAC keys, cipher keys and IVs unchanged; the two-argument constructor leaves
 * cipher keys and IVs null, and the key reports no format or encoding.
 */
public class TlsKeyMaterialSpec implements KeySpec, SecretKey {

    private static final long serialVersionUID = 1L;

    private final SecretKey clientMacKey;
    private final SecretKey serverMacKey;
    private final SecretKey clientCipherKey;
    private final IvParameterSpec clientIv;
    private final SecretKey serverCipherKey;
    private final IvParameterSpec serverIv;

    public TlsKeyMaterialSpec(SecretKey clientMacKey, SecretKey serverMacKey) {
        this(clientMacKey, serverMacKey, null, null, null, null);
    }

    public TlsKeyMaterialSpec(SecretKey clientMacKey, SecretKey serverMacKey,
            SecretKey clientCipherKey, IvParameterSpec clientIv,
            SecretKey serverCipherKey, IvParameterSpec serverIv) {
        this.clientMacKey = clientMacKey;
        this.serverMacKey = serverMacKey;
        this.clientCipherKey = clientCipherKey;
        this.clientIv = clientIv;
        this.serverCipherKey = serverCipherKey;
        this.serverIv = serverIv;
    }

    public String getAlgorithm() {
        return "TlsKeyMaterial";
    }

    public String getFormat() {
        return null;
    }

    public byte[] getEncoded() {
        return null;
    }

    public SecretKey getClientMacKey() {
        return clientMacKey;
    }

    public SecretKey getServerMacKey() {
        return serverMacKey;
    }

    public SecretKey getClientCipherKey() {
        return clientCipherKey;
    }

    public IvParameterSpec getClientIv() {
        return clientIv;
    }

    public SecretKey getServerCipherKey() {
        return serverCipherKey;
    }

    public IvParameterSpec getServerIv() {
        return serverIv;
    }
}
