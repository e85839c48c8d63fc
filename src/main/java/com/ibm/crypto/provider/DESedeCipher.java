package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * 
 * This class is a CipherSpi used for cryptographic operations: encryption and
 * decryption on 64-bit blocks of data using the DESede algorithm with several
 * feedback modes and padding types.
 * 
 */
public final class DESedeCipher extends CipherSpi implements CipherEngine
{
    /** Points to the array used to buffering partial blocks. */
    private byte[] buffer = null;

    /** Set to the byte size of the current block. */
    private int blockSize = 0;

    /** The number of bytes in the buffer. */
    private int bufferedLength = 0;

    /** Number of bytes to hold back when doing update ops. */
    private int lookahead = 0;

    /** Number of bytes left to complete the current 8-byte block when the unit size is not 8. */
    private int residue = 8;

    /** The padding type, or null if none. */
    private Padding padding = null;

    /** The feedback mode. */
    private CipherMode mode = null;

    /** The ID of the mode being used. */
    protected int modeId;

    /** Set to true if the current operation is decryption or unwrapping. */
    private boolean decrypting = false;

    // Valid mode IDs

    protected static final int MODE_ECB = 0;

    protected static final int MODE_CBC = 1;

    protected static final int MODE_CFB = 2;

    protected static final int MODE_OFB = 3;

    protected static final int MODE_PCBC = 4;

    protected static final int MODE_CTR = 5;

    private static final int MODE_CTS = 6;

    /** The core cipher engine. */
    protected CipherCore2 core;

    private static final String[] strings;

    static
    {
        // Encoded string constants, revealed at runtime by a rotating xor.
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "" };
        String[] data = new String[38];

        // How many xor keys are rotated through
        int xorLen = 5;

        for (int dataIndex = 0; dataIndex < data.length; dataIndex++)
        {
            char[] TheseChars = encoded[dataIndex].toCharArray();
            int charArrayLength = TheseChars.length;

            for (int pos = 0; pos < charArrayLength; pos++)
            {
                char xorChr = TheseChars[pos];
                int constSeparator;

                // rotate xor char
                switch (pos % xorLen)
                {
                case 0:
                    constSeparator = 98;
                    break;
                case 1:
                    constSeparator = 23;
                    break;
                case 2:
                    constSeparator = 31;
                    break;
                case 3:
                    constSeparator = 122;
                    break;
                default:
                    constSeparator = 41;
                }
                xorChr ^= constSeparator;

                TheseChars[pos] = xorChr;
            }

            data[dataIndex] = (new String(TheseChars)).intern();
        }
        strings = data;
    }

    /**
     * This constructor initializes this cipher for use as an DESede cipher.
     * 
     * @exception SecurityException
     *                is thrown if the provider's check of this class fails.
     */

    public DESedeCipher()
    {
        if (!IBMJCE.verifyClass(this.getClass())) throw new SecurityException(strings[1]);

        try
        {
            this.createCore();
            blockSize = 8;
            buffer = new byte[16];
            modeId = MODE_ECB;
            ECBMode m = new ECBMode();
            m.init(core);
            mode = m;
            padding = new Pkcs5Padding();
        }
        catch (NoSuchAlgorithmException e)
        {}
    }

    /**
     * This constructor initializes this cipher for use as an DESede cipher
     * with the given feedback mode and padding.
     * 
     * @param modeName
     *            the name of the feedback mode.
     * @param paddingName
     *            the name of the padding type.
     * @exception SecurityException
     *                is thrown if the provider's check of this class fails.
     */

    public DESedeCipher(String modeName, String paddingName)
            throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        if (!IBMJCE.verifyClass(this.getClass())) throw new SecurityException(strings[1]);

        this.createCore();
        blockSize = 8;
        buffer = new byte[16];

        if (modeName.equalsIgnoreCase(strings[2]))
        {
            modeId = MODE_ECB;
            ECBMode m = new ECBMode();
            m.init(core);
            mode = m;
        }
        else
        {
            engineSetMode(modeName);
        }

        if (paddingName.equalsIgnoreCase(strings[0]))
        {
            padding = new Pkcs5Padding();
        }
        else
        {
            engineSetPadding(paddingName);
        }
    }

    /**
     * This method creates the core cipher engine to use for this cipher, a
     * CipherCore2.
     */

    protected void createCore()
    {
        this.core = new CipherCore2();
    }

    /**
     * This method sets the current feedback mode of this cipher object.
     * 
     * @param modeName
     *            the name of the feedback mode
     * @exception NoSuchAlgorithmException
     *                if the mode is not supported by this implementation
     */

    protected void engineSetMode(String modeName)
            throws NoSuchAlgorithmException
    {

        if (modeName == null)
            throw new NoSuchAlgorithmException(strings[21]);

        String modeNameUpper = modeName.toUpperCase(Locale.ENGLISH);

        if (modeNameUpper.equals(strings[2]))
        {}
        else if (modeNameUpper.equals(strings[22]))
        {
            modeId = MODE_CBC;
            CBCMode m = new CBCMode();
            m.init(core);
            mode = m;
        }
        else if (modeNameUpper.equals(strings[13]))
        {
            modeId = MODE_CTS;
            mode = new CtsMode(core);
            lookahead = 9; // clen = inlen - lookahead
            padding = null;
        }
        else if (modeNameUpper.startsWith(strings[25]))
        {
            modeId = MODE_CFB;
            blockSize = parseFeedbackBytes(modeName, strings[25].length(), 8);
            CFBMode m = new CFBMode(blockSize);
            m.init(core);
            mode = m;
        }
        else if (modeNameUpper.startsWith(strings[23]))
        {
            modeId = MODE_OFB;
            blockSize = parseFeedbackBytes(modeName, strings[23].length(), 8);
            OFBMode m = new OFBMode(blockSize);
            m.init(core);
            mode = m;
        }
        else if (modeNameUpper.equals(strings[20]))
        {
            modeId = MODE_PCBC;
            PCBCMode m = new PCBCMode();
            m.init(core);
            mode = m;
        }
        else if (modeNameUpper.equals(strings[14]))
        {
            modeId = MODE_CTR;
            CtrMode m = new CtrMode();
            m.init(core);
            mode = m;
        }
        else
            throw new NoSuchAlgorithmException(strings[24] + modeName
                    + strings[19]);
    }

    /**
     * This method parse the number of bits off the end of a feedback mode name.
     * 
     * @exception NoSuchAlgorithmException
     *                if the string has improper formating of a numeric value.
     */

    private static int parseFeedbackBytes(String modeName, int start, int unit)
            throws NoSuchAlgorithmException
    {
        int n = unit;
        if (modeName.length() > start)
        {
            int bits;
            try
            {
                bits = Integer.valueOf(modeName.substring(start));
                n = bits >> 3;
            }
            catch (NumberFormatException e)
            {
                throw new NoSuchAlgorithmException(strings[11] + modeName
                        + strings[9]);
            }
            if (bits % 8 != 0 || n > unit)
            {
                throw new NoSuchAlgorithmException(strings[10] + modeName);
            }
        }
        return n;
    }

    /**
     * This method sets the current padding method of this cipher object.
     * 
     * @param paddingName
     *            the name of the padding type.
     * @exception NoSuchPaddingException
     *                if the padding type is not supported by implementation.
     */

    protected void engineSetPadding(String paddingName)
            throws NoSuchPaddingException
    {
        if (paddingName == null)
            throw new NoSuchPaddingException(strings[16]);

        if (paddingName.equalsIgnoreCase(strings[15]))
        {
            padding = null;
        }
        else if (paddingName.equalsIgnoreCase(strings[17]))
        {
            padding = new AnsiX923Padding(8);
        }
        else if (paddingName.equalsIgnoreCase(strings[0]))
        {
            if (mode != null && (modeId == MODE_CTR || modeId == MODE_CTS))
            {
                padding = null;
                throw new NoSuchPaddingException((modeId == MODE_CTR ? strings[14]
                        : strings[13])
                        + strings[18]);
            }
        }
        else
        {
            throw new NoSuchPaddingException(strings[12] + paddingName
                    + strings[9]);
        }
    }

    /**
     * This method returns the size in bytes of the blocks this cipher object
     * operates on.
     */

    protected int engineGetBlockSize()
    {
        return 8;
    }

    /**
     * Returns the length in bytes needed to hold the results of an update or
     * doFinal operation with the given input length. The actual output length
     * of the next update or doFinal operation may be less because some bytes
     * maybe buffered for the next operation.
     * 
     * @param inputLength
     *            the length of input data in bytes
     * @return the required output buffer size in bytes
     */

    protected int engineGetOutputSize(int inputLength)
    {
        int len = bufferedLength + inputLength;
        if (padding == null)
        {
            return len;
        }
        else
        {
            if (decrypting)
            {
                return len;
            }
            else
            {
                if (blockSize != 8)
                {
                    if (len < residue)
                        return residue;
                    return len + 8 - (len - residue) % 8;
                }
                else
                {
                    return len + padding.padLength(len);
                }
            }
        }
    }

    /**
     * This method returns the initialization vector for this cipher object, if
     * there is one.
     * 
     * @return the current initialization vector, or null there is none.
     */

    protected byte[] engineGetIV()
    {
        if (modeId == MODE_ECB)
            return null;
        return ((FeedbackCipher) mode).getIV();
    }

    /**
     * This method initializes this cipher object for a specified operational
     * mode using a specified key and source of randomness.
     * 
     * @param opmode
     *            the mode to initialize this object for.
     * @param key
     *            the key to use for the in this object.
     * @param random
     *            the source of randomness to use for this object.
     * @exception InvalidKeyException
     *                if there is a problem with the supplied key, or the
     *                supplied key is incompatible with the current operation
     *                mode.
     */

    protected void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException
    {
        if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
        {
            if (modeId != MODE_ECB)
                throw new InvalidKeyException(strings[4]);
            decrypting = true;
        }
        else
        {
            decrypting = false;
        }

        if (key == null)
            throw new InvalidKeyException(strings[3]);

        bufferedLength = 0;
        residue = 8;

        if (modeId == MODE_ECB)
        {
            mode.init(key);
            core.setDirection(!decrypting);
        }
        else
        {
            if (modeId == MODE_CTR)
                decrypting = false;

            byte[] iv = new byte[8];
            if (random == null)
                random = new SecureRandom();
            random.nextBytes(iv);
            IvParameterSpec params = new IvParameterSpec(iv);

            try
            {
                mode.init(key, params);
                core.setDirection(!decrypting);
            }
            catch (InvalidAlgorithmParameterException e)
            {}
        }
    }

    /**
     * This method initializes this cipher object for a specified operational
     * mode using a specified key, algoritmic parameter object, and source of
     * randomness.
     * 
     * @param opmode
     *            the mode to initialize this object for.
     * @param key
     *            the key to use for the in this object.
     * @param params
     *            the algorithmic parametera for this object.
     * @param random
     *            the source of randomness to use for this object.
     * @exception InvalidKeyException
     *                if there is a problem with the supplied key, or the
     *                supplied key is incompatible with the current operation
     *                mode.
     * @exception InvalidAlgorithmParameterException
     *                if the specified object is not of the correct type, or is
     *                not applicable to the the current operation mode.
     */

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
        {
            if (modeId != MODE_ECB && params == null)
                throw new InvalidAlgorithmParameterException(strings[4]);
            decrypting = true;
        }
        else
        {
            decrypting = false;
        }

        if (key == null)
            throw new InvalidKeyException(strings[3]);

        bufferedLength = 0;
        residue = 8;

        if (modeId == MODE_ECB)
        {
            mode.init(key);
            core.setDirection(!decrypting);
        }
        else
        {
            if (modeId == MODE_CTR)
                decrypting = false;

            if (params != null)
            {
                if (params instanceof IvParameterSpec)
                {
                    mode.init(key, (IvParameterSpec) params);
                    if (modeId == MODE_CFB || modeId == MODE_OFB)
                        core.setDirection(true);
                    else
                        core.setDirection(!decrypting);
                }
                else
                    throw new InvalidAlgorithmParameterException(strings[5]);
            }
            else if (random == null)
            {
                mode.init(key);
                if (modeId == MODE_CFB || modeId == MODE_OFB)
                    core.setDirection(true);
                else
                    core.setDirection(!decrypting);
            }
            else
            {
                byte[] iv = new byte[8];
                random.nextBytes(iv);
                IvParameterSpec ivparams = new IvParameterSpec(iv);
                mode.init(key, ivparams);
                if (modeId == MODE_CFB || modeId == MODE_OFB)
                    core.setDirection(true);
                else
                    core.setDirection(!decrypting);
            }
        }

    }

    /**
     * This method initializes this cipher object for a specified operational
     * mode using a specified key, algoritmic parameter value, and source of
     * randomness.
     * 
     * @param opmode
     *            the mode to initialize this object for.
     * @param key
     *            the key to use for the in this object.
     * @param params
     *            the algorithmic parametera for this object.
     * @param random
     *            the source of randomness to use for this object.
     * @exception InvalidKeyException
     *                if there is a problem with the supplied key, or the
     *                supplied key is incompatible with the current operation
     *                mode.
     * @exception InvalidAlgorithmParameterException
     *                if the specified object is not of the correct type, or is
     *                not applicable to the the current operation mode.
     */

    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
            SecureRandom random) throws InvalidKeyException,
            InvalidAlgorithmParameterException
    {
        IvParameterSpec ivSpec = null;
        if (params != null)
        {
            try
            {
                ivSpec = params.getParameterSpec(IvParameterSpec.class);
            }
            catch (InvalidParameterSpecException e)
            {
                throw new InvalidAlgorithmParameterException(strings[5]);
            }
        }
        engineInit(opmode, key, ivSpec, random);
    }

    /**
     * This method performs the first part of a multi part encryption or
     * decryption operation.
     * 
     * Buffered and new input data is processed in whole units of the current
     * block size, holding back the lookahead bytes of the current mode and,
     * when decrypting with padding, a further block for the following update
     * or doFinal. Data that is not processed is saved for later processing.
     */

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLength)
    {
        byte[] output = null;

        try
        {
            byte[] temp = new byte[engineGetOutputSize(inputLength)];
            int olen = engineUpdate(input, inputOffset, inputLength, temp, 0);
            if (olen == temp.length)
            {
                output = temp;
            }
            else
            {
                output = new byte[olen];
                System.arraycopy(temp, 0, output, 0, olen);
            }
        }
        catch (ShortBufferException e)
        {}

        return output;
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLength,
            byte[] output, int outputOffset) throws ShortBufferException
    {
        int toBeDecryptedLength = bufferedLength + inputLength - lookahead;

        if ((padding != null) && decrypting)
            toBeDecryptedLength -= 8;

        if (toBeDecryptedLength > 0)
            toBeDecryptedLength -= toBeDecryptedLength % blockSize;
        else
            toBeDecryptedLength = 0;

        if ((output == null)
                || (output.length - outputOffset < toBeDecryptedLength))
            throw new ShortBufferException(strings[33]
                    + toBeDecryptedLength + strings[32]);

        if (toBeDecryptedLength != 0)
        {
            byte[] altInput = new byte[toBeDecryptedLength];
            int inLength = toBeDecryptedLength - bufferedLength;
            int bufferInLength = bufferedLength;
            if (inLength < 0) // buffer only had whats needed yet
            {
                inLength = 0;
                bufferInLength = toBeDecryptedLength;
            }

            if (bufferedLength != 0)
                System.arraycopy(buffer, 0, altInput, 0, bufferInLength);
            if (inLength > 0)
                System.arraycopy(input, inputOffset, altInput, bufferInLength,
                        inLength);
            try
            {
                if (decrypting)
                    mode.decrypt(altInput, 0, toBeDecryptedLength, output,
                            outputOffset);
                else
                    mode.encrypt(altInput, 0, toBeDecryptedLength, output,
                            outputOffset);

            }
            catch (IllegalBlockSizeException bse)
            {}

            if (blockSize != 8)
            {
                if (toBeDecryptedLength < residue)
                    residue -= toBeDecryptedLength;
                else
                    residue = 8 - (toBeDecryptedLength - residue) % 8;
            }
            inputLength -= inLength;
            inputOffset += inLength;
            outputOffset += toBeDecryptedLength;
            bufferedLength -= bufferInLength;
            if (bufferedLength > 0)
                System.arraycopy(buffer, bufferInLength, buffer, 0,
                        bufferedLength);
        }
        if (inputLength > 0)
            System.arraycopy(input, inputOffset, buffer, bufferedLength,
                    inputLength);

        bufferedLength += inputLength;
        return (toBeDecryptedLength < 0 ? 0 : toBeDecryptedLength);
    }

    /**
     * This method performes the second part of a multi part encryption or
     * decryption operation.
     */

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLength)
            throws IllegalBlockSizeException, BadPaddingException
    {
        byte[] output = null;

        try
        {
            byte[] temp = new byte[engineGetOutputSize(inputLength)];
            int olen = engineDoFinal(input, inputOffset, inputLength, temp, 0);
            if (olen < temp.length)
            {
                output = new byte[olen];
                if (olen != 0)
                {
                    System.arraycopy(temp, 0, output, 0, olen);
                }
            }
            else
            {
                output = temp;
            }
        }
        catch (ShortBufferException e)
        {}

        return output;
    }

    protected int engineDoFinal(byte[] input, int inputOffset,
            int inputLength, byte[] output, int outputOffset)
            throws IllegalBlockSizeException, ShortBufferException,
            BadPaddingException
    {

        int dataInBuffer = bufferedLength + inputLength;
        int outputLength = dataInBuffer;

        int padLength = 0;

        if (blockSize != 8)
        {
            if (dataInBuffer < residue)
                residue -= dataInBuffer;
            else
                residue = 8 - (dataInBuffer - residue) % 8;
            padLength = residue;
        }
        else if (padding != null)
        {
            padLength = padding.padLength(dataInBuffer);
        }

        if ((residue > 0) && (residue != 8) && (padding != null) && decrypting)
            throw new IllegalBlockSizeException(strings[30]);

        if (!decrypting && (padding != null))
            outputLength += padLength;

        if ((output == null)
                || ((output.length - outputOffset < outputLength) &&
                !(decrypting && (padding != null))))
            throw new ShortBufferException(strings[28] +
                    (output.length - outputOffset) + strings[27]
                    + outputLength + strings[29]);

        int outLen = 0;
        byte[] altOutput = null;

        if ((padding != null) && !decrypting)
        {
            /*****
            *
            * Padded path: buffered and new input are padded first and then
            * processed directly into the output buffer.
            *
            ************/

            byte[] altInput = new byte[outputLength];
            if (bufferedLength != 0)
                System.arraycopy(buffer, 0, altInput, 0, bufferedLength);
            if (inputLength != 0)
                System.arraycopy(input, inputOffset, altInput,
                        bufferedLength, inputLength);
            padding.padWithLen(altInput, dataInBuffer, padLength);
            outLen = processBlocks(altInput, 0, output, outputOffset, outputLength);
        }
        else
        {
            /*******
            *
            * Without padding the data goes directly into the output buffer.
            * With unpadding it goes to a temporary buffer first and only the
            * unpadded part is copied to the output.
            *
            **************/

            byte[] target = output;
            int targetOffset = outputOffset;
            if (padding != null)
            {
                altOutput = new byte[dataInBuffer];
                target = altOutput;
                targetOffset = 0;
            }

            if (bufferedLength == 0)
            {
                outLen = processBlocks(input, inputOffset, target, targetOffset, inputLength);
            }
            else
            {
                byte[] altInput = new byte[dataInBuffer];
                System.arraycopy(buffer, 0, altInput, 0, bufferedLength);
                if (inputLength != 0)
                    System.arraycopy(input, inputOffset, altInput,
                            bufferedLength, inputLength);
                outLen = processBlocks(altInput, 0, target, targetOffset, dataInBuffer);
            }
        }

        if (decrypting && (padding != null))
        {
            // unpad the processed data in altOutput
            int unpaddedOutLen = padding.unpad(altOutput, 0, outLen);

            if (unpaddedOutLen < 0)
                throw new BadPaddingException(strings[26]);

            outLen = unpaddedOutLen;

            if (output.length - outputOffset < outLen)
                throw new ShortBufferException(strings[28]
                        + (output.length - outputOffset) + strings[27]
                        + outLen + strings[29]);

            for (int i = 0; i < outLen; i++)
                output[outputOffset + i] = altOutput[i];
        }

        bufferedLength = 0;
        residue = 8;
        if (modeId != MODE_ECB)
            ((FeedbackCipher) mode).reset();

        return outLen;
    }

    /**
     * This method performes the core encryption and decryption operation on a
     * set of data. This method also tests if the length is a multiple of the
     * blocksize, and throws an exception if it is not.
     * 
     * @param input
     *            the input data
     * @param inputOffset
     *            the starting offset in input of the data
     * @param output
     *            the output buffer
     * @param inputLength
     *            the number of bytes of input data this operation is to handle
     * @returns the number of bytes of output data generated
     * @exception IllegalBlockSizeException
     *                if the length of the data is not a multiple of the
     *                blocksize for the current mode.
     */

    private int processBlocks(byte[] input, int inputOffset, byte[] output,
            int outputOffset, int inputLength) throws IllegalBlockSizeException
    {
        if ((input == null) || (inputLength == 0))
            return 0;

        if ((modeId != MODE_CFB) && (modeId != MODE_OFB)
                && (modeId != MODE_CTR) && (modeId != MODE_CTS)
                && ((inputLength % blockSize) != 0))
        {
            if (padding==null)
            {
                throw new IllegalBlockSizeException(strings[7] + blockSize +
                       strings[6]);
            }
            else
            {
                throw new IllegalBlockSizeException(strings[8] + blockSize +
                       strings[6]);
            }
        }

        if (decrypting)
        {
            mode.decryptFinal(input, inputOffset, inputLength, output, outputOffset);
        }
        else
        {
            mode.encryptFinal(input, inputOffset, inputLength, output, outputOffset);
        }
        return inputLength;
    }

    /**
     * This method reurns the Algorithm Parameters for this object, or null if
     * they can not be represented.
     */

    protected AlgorithmParameters engineGetParameters()
    {
        AlgorithmParameters params = null;
        if (modeId == MODE_ECB)
            return params;
        byte[] iv = engineGetIV();
        if (iv == null)
            return params;

        AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
        try
        {
            params = AlgorithmParameters.getInstance(strings[36],
                    strings[35]);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(strings[37]);
        }
        catch (NoSuchProviderException e)
        {
            throw new RuntimeException(strings[37]);
        }
        try
        {
            params.init(ivSpec);
        }
        catch (InvalidParameterSpecException e)
        {
            throw new RuntimeException(strings[34]);
        }
        return params;
    }

    /**
     * This method gets the size in bits of the keymat for a key abstraction for
     * this cipher.
     * 
     * @param key
     *            the key abstraction to check.
     * @return the keysize in bits.
     * @exception InvalidKeyException
     *                if the key is not supported by this cipher.
     */

    protected int engineGetKeySize(Key key) throws InvalidKeyException
    {
        int keyLength = key.getEncoded().length;

        if (keyLength == 24)
            return 168;
        throw new InvalidKeyException();
    }

    /**
     * This method wraps a key with this cipher.
     * 
     * @param key
     *            the key abstraction to wrap.
     * @return the wrapped key result.
     * @exception IllegalBlockSizeException
     *                if the data size is not a multiple of the blocksize.
     * @exception InvalidKeyException
     *                if the key can not be wrapped by this cipher
     */

    protected byte[] engineWrap(Key key)
            throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] result = null;
        try
        {
            byte[] input = key.getEncoded();
            if (input == null || input.length == 0)
                throw new InvalidKeyException(strings[31]);
            result = engineDoFinal(input, 0, input.length);
        }
        catch (BadPaddingException bpe)
        {}
        return result;
    }

    /**
     * This method unwraps a wrapped key with this cipher.
     * 
     * @param wrappedKey
     *            the wrapped key data.
     * @param wrappedKeyAlgorithm
     *            the algoirithm the key will be used with
     * @param wrappedKeyType
     *            one of SECRET_KEY, PRIVATE_KEY, or PUBLIC_KEY
     * @return the Key result.
     * @exception InvalidKeyException
     *                if the key is in corrrect
     * @exception NoSuchAlgorithmException
     *                if the algorithm is not supported
     */

    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
            int wrappedKeyType) throws InvalidKeyException,
            NoSuchAlgorithmException
    {
        byte[] keymat = null;
        Key key = null;
        try
        {
            keymat = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException e)
        {
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException e)
        {
            throw new InvalidKeyException();
        }
        switch (wrappedKeyType)
        {
        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.generatePublicKey(keymat, wrappedKeyAlgorithm);
            break;
        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.generatePrivateKey(keymat, wrappedKeyAlgorithm);
            break;
        case Cipher.SECRET_KEY:
            key = ConstructKeys.generateSecretKey(keymat, wrappedKeyAlgorithm);
            break;
        }
        return key;
    }
}
