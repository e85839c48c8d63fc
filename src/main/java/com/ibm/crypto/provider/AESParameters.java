package com.ibm.crypto.provider;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

/**
 * This class implements the parameter set used by the
 * Rijndael algorithm.  Currently, only the
 * initization vector (IV) is used by Rijndael.
 * <p>
 * This class can be used to initialize
 * an {@link javax.crypto.Cipher Cipher} by encapsulating an
 * initialization vector in an {@link java.security.AlgorithmParameters
 * AlgorithmParameters} object
 * The AlgorithmParmaterSpec that is required for use is the
 * {@link javax.crypto.spec.IvParameterSpec}.
 */
public final class AESParameters extends AlgorithmParametersSpi
{
    private byte[] iv; // The initialization vector

    private static final String[] strings;

    // Implements concrete methods for abstract class
    // java.security.AlgorithmParametersSpi

    /**
     * Initialize this parameter object using the parameters
     * specified in paramSpec
     *
     *
     * @param paramSpec the parameter specification
     *
     * @exception InvalidParameterSpecException if the given parameter specification
     * is an inappropriate parameter specification for this
     * implementation of the Rijndael algorithm.
     * Each parameter set must be an
     * {@link javax.crypto.spec.IvParameterSpec IvParameterSpec}.
     *
     */
    protected void engineInit(AlgorithmParameterSpec paramSpec)
    throws InvalidParameterSpecException
    {
        if(!(paramSpec instanceof IvParameterSpec))
            throw new InvalidParameterSpecException(strings[2]);
        byte[] tmp = ((IvParameterSpec)paramSpec).getIV();
        if(tmp.length != 16) //Rijndael block size is 128 bits
            throw new InvalidParameterSpecException(strings[3]);
        else{
            iv = tmp.clone();
        }
    }

    /**
     * Initialize from the DER encoded initialization vector
     *
     *
     * @param params the array containing the parameters.
     *
     * @throws IOException if the parameters are not the correct
     * length for an InitializationVector.
     *
     */
    protected void engineInit(byte[] params) throws IOException
    {
        DerInputStream di;
        byte[] values;
        try{
            di = new DerInputStream(params);
        }catch(ArrayIndexOutOfBoundsException e){
            throw new IOException(e.getMessage());
        }
        values = di.getOctetString();
        if(di.available() != 0) // This should be the entire array.
            throw new IOException(strings[4]);
        if(values.length != 16)
            throw new IOException(strings[3]);
        iv = values;
    }

    /**
     * Initialize from the encoded parameters; the decoding method is ignored
     *
     *
     * @param params the array containing the parameters.
     *
     * @param decodingMethod, a String name of the decoding standard
     * used in the ecoding of params.
     *
     * @throws IOException if the parameters are not the correct
     * length for an initialization vector.
     */
    protected void engineInit(byte[] params, String decodingMethod)
    throws IOException
    {
        engineInit(params);
    }

    /**
     * This method is used for access to this parameter object.
     *
     *
     * @return an instance of {@link javax.crypto.spec.IvParameterSpec IvParameterSpec}
     *
     * @exception InvalidParameterSpecException if
     * <code>paramSpec</code>is not a IvParameterSpec.
     *
     */
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
    throws InvalidParameterSpecException
    {
        try{
            Class specClass = Class.forName(strings[0]);
            if(specClass.isAssignableFrom(paramSpec))
                return new IvParameterSpec(iv);
            else
                throw new InvalidParameterSpecException(strings[2]);
        }catch(ClassNotFoundException e){
            throw new InvalidParameterSpecException(strings[1] + e.getMessage());
        }
    }

    /**
     * Get the parameters in the DER encoding specified by ASN.1
     *
     *
     * @return the parameters encoded using ASN.1
     *
     * @throws IOException if the iv does not have the correct ASN.1
     * encoding.
     *
     */
    protected byte[] engineGetEncoded() throws IOException
    {
        DerOutputStream dout = new DerOutputStream();
        dout.putOctetString(iv);
        return dout.toByteArray();
    }

    /**
     * Get the parameter encoded in a decoding method other
     * than ASN.1
     *
     *
     * @param decodingMethod the name of the encoding format desired.
     *
     * @return a byte array containing the parameters in decodingMethod format.
     *
     * @throws IOException if the initialization vector does not have
     * the correct ASN.1 encoding if {@link #engineGetEncoded()
     * engineGetEncoded} is called.
     */
    protected byte[] engineGetEncoded(String decodingMethod)
    throws IOException
    {
        return engineGetEncoded();
    }

    /**
     * Return a string representation of this AlgorithmParameters
     * object.
     *
     *
     * @return the string representation.
     *
     */
    protected String engineToString()
    {
        String s;
        s = strings[6];
        HexDumpEncoder encoder = new HexDumpEncoder();

        s += encoder.encodeBuffer(iv);
        s += strings[5];
        return s;
    }

    // Decodes the XOR-masked message strings
    static {
        String s[] = new String[7];
        String encoded[] = { "", "", "", "", "", "", "" };
        int j = -1;
        do
        {
            int i = ++j;
            char ac[] = encoded[j].toCharArray();
            for(int k = 0; k < ac.length; k++)
                ac[k] ^= "fX<(/".charAt(k % 5);

            s[i] = (new String(ac)).intern();
            if(j == 6)
                break;
        } while(true);
        strings = s;
    }
}
