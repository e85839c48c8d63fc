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
 * This class implements the parameter set used with the
 * Data Encryption Standard (DES) algorithm.
 *
 *
 * @see java.security.AlgorithmParametersSpi
 * @see javax.crypto.spec.IvParameterSpec
 */

public final class DESParameters extends AlgorithmParametersSpi {

    /*
     * The initialization vector.
     */
    private byte[] iv;

    /**
     * Initializes this parameters object using the
     * parameters specified in the passed in
     * algorithm parameters object.
     *
     * @param paramSpec the parameter values, which must be
     * an instance of IvParameterSpec.
     *
     * @exception InvalidParameterSpecException if the given parameter spec
     * is inappropriate for this parameter generator
     */
    protected void engineInit(AlgorithmParameterSpec paramSpec)
	throws InvalidParameterSpecException {

	if (!(paramSpec instanceof IvParameterSpec)) {
	      throw new InvalidParameterSpecException(strings[2]);
	}
	byte[] tmpIv = (((IvParameterSpec)paramSpec).getIV());
	if (tmpIv.length != 8) {
	    throw new InvalidParameterSpecException(strings[1]);
	}
	iv = tmpIv.clone();
    }

    /**
     * Imports the specified parameters and decodes them
     * according to the primary decoding format for parameters.
     * The primary decoding format is DER.
     *
     * @param encoded the encoded parameters.
     *
     * @exception IOException on decoding errors
     */
    protected void engineInit(byte[] encoded) throws IOException {

	DerInputStream der = null;
	byte[] tmpIv = null;
	try {
	    der = new DerInputStream(encoded);
	} catch (ArrayIndexOutOfBoundsException aioob) {
	    throw new IOException(aioob.getMessage());
	}
	tmpIv = der.getOctetString();
	if (der.available() != 0) {
	    throw new IOException(strings[0]);
	}
	if (tmpIv.length != 8) {
	    throw new IOException(strings[1]);
	}
	this.iv = tmpIv;
    }

    /**
     * Imports the parameters from <code>params</code>; the decoding
     * schema is ignored and the primary format is used.
     *
     * @param encoded the encoded parameters.
     *
     * @param decodingSchema the name of the decoding schema.
     *
     * @exception IOException on decoding errors
     */
    protected void engineInit(byte[] encoded, String decodingSchema)
	throws IOException {
	engineInit(encoded);
    }

    /**
     * Returns a (transparent) specification of this parameters
     * object.
     * <code>paramSpec</code> identifies the specification class in which
     * the parameters should be returned. It could, for example, be
     * <code>IvParameterSpec.class</code>, to indicate that the
     * parameters should be returned in an instance of the
     * <code>IvParameterSpec</code> class.
     *
     * @param paramSpec the specification class in which
     * the parameters should be returned
     *
     * @return the parameter specification
     *
     * @exception InvalidParameterSpecException if the requested parameter specification type
     * is not implemented
     */
    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
	throws InvalidParameterSpecException {
	try {
	    if (Class.forName(strings[3]).isAssignableFrom(paramSpec)) {
		return new IvParameterSpec(iv);
	    } else {
		throw new InvalidParameterSpecException(strings[2]);
	    }
	} catch (ClassNotFoundException cnfe) {
		throw new InvalidParameterSpecException(strings[4] + cnfe.getMessage());
	}
    }

    /**
     * Returns the parameters in their primary encoding format.
     * The primary encoding format for parameters is DER.
     *
     * @return the parameters encoded using their primary encoding format
     *
     * @exception IOException on encoding errors
     */
    protected byte[] engineGetEncoded() throws IOException {
	DerOutputStream der = new DerOutputStream();
	der.putOctetString(iv);
	return der.toByteArray();
    }

    /**
     * Returns the parameters encoded in their primary format;
     * the encoding scheme is ignored.
     *
     * @param encodingSchema the name of the encoding scheme.
     *
     * @return the parameters encoded using the primary encoding format
     *
     * @exception IOException on encoding errors
     */
    protected byte[] engineGetEncoded(String encodingSchema)
	throws IOException {
	return engineGetEncoded();
    }

    /**
     * Returns a formatted string describing the parameters.
     *
     * @return a formatted string of the Data Encryption Standard algorithm parameters
     */
    protected String engineToString() {
	String out = strings[6];
	HexDumpEncoder hexDump = new HexDumpEncoder();
	out += hexDump.encodeBuffer(iv);
	out += strings[5];
	return out;
    }


    /**********************************************************************/

    private static final String[] strings = load_strings();

    // Each entry is XOR-masked with a repeating five-value key.
    private static final String[] load_strings() {
        final String encoded[] = {
            "",
            "",
            "",
            "",
            "",
            "",
            ""
        };
        final int mask[] = { 18, 4, 106, 48, 29 };
        final String decoded[] = new String[encoded.length];
        for (int j = 0; j < encoded.length; j++) {
            char[] chars = encoded[j].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ mask[k % 5]);
            }
            decoded[j] = new String(chars).intern();
        }
        return decoded;
    }

}
