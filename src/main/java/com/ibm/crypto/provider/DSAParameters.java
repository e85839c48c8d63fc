package com.ibm.crypto.provider;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class is used to convert encoded parameters so that
 * they may be used with the DSA implementation for this package.
 * Conversion to DER encoded ASN.1 is provided, as well.
 * <p>
 * The parameters are encoded using ASN.1 (DER) :
 * <pre>
 * DSS-Parms ::= SEQUENCE {
 *    p    INTEGER
 *    q    INTEGER
 *    g    INTEGER
 * }
 * </pre>
 */
public class DSAParameters extends AlgorithmParametersSpi
{
    protected BigInteger p;
    protected BigInteger q;
    protected BigInteger g;
	
    protected void engineInit(AlgorithmParameterSpec paramSpec)
            throws InvalidParameterSpecException
    {
        if (!(paramSpec instanceof DSAParameterSpec)) {
            throw new InvalidParameterSpecException(strings[9]);
        }

        p = ((DSAParameterSpec)paramSpec).getP();
        q = ((DSAParameterSpec)paramSpec).getQ();
        g = ((DSAParameterSpec)paramSpec).getG();
    }

  /**
   * Parse a DER-encoded Parameters structure into the internally used format.
   * @param encoded The DER-encoded parameters.
   * @exception IOException On parsing error.
   */
  protected void engineInit (byte[] encoded)
       throws IOException
  {
    DerValue val = new DerValue (encoded);
    if (val.getTag() != 48)
      throw new IOException (strings[5]);
    val.getData().reset();
    this.p = val.getData().getInteger();
    this.q = val.getData().getInteger();
    this.g = val.getData().getInteger();
    if (val.getData().available() != 0)
      throw new IOException
                (strings[4] + val.getData().available() +
                 strings[3]);
  }

  /**
   * Parse DER-encoded parameters; the decoding method is ignored.
   * @param encoded the encoded parameters.
   * @exception IOException on decoding errors, or unrecognized format.
   */
  protected void engineInit (byte[] encoded, String decodingMethod)
       throws IOException
  {
    engineInit (encoded);
  }

  /**
   * Produce a DSAParameterSpec object, given the type of
   * desired return specification (<code>paramSpec</code>).
   *
   * @param paramSpec        the specification class in which
   * the parameters should be returned.
   * @exception InvalidParameterSpecException if the requested
   * specification class is not supported.
   */
  protected AlgorithmParameterSpec
	engineGetParameterSpec(Class paramSpec)
	throws InvalidParameterSpecException
  {
	try {
		if (!Class.forName(strings[7]).isAssignableFrom(paramSpec))
		  throw new InvalidParameterSpecException
								(strings[8]);
	} catch (ClassNotFoundException ce) {
		throw new InvalidParameterSpecException(strings[6] + ce.getMessage());
	}
	return new DSAParameterSpec(this.p, this.q, this.g);
  }

  /**
   * Return a DER-encoded version of the parameters.
   * @exception IOException on encoding errors.
   */
  protected byte[] engineGetEncoded()
       throws IOException
  {
    DerOutputStream out = new DerOutputStream();
    DerOutputStream bytes = new DerOutputStream();

    // Pack together the parameters in a sequence
    bytes.putInteger(this.p);
    bytes.putInteger(this.q);
    bytes.putInteger(this.g);
    out.write((byte) 48, bytes);
    return out.toByteArray();
  }

  protected byte[] engineGetEncoded(String encodedMethod)
       throws IOException
  {
    return engineGetEncoded ();
  }

  /**
   * Return a string representation of the parameters.
   */
  protected String engineToString()
  {
		return (strings[1] + p.toString() + strings[2] + q.toString() +
		strings[0] + g.toString() + '\n');
  }  	

	private static final String[] strings;
	static {
		String[] strs = new String[10];
		java.lang.String str = "";
		char[] ach = null;
		int i = -1;
		while (true) {
			ach = str.toCharArray();
			for (int j = 0, k=ach.length; j < k; j++)
				switch (j % 5) {
				case 0:
					ach[j] ^= 40;
					break;
				case 1:
					ach[j] ^= 43;
					break;
				case 2:
					ach[j] ^= 43;
					break;
				case 3:
					ach[j] ^= 10;
					break;
				default:
					ach[j] ^= 13;
					break;
				}
			str = new String(ach).intern();
			switch (i) {
			case 0:
				strs[1] = str;
				str = "";
				i = 1;
				continue;
			case 1:
				strs[2] = str;
				str = "";
				i = 2;
				continue;
			case 2:
				strs[3] = str;
				str = "";
				i = 3;
				continue;
			case 3:
				strs[4] = str;
				str = "";
				i = 4;
				continue;
			case 4:
				strs[5] = str;
				str = "";
				i = 5;
				continue;
			case 5:
				strs[6] = str;
				str = "";
				i = 6;
				continue;
			case 6:
				strs[7] = str;
				str = "";
				i = 7;
				continue;
			case 7:
				strs[8] = str;
				str = "";
				i = 8;
				continue;
			case 8:
				strs[9] = str;
				break;
			default:
				strs[0] = str;
				str = "";
				i = 0;
				continue;
			}
			break;
		}
		strings = strs;
	}
}
