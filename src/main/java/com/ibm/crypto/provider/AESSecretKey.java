package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

/**
 * This AES implementation class represents a secret key.
 */

final class AESSecretKey implements SecretKey
{
    final static long serialVersionUID = 2380452537513603904L;
    private byte key[];

    private static final String[] strings;

    /**
     * Constructor
     *
     *
     * @param aes_key the key material of the AES key.  the length must
     * be 128, 192, or 256 bits.
     *
     * @exception InvalidKeyException if the key length is invalid or
     * the key data is null.
     */
    public AESSecretKey(byte aes_key[])
        throws InvalidKeyException
    {
        this(aes_key, 0);
    }    
    
    /**
     * Constructor
     *
     *
     * @param aes_key the key material of the AES key.  the length must
     * be 128, 192, or 256 bits.
     *
     * @param offset the offset into the key array 
     *
     * @exception InvalidKeyException if the key length is invalid or
     * the key data is null.
     */
    public AESSecretKey(byte aes_key[], int offset)
        throws InvalidKeyException
    {
        int length = (aes_key == null) ? 0 : aes_key.length - offset;
        if(aes_key == null || 
           length < 16 || 
           length > 32||
           length%8 != 0) //  Minimum length, Maximum length, Proper length
            throw new InvalidKeyException(strings[0]);
        key = new byte[length];
        System.arraycopy(aes_key, offset, key, 0, length);
    }

    // Implement public methods of class
    // java.security.SecretKey

    /**
     * Get the encoding of this key.
     *
     *
     * @return the actual key material.
     */
    public byte[] getEncoded()
    {
        return key.clone();
    }

    /**
     * Obtain this key types standard algorithm name
     *
     *
     * @return the standard string name
     */
    public String  getAlgorithm()
    {
        return strings[2];
    }

    /**
     * Get the encoding format of this key
     *
     *
     * @return the name of the encoding format
     */
    public String  getFormat()
    {
        return strings[1];
    }

    // Decodes the XOR-masked message strings
    static {
        String s[] = new String[3];
        String encoded[] = { "", "", "" };
        int j = -1;
        do
        {
            int i = ++j;
            char ac[] = encoded[j].toCharArray();
            for(int k = 0; k < ac.length; k++)
                ac[k] ^= "Y\r>\035e".charAt(k % 5);

            s[i] = (new String(ac)).intern();
            if(j == 2)
                break;
        } while(true);
        strings = s;
    }
}
