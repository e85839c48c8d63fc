/*
 * Derives SSL/TLS session key material (client and server MAC keys, cipher keys and IVs) from a
 * master secret and the two handshake randoms, as a JCE key generator. engineInit must first
 * receive a TlsKeyMaterialParameterSpec; the other init forms always throw, and engineGenerateKey
 * throws IllegalStateException until a spec is stored. engineGenerateKey hands off to
 * deriveKeyMaterial, which builds one key block by one of three methods chosen from the protocol
 * version and cipher name. It then slices that block in a fixed order: MAC keys, cipher keys, then
 * IVs. Exportable suites take short keys from the block and expand them in a second step, and all
 * messages and algorithm names come from string tables filled once by static initializers.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.spec.TlsKeyMaterialParameterSpec;
import ibm.security.internal.spec.TlsKeyMaterialSpec;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class TlsKeyMaterialGenerator extends KeyGeneratorSpi
{

    /**
     * Message for every rejected init call; it is set by the static initializer, separately from
     * stringTable.
     */
    private static final String invalidParamMessage;
    /**
     * Set by engineInit(spec, random); engineGenerateKey uses null here to detect a generator that
     * was never initialised.
     */
    private TlsKeyMaterialParameterSpec parameterSpec;
    /**
     * Packed as major << 8 | minor, so version 3.1 is stored as 769; the branches in
     * deriveKeyMaterial compare against these packed values.
     */
    private int protocolVersion;
    private static final String stringTable[];

    public TlsKeyMaterialGenerator()
    {
        // The constructor refuses to build an instance when IBMJCE.verifyClass rejects this class.
        if (!IBMJCE.verifyClass(getClass()))
            throw new SecurityException(stringTable[0]);
    }

    protected void engineInit(SecureRandom random)
    {
        throw new InvalidParameterException(invalidParamMessage);
    }

    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random)
        throws InvalidAlgorithmParameterException
    {
        if (!(spec instanceof TlsKeyMaterialParameterSpec))
            throw new InvalidAlgorithmParameterException(invalidParamMessage);
        parameterSpec = (TlsKeyMaterialParameterSpec)spec;
        // The master secret must report the encoding format held in stringTable[3], because
        // deriveKeyMaterial reads its raw bytes through getEncoded.
        if (!stringTable[3].equals(parameterSpec.getMasterSecret().getFormat()))
            throw new InvalidAlgorithmParameterException(stringTable[4]);
        // Example: major 3 and minor 3 give 0x0303, which is 771.
        protocolVersion = parameterSpec.getMajorVersion() << 8 | parameterSpec.getMinorVersion();
        // Only major version 3 with minor 0 to 3 (768 to 771) is accepted.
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
            throw new IllegalStateException(stringTable[1]);
        SecretKey key;
        try
        {
            // deriveKeyMaterial throws checked exceptions that engineGenerateKey cannot declare,
            // so they are rethrown wrapped in the unchecked ProviderException.
            key = deriveKeyMaterial();
        }
        catch (GeneralSecurityException e)
        {
            throw new ProviderException(e);
        }
        return key;
    }

    private SecretKey deriveKeyMaterial()
        throws GeneralSecurityException
    {
        byte masterSecret[] = parameterSpec.getMasterSecret().getEncoded();
        byte clientRandom[] = parameterSpec.getClientRandom();
        byte serverRandom[] = parameterSpec.getServerRandom();
        SecretKeySpec clientMacKey = null;
        SecretKeySpec serverMacKey = null;
        SecretKeySpec serverCipherKey = null;
        SecretKeySpec clientCipherKey = null;
        IvParameterSpec clientIv = null;
        IvParameterSpec serverIv = null;
        int macKeyLength = parameterSpec.getMacKeyLength();
        int expandedKeyLength = parameterSpec.getExpandedCipherKeyLength();
        // A nonzero expanded key length marks an exportable suite, whose short keys are expanded
        // after slicing.
        boolean exportable = expandedKeyLength != 0;
        int cipherKeyLength = parameterSpec.getCipherKeyLength();
        int ivLength = parameterSpec.getIvLength();
        // Only the length of this array is used: two copies (client and server) of the MAC key and
        // cipher key, plus the IV unless exportable, because exportable IVs are derived
        // separately. Example: MAC 20, key 16, IV 16 gives 2 * 52 = 104 bytes.
        byte blockTemplate[] = new byte[2 * (macKeyLength + cipherKeyLength + (exportable ? 0 : ivLength))];
        MessageDigest innerDigest = null;
        MessageDigest outerDigest = null;
        String cipherName = parameterSpec.getCipherName();
        byte keyBlock[];
        // Version 771 uses tls12Prf with the hash named in the spec; the key expansion seed is the
        // server random followed by the client random.
        if (protocolVersion >= 771)
        {
            byte seed[] = Bytes.concat(serverRandom, clientRandom);
            String hashAlg = parameterSpec.getPRFHashAlg();
            int hashLength = parameterSpec.getPRFHashLength();
            int blockSize = parameterSpec.getPRFBlockSize();
            keyBlock = TlsPrfFunction.tls12Prf(masterSecret, TlsPrfFunction.LABEL_KEY_EXPANSION, seed, blockTemplate.length, hashAlg, hashLength, blockSize);
        } else if (protocolVersion < 769 && !cipherName.equals(stringTable[7]) && !cipherName.equals(stringTable[8]))
        {
            // SSL 3.0 key block, built 16 bytes per round
            outerDigest = MessageDigest.getInstance(stringTable[5]);
            // The outer digest writes 16 bytes per round, and the inner digest writes into a
            // 20-byte buffer that must hold its whole output.
            innerDigest = MessageDigest.getInstance(stringTable[9]);
            byte innerHash[] = new byte[20];
            keyBlock = new byte[blockTemplate.length];
            // remaining counts the bytes still needed, and round selects the next SSL3_CONST
            // entry, so the block length is limited by the number of constants. Example: 104 bytes
            // need 7 rounds, with 8 bytes in the last.
            int remaining = blockTemplate.length;
            int round = 0;
            for (int blockIndex = 0; remaining > 0; blockIndex++)
            {
                innerDigest.update(TlsPrfFunction.SSL3_CONST[round]);
                innerDigest.update(masterSecret);
                innerDigest.update(serverRandom);
                innerDigest.update(clientRandom);
                // digest resets the inner digest, so each round starts from empty state; the outer
                // digest is reset the same way below.
                innerDigest.digest(innerHash, 0, innerHash.length);
                outerDigest.update(masterSecret);
                outerDigest.update(innerHash);
                // Full rounds digest straight into keyBlock at blockIndex * 16. A short final
                // round digests into the 20-byte scratch buffer and copies only the remaining
                // bytes, so the output never runs past the end of keyBlock.
                if (remaining >= 16)
                    outerDigest.digest(keyBlock, blockIndex << 4, 16);
                else
                {
                    outerDigest.digest(innerHash, 0, 16);
                    System.arraycopy(innerHash, 0, keyBlock, blockIndex << 4, remaining);
                }
                remaining -= 16;
                round++;
            }

        } else
        {
            // Versions 769 and 770, and versions below 769 with either of the two cipher names
            // excluded above, use tls10PrfWithDigests. Both digests are kept because the
            // exportable expansion below reuses them.
            outerDigest = MessageDigest.getInstance(stringTable[5]);
            innerDigest = MessageDigest.getInstance(stringTable[9]);
            byte seed[] = Bytes.concat(serverRandom, clientRandom);
            keyBlock = TlsPrfFunction.tls10PrfWithDigests(masterSecret, TlsPrfFunction.LABEL_KEY_EXPANSION, seed, blockTemplate.length, outerDigest, innerDigest);
        }
        int offset = 0;
        // When the cipher name contains stringTable[6], no MAC keys are sliced; they stay null and
        // the cipher keys are read from offset 0.
        if (!cipherName.contains(stringTable[6]))
        {
            byte macKey[] = new byte[macKeyLength];
            System.arraycopy(keyBlock, offset, macKey, 0, macKeyLength);
            offset += macKeyLength;
            clientMacKey = new SecretKeySpec(macKey, stringTable[10]);
            // Reusing macKey for the server key relies on SecretKeySpec copying the bytes it is
            // given.
            System.arraycopy(keyBlock, offset, macKey, 0, macKeyLength);
            offset += macKeyLength;
            serverMacKey = new SecretKeySpec(macKey, stringTable[10]);
            // A suite with no cipher key returns only the two MAC keys.
            if (cipherKeyLength == 0)
                return new TlsKeyMaterialSpec(clientMacKey, serverMacKey);
        }
        String cipherAlgorithm = parameterSpec.getCipherAlgorithm();
        byte clientKeyBytes[] = new byte[cipherKeyLength];
        System.arraycopy(keyBlock, offset, clientKeyBytes, 0, cipherKeyLength);
        offset += cipherKeyLength;
        byte serverKeyBytes[] = new byte[cipherKeyLength];
        System.arraycopy(keyBlock, offset, serverKeyBytes, 0, cipherKeyLength);
        offset += cipherKeyLength;
        // Non-exportable keys are used as sliced, and their IVs follow the cipher keys in the same
        // block, client first.
        if (!exportable)
        {
            clientCipherKey = new SecretKeySpec(clientKeyBytes, cipherAlgorithm);
            serverCipherKey = new SecretKeySpec(serverKeyBytes, cipherAlgorithm);
            if (ivLength != 0)
            {
                byte iv[] = new byte[ivLength];
                System.arraycopy(keyBlock, offset, iv, 0, ivLength);
                offset += ivLength;
                clientIv = new IvParameterSpec(iv);
                System.arraycopy(keyBlock, offset, iv, 0, ivLength);
                offset += ivLength;
                serverIv = new IvParameterSpec(iv);
            }
        } else
        {
            // exportable suites expand the short keys taken from the key block
            if (protocolVersion >= 770)
                throw new RuntimeException(stringTable[11]);
            // Exportable suites on version 3.1 expand each short key with the PRF under its own
            // label. The seed here is client random then server random, the reverse of the key
            // block seed.
            if (protocolVersion == 769)
            {
                byte seed[] = Bytes.concat(clientRandom, serverRandom);
                byte clientExpanded[] = TlsPrfFunction.tls10PrfWithDigests(clientKeyBytes, TlsPrfFunction.LABEL_CLIENT_WRITE_KEY, seed, expandedKeyLength, outerDigest, innerDigest);
                clientCipherKey = new SecretKeySpec(clientExpanded, cipherAlgorithm);
                byte serverExpanded[] = TlsPrfFunction.tls10PrfWithDigests(serverKeyBytes, TlsPrfFunction.LABEL_SERVER_WRITE_KEY, seed, expandedKeyLength, outerDigest, innerDigest);
                serverCipherKey = new SecretKeySpec(serverExpanded, cipherAlgorithm);
                if (ivLength != 0)
                {
                    byte iv[] = new byte[ivLength];
                    // Exportable IVs come from the PRF with a null secret: 2 * ivLength bytes, the
                    // client IV first and the server IV second.
                    byte ivBlock[] = TlsPrfFunction.tls10PrfWithDigests(null, TlsPrfFunction.LABEL_IV_BLOCK, seed, ivLength << 1, outerDigest, innerDigest);
                    System.arraycopy(ivBlock, 0, iv, 0, ivLength);
                    clientIv = new IvParameterSpec(iv);
                    System.arraycopy(ivBlock, ivLength, iv, 0, ivLength);
                    serverIv = new IvParameterSpec(iv);
                }
            } else
            {
                // Below 3.1, each expanded key is the first expandedKeyLength bytes of the outer
                // digest over the short key, its own side's random, then the peer's random. A
                // length larger than the digest output makes arraycopy throw.
                byte expanded[] = new byte[expandedKeyLength];
                outerDigest.update(clientKeyBytes);
                outerDigest.update(clientRandom);
                outerDigest.update(serverRandom);
                System.arraycopy(outerDigest.digest(), 0, expanded, 0, expandedKeyLength);
                clientCipherKey = new SecretKeySpec(expanded, cipherAlgorithm);
                outerDigest.update(serverKeyBytes);
                outerDigest.update(serverRandom);
                outerDigest.update(clientRandom);
                System.arraycopy(outerDigest.digest(), 0, expanded, 0, expandedKeyLength);
                serverCipherKey = new SecretKeySpec(expanded, cipherAlgorithm);
                if (ivLength != 0)
                {
                    byte iv[] = new byte[ivLength];
                    // These IVs hash only the randoms, in the same own-then-peer order as the
                    // keys.
                    outerDigest.update(clientRandom);
                    outerDigest.update(serverRandom);
                    System.arraycopy(outerDigest.digest(), 0, iv, 0, ivLength);
                    clientIv = new IvParameterSpec(iv);
                    outerDigest.update(serverRandom);
                    outerDigest.update(clientRandom);
                    System.arraycopy(outerDigest.digest(), 0, iv, 0, ivLength);
                    serverIv = new IvParameterSpec(iv);
                }
            }
        }
        // IVs stay null when ivLength is 0, and MAC keys stay null when they were skipped above.
        return new TlsKeyMaterialSpec(clientMacKey, serverMacKey, clientCipherKey, clientIv, serverCipherKey, serverIv);
    }

    /**
     * Fills invalidParamMessage and the 12 table slots. Each string is decoded by XORing every
     * char with one of five constants chosen by its position modulo 5. state walks 11 (message),
     * then -1 (slot 0), then 0 to 10 (slots 1 to 11), and case 10 ends the loop.
     */
    static
    {
        String table[] = new String[12];
        int index = 0;
        String s = "";
        int state = 11;
        String message = null;
        String target[] = table;
decode:
        while (true)
        {
            char chars[] = s.toCharArray();
            int length = chars.length;
            for (int l = 0; l < length; l++)
            {
                // The key constant depends on the character's position modulo 5, so the same
                // character decodes differently at different positions.
                switch(l % 5)
                {
                default:
                    chars[l] ^= 0x7a;
                    break;

                case 3:
                    chars[l] ^= 0x3a;
                    break;

                case 0:
                    chars[l] ^= 0x11;
                    break;

                case 1:
                    chars[l] ^= 0x4a;
                    break;

                case 2:
                    chars[l] ^= 0x43;
                    break;
                }
            }
            // Each case stores the decoded string, then sets the next slot and state; entries are
            // interned.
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
                target = table;
                index = 10;
                s = "";
                state = 9;
                break;

            case 9:
                target[index] = (new String(chars)).intern();
                target = table;
                index = 11;
                s = "";
                state = 10;
                break;

            case 10:
                target[index] = (new String(chars)).intern();
                break decode;

            case 11:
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
