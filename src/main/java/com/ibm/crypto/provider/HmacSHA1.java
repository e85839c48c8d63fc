/*
 * Computes an HMAC over a message digest loaded from a named provider, using the inner and outer
 * pad construction. engineInit derives the ipad and opad blocks from a secret key. The update
 * methods stream message bytes into the digest after the inner pad, and engineDoFinal hashes that
 * inner result again behind the outer pad. The ipadPending flag links these calls so the inner pad
 * goes in once per message, and engineReset or a finished MAC rearms it for the next message under
 * the same key.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

public final class HmacSHA1 extends MacSpi
    implements Cloneable
{
    /**
     * Serves both the inner and outer hash; engineDoFinal depends on digest() resetting it after
     * each result.
     */
    private MessageDigest digest;
    private byte[] ipad;
    private byte[] opad;
    /**
     * True while the inner pad has not yet been fed for the current message. The constructor,
     * engineReset and engineDoFinal set it back to true.
     */
    private boolean ipadPending;
    private static final int digestLength = 20;
    /**
     * Pad size in bytes; every key is hashed or zero-padded to this length.
     */
    private static final int blockLength = 64;
    private static final String[] encodedStrings;

    // Decodes the XOR-masked string table.
    static
    {
        // Six slots, filled in order 0 to 5: state -1 takes slot 0, states 0 to 3 take slots 1 to
        // 4, and state 4 takes slot 5 and exits.
        String[] t = new String[6];
        int idx = 0;
        String encoded = "";
        int state = -1;
        while (true)
        {
            char chars[] = encoded.toCharArray();
            int length = chars.length;
            for (int i = 0; length > i; i++)
            {
                int mask;
                switch (i % 5)
                {
                    case 0:
                        mask = 18;
                        break;
                    case 1:
                        mask = 91;
                        break;
                    case 2:
                        mask = 114;
                        break;
                    case 3:
                        mask = 111;
                        break;
                    default:
                        mask = 63;
                        break;
                }
                chars[i] ^= mask;
            }

            String str = (new String(chars)).intern();
            switch (state)
            {
                case 0:
                    t[idx] = str;
                    idx = 2;
                    encoded = "";
                    state = 1;
                    continue;

                case 1:
                    t[idx] = str;
                    idx = 3;
                    encoded = "";
                    state = 2;
                    continue;

                case 2:
                    t[idx] = str;
                    idx = 4;
                    encoded = "";
                    state = 3;
                    continue;

                case 3:
                    t[idx] = str;
                    idx = 5;
                    encoded = "";
                    state = 4;
                    continue;

                case 4:
                    t[idx] = str;
                    break;

                default:
                    t[idx] = str;
                    idx = 1;
                    encoded = "";
                    state = 0;
                    continue;
            }
            break;
        }
        encodedStrings = t;
    }

    public HmacSHA1()
        throws NoSuchAlgorithmException
    {
        ipadPending = true;
        try
        {
            // Slot 2 names the algorithm and slot 0 the provider. Either lookup failure is
            // rethrown unchecked, carrying only the original message.
            digest = MessageDigest.getInstance(encodedStrings[2], encodedStrings[0]);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(e.getMessage());
        }
        catch (NoSuchProviderException e)
        {
            throw new RuntimeException(e.getMessage());
        }
        // Both pads stay zero until engineInit fills them, and both are fed whole to the digest.
        ipad = new byte[blockLength];
        opad = new byte[blockLength];
        if (!IBMJCE.verifyClass(getClass()))
        {
            throw new SecurityException(encodedStrings[1]);
        }
    }

    protected int engineGetMacLength()
    {
        // Asks the loaded digest instead of reading digestLength, so the size follows the
        // algorithm actually obtained.
        return digest.getDigestLength();
    }

    protected void engineInit(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if (params != null)
            throw new InvalidAlgorithmParameterException(encodedStrings[4]);
        // Resetting first discards any half-fed message from a previous key before the pads
        // change.
        engineReset();
        if (key != null && (key instanceof SecretKey))
        {
            byte keyBytes[] = key.getEncoded();
            if (keyBytes == null || keyBytes.length == 0)
                throw new InvalidKeyException(encodedStrings[5]);
            // Worked case: a 100-byte key is longer than 64, so it is hashed down to the digest's
            // output length and then padded with trailing zeros to 64 bytes.
            if (keyBytes.length > blockLength)
                keyBytes = digest.digest(keyBytes);
            byte paddedKey[] = null;
            // A 64-byte key is used in place. Shorter keys are copied into a new array whose
            // remaining bytes are zero.
            if (keyBytes.length == blockLength)
            {
                paddedKey = keyBytes;
            } else
            {
                paddedKey = new byte[blockLength];
                System.arraycopy(keyBytes, 0, paddedKey, 0, keyBytes.length);

            }
            for (int j = 0; j < blockLength; j++)
            {
                // XOR with 0x36 and 0x5c gives the inner and outer pads; a zero padding byte
                // becomes 0x36 in ipad and 0x5c in opad.
                ipad[j] = (byte)(paddedKey[j] ^ 0x36);
                opad[j] = (byte)(paddedKey[j] ^ 0x5c);
            }

            // Wipes the key copies once the pads hold the derived values. For a 64-byte key both
            // names point to the same array.
            Arrays.fill(keyBytes, (byte)0);
            Arrays.fill(paddedKey, (byte)0);
            keyBytes = null;
            paddedKey = null;
        } else
        {
            // Reached for a null key and for any key that is not a SecretKey.
            throw new InvalidKeyException(encodedStrings[3]);
        }
    }

    protected void engineUpdate(byte input)
    {
        // The inner pad is fed on the first byte rather than at init or reset, so it goes in
        // exactly once per message.
        if (ipadPending)
        {
            digest.update(ipad);
            ipadPending = false;
        }
        digest.update(input);
    }

    protected void engineUpdate(byte input[], int offset, int len)
    {
        if (ipadPending)
        {
            digest.update(ipad);
            ipadPending = false;
        }
        digest.update(input, offset, len);
    }

    protected byte[] engineDoFinal()
    {
        // An empty message has not consumed the inner pad yet, so it is fed here. Otherwise the
        // flag is rearmed now for the next message.
        if (ipadPending)
            digest.update(ipad);
        else
            ipadPending = true;
        // Yields H(ipad || message) and resets the digest, so the same object can start the outer
        // hash.
        byte innerHash[] = digest.digest();
        digest.update(opad);
        // Outer hash H(opad || innerHash). This digest() call also resets, leaving the object
        // ready for another message with the same pads.
        return digest.digest(innerHash);
    }

    protected void engineReset()
    {
        digest.reset();
        ipadPending = true;
    }

    /**
     * The digest and both pads are copied, so the clone and the original can finish different
     * messages without sharing state.
     */
    public Object clone()
    {
        HmacSHA1 copy = null;
        try
        {
            copy = (HmacSHA1)super.clone();
            copy.digest = (MessageDigest)digest.clone();
            copy.ipad = ipad.clone();
            copy.opad = opad.clone();
            copy.ipadPending = ipadPending;
        }
        catch (CloneNotSupportedException e) { }
        return copy;
    }

}
