/*
 * Derives the 48-byte SSL/TLS master secret from a premaster secret and the client and server
 * randoms, as a JCE key generator. engineInit must first accept a TlsMasterSecretParameterSpec
 * whose premaster is either in the expected raw format or a PKCS11SecretKey whose bytes can be
 * copied into a SecretKeySpec. engineGenerateKey then uses tls12Prf for version 3.3, tls10Prf for
 * versions 3.1 and 3.2 and for two named ciphers, and otherwise a three-round nested-digest
 * construction. The result is wrapped in TlsMasterSecretKey together with a version read from the
 * premaster's first two bytes, or -1 for both parts when the premaster algorithm doesn't match.
 */
package com.ibm.crypto.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11SecretKey;

import ibm.security.internal.spec.TlsMasterSecretParameterSpec;

import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import ibm.security.internal.interfaces.TlsMasterSecret;

public final class TlsMasterSecretGenerator extends KeyGeneratorSpi
{
    /**
     * Result key of engineGenerateKey: holds the derived bytes and the version found in the
     * premaster (both -1 when none was read).
     */
    static final class TlsMasterSecretKey
        implements TlsMasterSecret
    {

        private byte key[];
        private final int majorVersion;
        private final int minorVersion;
        private static final String stringTable[];

        TlsMasterSecretKey(byte key[], int majorVersion, int minorVersion)
        {
            // The array is stored without copying; the generator creates it fresh and never
            // touches it again.
            this.key = key;
            this.majorVersion = majorVersion;
            this.minorVersion = minorVersion;
        }

        public int getMajorVersion()
        {
            return majorVersion;
        }

        public int getMinorVersion()
        {
            return minorVersion;
        }

        public String getAlgorithm()
        {
            return stringTable[0];
        }

        public String getFormat()
        {
            return stringTable[1];
        }

        public byte[] getEncoded()
        {
            // A clone is returned so that callers cannot alter the stored secret.
            return key.clone();
        }

        /**
         * Decodes the two strings returned by getAlgorithm and getFormat, using the same
         * position-modulo-5 XOR scheme. state -1 fills slot 0, then state 0 fills slot 1 and
         * stops.
         */
        static
        {
            String table[] = new String[2];
            String target[] = table;
            int index = 0;
            String s = "";
            int state = -1;
decode:
            while (true)
            {
                char chars[] = s.toCharArray();
                int length = chars.length;
                for (int l = 0; l < length; l++)
                {
                    switch(l % 5)
                    {
                    default:
                        chars[l] ^= 0x5f;
                        break;

                    case 3:
                        chars[l] ^= 6;
                        break;

                    case 0:
                        chars[l] ^= 0x59;
                        break;

                    case 1:
                        chars[l] ^= 0x1c;
                        break;

                    case 2:
                        chars[l] ^= 0x5a;
                        break;
                    }
                }
                switch(state)
                {
                case 0:
                    target[index] = (new String(chars)).intern();
                    break decode;

                default:
                    target[index] = (new String(chars)).intern();
                    target = table;
                    index = 1;
                    s = "";
                    state = 0;
                    break;
                }
            }
            stringTable = table;
        }
    }


    private static final String invalidParamMessage;
    /**
     * Records that engineInit accepted a PKCS11SecretKey premaster, so engineGenerateKey copies
     * its bytes into a SecretKeySpec before using them.
     */
    private boolean pkcs11Premaster;
    private TlsMasterSecretParameterSpec parameterSpec;
    /**
     * Packed as major << 8 | minor; for example, 3.2 is 770.
     */
    private int protocolVersion;
    private static final String stringTable[];

    public TlsMasterSecretGenerator()
    {
        pkcs11Premaster = false;
        // Construction fails when IBMJCE.verifyClass rejects this class.
        if (!IBMJCE.verifyClass(getClass()))
            throw new SecurityException(stringTable[9]);
    }

    protected void engineInit(SecureRandom random)
    {
        throw new InvalidParameterException(invalidParamMessage);
    }

    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
        throws InvalidAlgorithmParameterException
    {
        if (!(spec instanceof TlsMasterSecretParameterSpec))
            throw new InvalidAlgorithmParameterException(invalidParamMessage);
        parameterSpec = (TlsMasterSecretParameterSpec)spec;
        // A premaster in the expected format is used as is. Any other premaster must be a
        // PKCS11SecretKey whose getEncoded bytes, rewrapped in a SecretKeySpec, report the
        // expected format.
        if (!stringTable[1].equals(parameterSpec.getPremasterSecret().getFormat()))
        {
            SecretKey premasterSecret = parameterSpec.getPremasterSecret();
            if (!(premasterSecret instanceof PKCS11SecretKey))
                throw new InvalidAlgorithmParameterException(stringTable[0]);
            try
            {
                SecretKey converted = new SecretKeySpec(premasterSecret.getEncoded(), premasterSecret.getAlgorithm());
                if (!stringTable[1].equals(converted.getFormat()))
                    throw new InvalidAlgorithmParameterException(stringTable[0]);
                pkcs11Premaster = true;
            }
            catch(Exception e)
            {
                // Any failure during the conversion, including the rejection just above, becomes
                // one InvalidAlgorithmParameterException carrying stringTable[0].
                throw new InvalidAlgorithmParameterException(stringTable[0]);
            }
        }
        protocolVersion = parameterSpec.getMajorVersion() << 8 | parameterSpec.getMinorVersion();
        // Only major version 3 with minor 0 to 3 (768 to 771) is allowed.
        if (protocolVersion < 768 || protocolVersion > 771)
            throw new InvalidAlgorithmParameterException(stringTable[2]);
    }

    protected void engineInit(int keySize, SecureRandom random)
    {
        throw new InvalidParameterException(invalidParamMessage);
    }

    protected SecretKey engineGenerateKey()
    {
        if (parameterSpec == null)
            throw new IllegalStateException(stringTable[7]);
        SecretKey premasterSecret = parameterSpec.getPremasterSecret();
        // The copy is made again here; if it fails, the original key stays in use and its
        // getEncoded supplies the bytes.
        if (pkcs11Premaster && (premasterSecret instanceof PKCS11SecretKey))
            try
            {
                premasterSecret = new SecretKeySpec(premasterSecret.getEncoded(), premasterSecret.getAlgorithm());
            }
            catch(Exception ignored) { } // keep the original key if it cannot be copied
        byte premaster[] = premasterSecret.getEncoded();
        int majorVersion = -1;
        int minorVersion = -1;
        // Only a premaster whose algorithm matches stringTable[3] has its first two bytes read as
        // the version, so such a premaster must be at least two bytes long.
        if (premasterSecret.getAlgorithm().equals(stringTable[3]))
        {
            majorVersion = premaster[0] & 0xff;
            minorVersion = premaster[1] & 0xff;
        }
        byte masterSecret[];
        try
        {
            byte clientRandom[] = parameterSpec.getClientRandom();
            byte serverRandom[] = parameterSpec.getServerRandom();
            String cipherName = parameterSpec.getCipherName();
            // Versions 769 and above, or either of the two named ciphers, take the PRF path; the
            // seed is client random then server random, the reverse of the order used for key
            // expansion.
            if (protocolVersion >= 769 || cipherName.equals(stringTable[6]) || cipherName.equals(stringTable[4]))
            {
                byte seed[] = Bytes.concat(clientRandom, serverRandom);
                if (protocolVersion >= 771)
                {
                    String hashAlg = parameterSpec.getPRFHashAlg();
                    int hashLength = parameterSpec.getPRFHashLength();
                    int blockSize = parameterSpec.getPRFBlockSize();
                    // Version 771 uses the hash, hash length and block size named in the spec;
                    // every path produces 48 bytes.
                    masterSecret = TlsPrfFunction.tls12Prf(premaster, TlsPrfFunction.LABEL_MASTER_SECRET, seed, 48, hashAlg, hashLength, blockSize);
                } else
                {
                    masterSecret = TlsPrfFunction.tls10Prf(premaster, TlsPrfFunction.LABEL_MASTER_SECRET, seed, 48);
                }
            } else
            {
                // SSL 3.0 master secret, built in three 16-byte rounds
                masterSecret = new byte[48];
                MessageDigest outerDigest = MessageDigest.getInstance(stringTable[5]);
                MessageDigest innerDigest = MessageDigest.getInstance(stringTable[8]);
                byte innerHash[] = new byte[20];
                int round = 0;
                // Three rounds of 16 bytes each fill offsets 0, 16 and 32, making 48 bytes. Each
                // round digests SSL3_CONST[round], the premaster and both randoms into the 20-byte
                // buffer, then digests the premaster and that inner hash.
                while (round < 3) 
                {
                    innerDigest.update(TlsPrfFunction.SSL3_CONST[round]);
                    innerDigest.update(premaster);
                    innerDigest.update(clientRandom);
                    innerDigest.update(serverRandom);
                    // A digest longer than the 20-byte buffer makes this call throw
                    // DigestException, which is rethrown below as a ProviderException.
                    innerDigest.digest(innerHash, 0, innerHash.length);
                    outerDigest.update(premaster);
                    outerDigest.update(innerHash);
                    outerDigest.digest(masterSecret, round << 4, 16);
                    round++;
                }
            }
        }
        catch(NoSuchAlgorithmException e)
        {
            // A digest algorithm missing from the installed providers surfaces as an unchecked
            // ProviderException.
            throw new ProviderException(e);
        }
        catch(DigestException e)
        {
            throw new ProviderException(e);
        }
        return new TlsMasterSecretKey(masterSecret, majorVersion, minorVersion);
    }

    /**
     * Fills invalidParamMessage and the 10 table slots with the same XOR decoding. state walks 9
     * (message), then -1 (slot 0), then 0 to 8 (slots 1 to 9), and case 8 ends the loop.
     */
    static
    {
        String table[] = new String[10];
        int index = 0;
        String s = "";
        int state = 9;
        String message = null;
        String target[] = table;
decode:
        while (true)
        {
            char chars[] = s.toCharArray();
            int length = chars.length;
            for (int l = 0; l < length; l++)
            {
                switch(l % 5)
                {
                default:
                    chars[l] ^= 0x6b;
                    break;

                case 3:
                    chars[l] ^= 0x37;
                    break;

                case 0:
                    chars[l] ^= 9;
                    break;

                case 1:
                    chars[l] ^= 0x4b;
                    break;

                case 2:
                    chars[l] ^= 0xc;
                    break;
                }
            }
            // Each case stores one interned string, then sets the next slot and state.
            switch(state)
            {
            case 0:
                target[index] = (new String(chars)).intern();
                target = table;
                index = 2;
                s = "";
                state = 1;
                break;

            case 1:
                target[index] = (new String(chars)).intern();
                target = table;
                index = 3;
                s = "";
                state = 2;
                break;

            case 2:
                target[index] = (new String(chars)).intern();
                target = table;
                index = 4;
                s = "";
                state = 3;
                break;

            case 3:
                target[index] = (new String(chars)).intern();
                target = table;
                index = 5;
                s = "";
                state = 4;
                break;

            case 4:
                target[index] = (new String(chars)).intern();
                target = table;
                index = 6;
                s = "";
                state = 5;
                break;

            case 5:
                target[index] = (new String(chars)).intern();
                target = table;
                index = 7;
                s = "";
                state = 6;
                break;

            case 6:
                target[index] = (new String(chars)).intern();
                target = table;
                index = 8;
                s = "";
                state = 7;
                break;

            case 7:
                target[index] = (new String(chars)).intern();
                target = table;
                index = 9;
                s = "";
                state = 8;
                break;

            case 8:
                target[index] = (new String(chars)).intern();
                break decode;

            case 9:
                message = (new String(chars)).intern();
                s = "";
                state = -1;
                break;

            default:
                target[index] = (new String(chars)).intern();
                target = table;
                index = 1;
                s = "";
                state = 0;
                break;
            }
        }
        invalidParamMessage = message;
        stringTable = table;
    }
}
