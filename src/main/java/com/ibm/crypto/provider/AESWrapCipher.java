package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * This class implements the Key Wrapping Algorithm AESWrap.
 */
public final class AESWrapCipher extends CipherSpi implements AesKeySizes
{
    // The default IV if no IV is supplied.
    private static final byte[] defaultIV =
        { (byte)0xa6, (byte)0xa6, (byte)0xa6, (byte)0xa6, (byte)0xa6,
          (byte)0xa6, (byte)0xa6, (byte)0xa6 };

    //
    // This is put in front of the data to be wrapped if its length is not a
    // multiple of eight bytes.
    //
    private static final byte[] prefix =
        { (byte)0xa6, (byte)0x59, (byte)0x59, (byte)0xa6 };

    
    private final static int DEFAULT_BLOCK_SIZE = 16;

    // The block size in bytes used by underlying algorithm
    private int blockSize = 0;

    private CipherState wrapState;  // holds the state of the cipher

    private CipherMode cipher;

    private boolean unwrapping = false;

    private static final String[] strings;

    /**
     * Constructor (Empty)
     */
    public AESWrapCipher()
    {
        cipher = null;
        if (!IBMJCE.verifyClass(getClass()))
            throw new SecurityException(strings[6]);

        // default to ECB mode
        try {
           initWrapState();
           blockSize = DEFAULT_BLOCK_SIZE;
           ECBMode ecbMode = new ECBMode();
           ecbMode.init(wrapState);
           cipher = ecbMode;
        } catch (NoSuchAlgorithmException ne) {
           // ignored
        }
    }

    //
    // Creates the cipher state object
    private void initWrapState()
    {
        wrapState = new CipherState();
    }

    /**
     * Set Mode. Only one mode is supported for key wrapping.
     *
     *
     * @param modeName the mode name.
     *
     * @exception NoSuchAlgorithmException if <code>modeName</code> is not supported.
     */
    protected void engineSetMode(String modeName)
    throws NoSuchAlgorithmException
    {
        if(!modeName.equalsIgnoreCase(strings[15])) {
            throw new NoSuchAlgorithmException(modeName + strings[11]);
        }
    }

    /**
     * Sets the padding mechanism of this cipher
     *
     *
     * @param paddingName the name of the padding mechanism
     *
     * @exception NoSuchPaddingException 
     * if <code>paddingName</code> is not supported
     */
    protected void engineSetPadding(String paddingName)
        throws NoSuchPaddingException
    {
        if(!paddingName.equalsIgnoreCase(strings[10])) {
            throw new NoSuchPaddingException(paddingName + strings[11]);
        }
    } 

    /**
     * Return the block size (in bytes).  Will be 16
     *
     *
     * @return the block size
     */
    protected int engineGetBlockSize()
    {
        return DEFAULT_BLOCK_SIZE;
    }

    /**
     * Return the size of the output buffer required 
     * for the result, given the input length.  Input
     * length must be a multiple of 8
     *
     *
     * @param inLen the length of the bytes of the key material to be wrapped
     *
     */
    protected int engineGetOutputSize(int inLen)
    {
        inLen = (unwrapping) ? inLen-8 : inLen+8;
        return (inLen < 0) ? 0 : inLen;
    }

    /**
     * This should always return null
     *
     *
     * @return null
     */
    protected byte[] engineGetIV()
    {
        return null;
    }
    
    /**
     * Initial method
     *
     *
     * @param opmode either wrap or unwrap
     *
     * @param k the key to be used to wrap the key material
     *
     * @param sr secure random source
     *
     * @exception InvalidKeyException if an invalid key is sent
     *
     */
    protected void engineInit(int opmode, Key k, SecureRandom sr)
        throws InvalidKeyException
    {
        if (opmode == Cipher.WRAP_MODE)
            unwrapping = false;
        else if (opmode == Cipher.UNWRAP_MODE)
            unwrapping = true;
        else
            throw new UnsupportedOperationException (strings[14]);

        cipher.init(k);
        wrapState.reset();
    }

    /**
     * This should always be called with null params
     *
     *
     * @param opmode either wrap or unwrap
     *
     * @param k the key to be used to wrap the key material
     *
     * @param sr secure random source
     *
     * @exception InvalidKeyException if an invalid key is sent
     *
     */
    protected void engineInit(int opmode, Key k,
                              AlgorithmParameterSpec aps, SecureRandom sr)
      throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if(aps == null){
            engineInit(opmode, k, sr);
        }else{
            throw new InvalidAlgorithmParameterException(strings[0]);
        }
    }
    
    /**
     * This should always be called with null params
     *
     *
     * @param opmode either wrap or unwrap
     *
     * @param k the key to be used to wrap the key material
     *
     * @param sr secure random source
     *
     * @exception InvalidKeyException if an invalid key is sent
     *
     */
    protected void engineInit(int opmode, Key k,
                              AlgorithmParameters ap, SecureRandom sr)
      throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        if(ap == null){
            engineInit(opmode, k, sr);
        }else{
            throw new InvalidAlgorithmParameterException(strings[0]);
        }
    }

    /**
     * This should not be called.  All data must first be wrapped
     *
     *
     * @param in ignored
     *
     * @param inOfs ignored
     *
     * @param inLen ignored
     *
     * @exception IllegalStateException 
     * whenever this method is called
     *
     */
    protected byte[] engineUpdate(byte[] in, int inOfs, int inLen)
    {
        throw new IllegalStateException(strings[5]);
    }

    /**
     * This should not be called.
     *
     *
     * @param in ignored
     *
     * @param inOfs ignored
     *
     * @param inLen ignored
     *
     * @param out ignored
     *
     * @param outOfs ignored
     *
     * @exception IllegalStateException
     * @exception ShortBufferException
     * whenever this method is called
     *
     */
    protected int engineUpdate(byte[] in, int inOfs, int inLen,
                               byte[] out, int outOfs)
    throws ShortBufferException
    {
        throw new IllegalStateException(strings[5]);
    }

    /**
     * This should not be called.
     *
     *
     * @param in ignored
     *
     * @param inOfs ignored
     *
     * @param inLen ignored
     *
     * @exception IllegalStateException
     * @exception IllegalBlockSizeException
     * @exception BadPaddingException
     * whenever this method is called
     *
     */
    protected byte[] engineDoFinal(byte[] in, int inOfs, int inLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        throw new IllegalStateException(strings[5]);
    }

    /**
     * This should not be called.
     *
     *
     * @param in ignored
     *
     * @param inOfs ignored
     *
     * @param inLen ignored
     *
     * @param out ignored
     *
     * @param outOfs ignored
     *
     * @exception IllegalStateException
     * @exception ShortBufferException
     * @exception IllegalBlockSizeException
     * @exception BadPaddingException
     * whenever this method is called
     *
     */
    protected int engineDoFinal(byte[] in, int inOfs, int inLen, byte[] out, int outOfs)
        throws IllegalStateException, ShortBufferException,
                    IllegalBlockSizeException, BadPaddingException
    {
        throw new IllegalStateException(strings[5]);
    }

    /**
     * There are currently no parameters used by AESwrap
     *
     *
     * @return nothing
     */
    protected AlgorithmParameters engineGetParameters()
    {
        return null;
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException
    {
        byte[] encoded = key.getEncoded();
        if(CipherState.isValidKeySize(encoded.length)) {
            return encoded.length*8; //is bytes and want bits
        } else {
            throw new InvalidKeyException(strings[12] + encoded.length + strings[13]);
        }
    }
    
    /**
     * Wrap a Key using the AESWrap algorithm
     *
     *
     * @param key Key to be wrapped
     *
     * @return the encoded array of bytes
     *
     * @exception InvalidKeyException
     * @exception IllegalBlockSizeException
     * whenever one of the keys is not valid
     *
     */
    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] rawKey = key.getEncoded();
        if(rawKey == null || rawKey.length == 0)
            throw new InvalidKeyException(strings[1]);
        byte[] output = new byte[rawKey.length+8];

        if(rawKey.length == 8) {
            //
            // The rawkey is one block, therefore we can optimize it much easier than
            // using the general algorithm. This is because we don't do i<->j transforms
            //
            System.arraycopy(defaultIV, 0, output, 0, defaultIV.length);
            System.arraycopy(rawKey, 0, output, defaultIV.length, 8);
            cipher.encrypt(output, 0, output.length, output, 0);
        } else {
            if (rawKey.length % 8 != 0) {
                output = wrapUnaligned(key);
            } else {
                wrapBlocks(defaultIV, rawKey, output);
            }
        }

        return output;
    }

    private byte[] wrapUnaligned(Key key)
        throws InvalidKeyException, IllegalBlockSizeException
    {
        byte[] rawKey = key.getEncoded();
        if(rawKey == null || rawKey.length == 0)
            throw new InvalidKeyException(strings[1]);
        int keyLen = rawKey.length;
        byte[] iv = new byte[8];

        //
        // Set up the iv
        //
        System.arraycopy(prefix, 0, iv, 0, prefix.length);
        byte[] lenBytes = intToBytes(keyLen);
        System.arraycopy(lenBytes, 0, iv, prefix.length, lenBytes.length);

        // figure out the length (in blocks) of the input
        int blocks = (rawKey.length/8 + (rawKey.length%8==0 ? 0:1));
        byte[] output = new byte[(blocks+1) * 8];

        // set up the final inputKey
        byte[] inputKey = new byte[blocks * 8];
        Arrays.fill(inputKey, (byte)0);
        System.arraycopy(rawKey, 0, inputKey, 0, rawKey.length);

        if(blocks == 1) {
              byte[] input = new byte[16];
            System.arraycopy(iv,       0, input, 0,      iv.length);
            System.arraycopy(inputKey, 0, input, iv.length, 8);
            cipher.encrypt(input, 0, input.length, output, 0);
        } else {
            wrapBlocks(iv, inputKey, output);
        }
        return output;
    }

    private void wrapBlocks(byte[] initialVector, byte[] input, byte[] output)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        System.arraycopy(initialVector, 0, output, 0, initialVector.length);
        System.arraycopy(input, 0, output, initialVector.length, input.length);
        
        int blocks = input.length / 8;
        byte[] tempBytes = new byte[16];
        for(int i=0; i<6; ++i) {
            for(int j=1; j<=blocks; ++j) {
                int T = j + (i*blocks);
                System.arraycopy(output, 0, tempBytes, 0, initialVector.length);
                System.arraycopy(output, j*8, tempBytes, initialVector.length, 8);
                // encrypt tempBytes into tempBytes(!)
                cipher.encrypt(tempBytes, 0, tempBytes.length, tempBytes, 0);
                // do the XOR of cryptText with the transform value
                int index = 1;
                while (T != 0) {
                    tempBytes[initialVector.length - index] ^= (byte)T;
                    T >>>= 8;
                    index++;
                }
                System.arraycopy(tempBytes, 0, output, 0, initialVector.length);
                System.arraycopy(tempBytes, 8, output, j*8, 8);
            }
        }
    }

    /**
     * Unwrap a Key using the AESWrap algorithm
     *
     *
     * @param wrappedkey Key to be unwrapped
     *
     * @param wrappedkeyAlgorithm the algorithm of the key to be unwrapped 
     *
     * @param wrappedkeyType the type of the key to be unwrapped (pub, private, or
     * secret)
     *
     * @return an encoded array of bytes
     *
     * @exception InvalidKeyException
     * @exception NoSuchAlgorithmException
     * whenever one of the keys is not valid
     * whenever one of the algorithms is not valid
     *
     */
    protected Key engineUnwrap(byte[] wrappedkey, String wrappedKeyAlgorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        byte[] output = null;
        int wkeyLen = wrappedkey.length;
        if(wkeyLen == 0)
            throw new InvalidKeyException(strings[3]);
        if(wkeyLen%8 !=0)
            throw new InvalidKeyException(strings[4]);

        // -8 because the first block of the wrapped data holds the IV
        output = new byte[wkeyLen-8]; 

        // This will be passed to the algorithm in the following format:
        // {IV:::seed} for the first call, then:
        // {T:::seed}  for the following calls, where T is the current transform
        //             value, which goes from blocks*6 down to 1.
        //             T is incorporated into the seeds at j*8 locations.
        // the final value (returned from the final iteration of the algorithm)
        // will be used as the IV for this section.
        byte[] input = new byte[16];
        if(wkeyLen == 16) {
            // wrapKey is just AES(wrappedKey)[initialHalf]
            try {
               cipher.decrypt(wrappedkey, 0, wrappedkey.length, input, 0);
            } catch(IllegalBlockSizeException ibe) {
                throw new InvalidKeyException(strings[2]);
            }

            // starting IV can't be known here,lay it aside for later
            byte[] recoveredIV = new byte[defaultIV.length];
            System.arraycopy(input, 0, recoveredIV, 0, defaultIV.length);
            System.arraycopy(input, defaultIV.length, output, 0, output.length);

            if(!Arrays.equals(defaultIV, recoveredIV)) {
                output = stripPadding(recoveredIV, output);
            }
         } else {
            wkeyLen = output.length / 8;
            // first time through, we assume that we've got IV from someplace
            System.arraycopy(wrappedkey, 0, input, 0, defaultIV.length);
            System.arraycopy(wrappedkey, defaultIV.length, output, 0, output.length);

            for(int j=5; j>=0; --j) {
                for(int i=wkeyLen; i>0; --i) {
                    int T = i + (j * (wkeyLen));
                    System.arraycopy(output, (i-1)*8, input, defaultIV.length, 8);
                    int index = 1;
                    while (T != 0) {
                        input[defaultIV.length - index] ^= (byte)T;
                        T >>>= 8;
                        index++;
                    }
                    try {
                        cipher.decrypt(input, 0, input.length, input, 0);
                    } catch(IllegalBlockSizeException ibe) {
                        throw new InvalidKeyException(strings[2]);
                    }
                    System.arraycopy(input, defaultIV.length, output, (i-1)*8, 8);
                }
            }
            // starting IV is at the "front end" of the output now
            byte[] recoveredIV = new byte[defaultIV.length];
            System.arraycopy(input, 0, recoveredIV, 0, defaultIV.length);
            if(!Arrays.equals(defaultIV, recoveredIV)) {
                output = stripPadding(recoveredIV, output);
            }
        }
         
        return ConstructKeys.generateKey(output, wrappedKeyAlgorithm, wrappedKeyType);
    }

    //
    // Reverse the effect of prefix padding
    //
    private byte[] stripPadding(byte[] recoveredIV, byte[] output)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        //
        // strip off prefix
        //
        for (int i=0; i<prefix.length; i++) {
            if (prefix[i] != recoveredIV[i]) {
                throw new InvalidKeyException(strings[9]);
            }
        }

        // Get the length of the data from recoveredIV
        byte[] lenBytes = new byte[4];
        System.arraycopy(recoveredIV, prefix.length, lenBytes, 0, lenBytes.length);
        int keyLen = bytesToInt(lenBytes);

        // The recorded length must end within the last block of the output
        if(keyLen > output.length
           || keyLen <= output.length-8) {
            throw new InvalidKeyException(strings[7]);
        }

        // Check the rest of the output for ZERO PAD
        for(int i=keyLen; i<output.length; i++) {
            if(output[i] != 0) {
                throw new InvalidKeyException(strings[8]);
            }
        }

        // Recover actual data
        byte[] finalOutput = new byte[keyLen];
        System.arraycopy(output, 0, finalOutput, 0, keyLen);

        return finalOutput;
    }

    //
    // Converts an int to an array of four big-endian bytes.
    //
    static byte[] intToBytes(int i) {
        byte[] result = new byte[4];
        for (int j=0; j<4; j++){
            result[j] = (byte)((i >>> 8*(3-j))&0xFF);
        }
        return result;
    }

    //
    // Converts an array of four bytes to an int value.
    //
    static final int bytesToInt(byte[] b) {

        return ((b[0] << 24) +
                ((b[1] & 255)<<16) +
                ((b[2] & 255)<<8) +
                ( b[3] & 255));
    }

    // Decodes the XOR-masked message strings
    static {
        String s[] = new String[16];
        String encoded[] = { "", "", "", "", "", "", "", "",
                             "", "", "", "", "", "", "", "" };
        int j = -1;
        do
        {
            int i = ++j;
            char ac[] = encoded[j].toCharArray();
            for(int k = 0; k < ac.length; k++)
                ac[k] ^= "-\'\\\017~".charAt(k % 5);

            s[i] = (new String(ac)).intern();
            if(j == 15)
                break;
        } while(true);
        strings = s;
    }
}
