package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * This is the CipherSpi implementation for
 * password-based encryption (PBE) with SHA-1 and Triple DES.
 */
public final class PBEWithSHA1AndTripleDESCipher extends CipherSpi
{
    protected DESedeCipher cipher;

    protected byte[]  salt;
    protected int  iterationCount = 10;

    private static final int SALT_LENGTH = 20;

    private final static String stringTable[];

    static {
       // Decode the string table
       String[] temp = new String[16];
       int table = -1;
       String element = "";
       decode:
       while (true)
       {
           char ac[];
           int length = (ac = element.toCharArray()).length;
           for(int i = 0; length > i; i++)
           {
                char c = ac[i];
                switch(i % 5) {
                case 0:
                    c = (char)(c ^ 82);
                    break;
                case 1:
                    c = (char)(c ^ 16);
                    break;
                case 2:
                    c = (char)(c ^ 52);
                    break;
                case 3:
                    c = (char)(c ^ 57);
                    break;
                default:
                    c = (char)(c ^ 125);
                    break;
                }
                ac[i] = c;
            }
            element = (new String(ac)).intern();
            switch(table)
            {
            case 0:
                temp[1] = element;
                table = 1;
                element = "";
                break;
            case 1:
                temp[2] = element;
                table = 2;
                element = "";
                break;
            case 2:
                temp[3] = element;
                table = 3;
                element = "";
                break;
            case 3:
                temp[4] = element;
                table = 4;
                element = "";
                break;
            case 4:
                temp[5] = element;
                table = 5;
                element = "";
                break;
            case 5:
                temp[6] = element;
                table = 6;
                element = "";
                break;
            case 6:
                temp[7] = element;
                table = 7;
                element = "";
                break;
            case 7:
                temp[8] = element;
                table = 8;
                element = "";
                break;
            case 8:
                temp[9] = element;
                table = 9;
                element = "";
                break;
            case 9:
                temp[10] = element;
                table = 10;
                element = "";
                break;
            case 10:
                temp[11] = element;
                table = 11;
                element = "";
                break;
            case 11:
                temp[12] = element;
                table = 12;
                element = "";
                break;
            case 12:
                temp[13] = element;
                table = 13;
                element = "";
                break;
            case 13:
                temp[14] = element;
                table = 14;
                element = "";
                break;
            case 14:
                temp[15] = element;
                break decode;
            default:
                temp[0] = element;
                table = 0;
                element = "";
                break;
            }
        }
        stringTable = temp;
    }

    public PBEWithSHA1AndTripleDESCipher()
        throws NoSuchAlgorithmException, NoSuchPaddingException {

        if(!IBMJCE.verifyClass(getClass())) {
            throw new SecurityException(stringTable[15]);
        }

        //Override Default Mode and Padding
        cipher = new DESedeCipher();
        cipher.engineSetMode(stringTable[8]);
        cipher.engineSetPadding(stringTable[14]);
    }

    /**
     * Set the mode value.
     *
     * @param mode the mode value
     *
     * @exception NoSuchAlgorithmException if the requested
     * transformation is not available in this provider
     */
    protected void engineSetMode(String mode)
        throws NoSuchAlgorithmException
    {
        if (mode != null && mode.equalsIgnoreCase(stringTable[8]) == false)
            throw new NoSuchAlgorithmException(stringTable[7] + mode);
    }

    /**
     * Set the padding value.
     *
     * @param padding the padding value
     *
     * @exception NoSuchPaddingException if the requested
     * transformation is not available in this provider
     */
    protected void
        engineSetPadding(String padding)
        throws NoSuchPaddingException
    {
        if (padding != null && padding.equalsIgnoreCase(stringTable[14])==false)
            throw new NoSuchPaddingException(stringTable[13] + padding);
    }

    /**
     * Return the block size of the underlying cipher.
     *
     * @return the block size
     */
    protected int engineGetBlockSize()
    {
        return (cipher.engineGetBlockSize());
    }

    /**
     * Return the size of the output data in bytes.
     *
     * @return the output size in bytes
     */
    protected int engineGetOutputSize(int inputLen)
    {
        return (cipher.engineGetOutputSize(inputLen));
    }

    /**
     * Return the initialization vector (IV) in a new buffer.
     *
     * @return the IV buffer
     */
    protected byte[] engineGetIV()
    {
        return (cipher.engineGetIV());
    }

    /**
     * Return the parameters used with this object.
     *
     * @return the parameters
     */
    protected AlgorithmParameters engineGetParameters()
    {
        AlgorithmParameters param = null;
        if (salt == null)
            return null;

        PBEParameterSpec pbeParams =
            new PBEParameterSpec(salt, iterationCount);

        try
        {
            param = AlgorithmParameters.getInstance(stringTable[3], stringTable[4]);
        } catch (NoSuchAlgorithmException e){
            throw new RuntimeException(stringTable[11]);
        } catch (NoSuchProviderException e){
            throw new RuntimeException(stringTable[11]);
        }

        try
        {
            param.init(pbeParams);
        } catch (InvalidParameterSpecException e){
            throw new RuntimeException(stringTable[12]);
        }

        return (param);
    }

    /**
     * Initialize this object for encryption or decryption
     * with the particular key.
     *
     * @param opmode encryption/decryption mode
     * @param key decryption key
     * @param random random-bit source
     *
     * @exception java.security.InvalidKeyException if the requested
     * transformation is not available in this provider
     */
    protected void
        engineInit(int opmode, Key key, java.security.SecureRandom random)
        throws java.security.InvalidKeyException
    {
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
            throw new InvalidKeyException(stringTable[1]);

        try {
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e){
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Initialize this object for encryption or decryption
     * with the particular key, algorithm parameters and
     * random-bit source.
     *
     * @param opmode encryption/decryption mode
     * @param key decryption key
     * @param params algorithm parameters
     * @param random random-bit source
     *
     * @exception InvalidKeyException if the requested
     * transformation is not available in this provider
     * @exception InvalidAlgorithmParameterException if the requested
     * transformation is not available in this provider
     */
    protected void engineInit(int opmode,
                              Key key,
                              AlgorithmParameterSpec params,
                              java.security.SecureRandom random)
        throws InvalidKeyException,
               InvalidAlgorithmParameterException
    {
        MessageDigest messageDigest;
        byte[] digest = null;
        int i;

        if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && params == null)
            throw new InvalidAlgorithmParameterException(stringTable[1]);

        try {
            if (key == null
                || !key.getAlgorithm().toUpperCase().startsWith(stringTable[3]))
                throw new InvalidKeyException(stringTable[6]);

            byte[] bkey = key.getEncoded();

            if (params == null) {
                salt = new byte[SALT_LENGTH];
                random.nextBytes(salt);
            } else {
                if (params instanceof PBEParameterSpec == false)
                    throw
                        new InvalidAlgorithmParameterException(stringTable[0]
                            );

                salt = ((PBEParameterSpec)params).getSalt();
                if (salt.length < 8)
                    throw new InvalidAlgorithmParameterException(stringTable[2]);

                iterationCount = ((PBEParameterSpec)params).getIterationCount();
            }

            messageDigest = MessageDigest.getInstance(stringTable[5], stringTable[4]);

            for (i = 0; i < 4; i++)
                if (salt[i] != salt[i+4]) break;

            // Rearrange the first bytes of the salt when both halves start identically
            if (i == 4) {
                for (i = 0; i < 2; i++) {
                    byte tmp         = salt[i];
                    salt[i]   = salt[3-i];
                    salt[2] = tmp;
                }
            }

            IvParameterSpec ivSpec = null;
            int k;

            // Derive 16 key bytes from the first salt half, and 8 key bytes plus the IV from the second
            for (i = 0; i < 2; i++) {
                byte[] baTemp = new byte[salt.length / 2];
                System.arraycopy(salt, i * (salt.length / 2), baTemp, 0, baTemp.length);
                for (k = 0; k < iterationCount; k++) {
                    messageDigest.update(baTemp);
                    messageDigest.update(bkey);
                    baTemp = messageDigest.digest();
                }

                if (i == 0) {
                    digest = new byte[24];
                    System.arraycopy(baTemp, 0, digest, 0, 16);
                } else {
                    System.arraycopy(baTemp, 0, digest, 16, 8);
                    ivSpec = new IvParameterSpec(baTemp, 8, 8);
                }
            } // end for

            Arrays.fill(bkey, (byte)0);

            DESedeKey DESkey = new DESedeKey(digest);

            cipher.engineInit(opmode, DESkey, ivSpec, random);
        } catch (NoSuchAlgorithmException e){
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchProviderException e){
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Initialize this object for encryption or decryption
     * with the particular key, algorithm parameters and
     * random-bit source.
     *
     * @param opmode encryption/decryption mode
     * @param key decryption key
     * @param params algorithm parameters
     * @param random random-bit source
     *
     * @exception InvalidKeyException if the requested
     * transformation is not available in this provider
     * @exception InvalidAlgorithmParameterException if the requested
     * transformation is not available in this provider
     */
    protected void
        engineInit(int opmode, Key key, AlgorithmParameters params,
        java.security.SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        PBEParameterSpec p = null;

        if (params != null) {
            try {
                p = params.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException e){
                throw
                    new InvalidAlgorithmParameterException(stringTable[10]
                        );
            }
        }
        engineInit(opmode, key, p, random);
    }

    /**
     * Continue a multi-part transformation.
     *
     * @param input input buffer
     * @param inputOffset input offset
     * @param inputLen input length
     *
     * @return the output buffer
     */
    protected byte[] engineUpdate(byte[] input, int inputOffset,
                                  int inputLen)
    {
        return (cipher.engineUpdate(input, inputOffset, inputLen));
    }

    /**
     * Continue a multi-part transformation.
     *
     * @param input input buffer
     * @param inputOffset input offset
     * @param inputLen input length
     * @param output output buffer
     * @param outputOffset output offset
     *
     * @return number of bytes stored in output
     *
     * @exception ShortBufferException If the output buffer is too small.
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                               byte[] output, int outputOffset)
        throws ShortBufferException
    {
        return (cipher.engineUpdate(
            input, inputOffset, inputLen, output, outputOffset));
    }

    /**
     * Finish multiple-part en/decryption.
     *
     * @param input input buffer
     * @param inputOffset input offset
     * @param inputLen input length
     *
     * @return the output buffer
     *
     * @exception BadPaddingException If the data is not properly padded.
     * @exception IllegalBlockSizeException If the data length is not valid for the block size.
     */
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        return (cipher.engineDoFinal(input, inputOffset, inputLen));
    }

    /**
     * Finish multiple-part en/decryption.
     *
     * @param input input buffer
     * @param inputOffset input offset
     * @param inputLen input length
     * @param output output buffer
     * @param outputOffset output offset
     *
     * @return number of bytes stored in output
     *
     * @exception BadPaddingException If the data is not properly padded.
     * @exception ShortBufferException If the output buffer is too small.
     * @exception IllegalBlockSizeException If the data length is not valid for the block size.
     */
    protected int
        engineDoFinal(byte[] input, int inputOffset, int inputLen,
        byte[] output, int outputOffset)
        throws ShortBufferException,
               IllegalBlockSizeException, BadPaddingException
    {
        return (cipher.engineDoFinal(
            input, inputOffset, inputLen, output, outputOffset));
    }

    /**
     * Return the key size for the Cipher object.
     *
     * @return Triple DES key size
     */
    protected int engineGetKeySize(Key key)
        throws InvalidKeyException
    {
        return (168);
    }

    protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException,
           InvalidKeyException
    {
        byte[] wrappedKey = null;

        try {
            byte[] encodedKey = key.getEncoded();
            if (encodedKey == null || encodedKey.length == 0)
                throw new InvalidKeyException(stringTable[9]);

            wrappedKey = engineDoFinal(
                encodedKey, 0, encodedKey.length);
        } catch (BadPaddingException e1){
        }

        return (wrappedKey);
    }

    protected Key engineUnwrap(byte[] wrappedKey,
                                  String wrappedKeyAlgorithm,
                                  int wrappedKeyType)
        throws InvalidKeyException,
               NoSuchAlgorithmException
    {
        Key rvKey = null;
        byte[] encodedKey;

        try {
            encodedKey = engineDoFinal(
                wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e1){
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e2){
            throw new InvalidKeyException();
        }

        switch (wrappedKeyType) {
        case Cipher.PUBLIC_KEY:
            rvKey = ConstructKeys.generatePublicKey(
                encodedKey, wrappedKeyAlgorithm);
            break;

        case Cipher.PRIVATE_KEY:
            rvKey = ConstructKeys.generatePrivateKey(
                encodedKey, wrappedKeyAlgorithm);
            break;

        case Cipher.SECRET_KEY:
            rvKey = ConstructKeys.generateSecretKey(
                encodedKey, wrappedKeyAlgorithm);
            break;
        }

        return (rvKey);
    }

}
