package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;

public class DatawithDSA extends SignatureSpi {
/**
 * Construct a new DatawithDSA signature.
 */

  public DatawithDSA()
	  throws  NoSuchAlgorithmException, NoSuchProviderException
	{
	}

   
  /**
   * Parameters are not supported.
   * @exception UnsupportedOperationException always.
   */
  protected Object engineGetParameter (String param)
       throws InvalidParameterException
  {
      throw new UnsupportedOperationException();
  }

  /**
   * Initialize this signature object with the specified private
   * key so it can sign data.
   *
   * @param privateKey        the private key to use (DSA).
   *
   * @exception InvalidKeyException If the key is not a DSA private key
   * or its parameters are missing.
   */
  protected void engineInitSign (PrivateKey privateKey)
       throws InvalidKeyException
  {
      if (!(privateKey instanceof java.security.interfaces.DSAPrivateKey))
      throw new InvalidKeyException(strings[1] + privateKey);
      state = STATE_SIGN;
      java.security.interfaces.DSAPrivateKey dsaPrivateKey = (java.security.interfaces.DSAPrivateKey)privateKey;
      privateValue = dsaPrivateKey.getX();
      params = dsaPrivateKey.getParams();
      if (params == null)
        throw new InvalidKeyException(strings[2]);
      p = params.getP();
      q = params.getQ();
      generator = params.getG();
      bufferedLength = 0;
  }

  /**
   * Initialize this signature object with the specified public key
   * so it can verify a signature.
   *
   * @param publicKey         the public key to use.
   *
   * @exception InvalidKeyException If the key is not a DSA public key
   * or its parameters are missing.
   */
  protected void engineInitVerify(PublicKey publicKey)
       throws InvalidKeyException
  {
      if (!(publicKey instanceof java.security.interfaces.DSAPublicKey))
      throw new InvalidKeyException(strings[8] + publicKey);
      state = STATE_VERIFY;
      java.security.interfaces.DSAPublicKey dsaPublicKey = (java.security.interfaces.DSAPublicKey)publicKey;
      publicValue = dsaPublicKey.getY();
      params = dsaPublicKey.getParams();
      if (params == null)
        throw new InvalidKeyException(strings[2]);
      p = params.getP();
      q = params.getQ();
      generator = params.getG();
      bufferedLength = 0;
  }

  /**
   * Parameters are not supported.
   * @exception UnsupportedOperationException always.
   */
  protected void engineSetParameter(String param, Object value)
       throws InvalidParameterException
  {   
      throw new UnsupportedOperationException();
  }
	
  // Extended Euclidean algorithm: returns the inverse of u modulo v.
  private BigInteger computeModInverse (BigInteger u, BigInteger v)
  {
	BigInteger a = v,
	b = u,
	s0 = BigInteger.ZERO,
	s1 = BigInteger.ONE;

	do {
	BigInteger quotient = a.divide(b);
	BigInteger temp = b;
	b = a.subtract(quotient.multiply(temp));
	a = temp;
	temp = s1;
	s1 = s0.subtract(quotient.multiply(temp));
	s0 = temp;
	} while (b.compareTo(BigInteger.ZERO)>0);
	return s0.mod(v);
  }
  
  /**
   * Sign the data and return the signature.
   * @exception SignatureException if the signature cannot be encoded.
   */
  protected byte[] engineSign() throws SignatureException {
    int shaLength = 20;
    byte[] binary;
    if (bufferedLength >= shaLength) {
	binary = new byte[shaLength];
	System.arraycopy(buffer, 0, binary, 0, shaLength);
      } else {
	binary = new byte[bufferedLength];
	System.arraycopy( buffer, 0, binary, 0, bufferedLength);
      }
      bufferedLength = 0;
    
      java.security.SecureRandom random = new java.security.SecureRandom();
      BigInteger k, kInverse, r, s, m;
      do {
		k = new BigInteger(q.bitLength(), random);
	  } while (((k.compareTo(q )>=0))||(k.compareTo(BigInteger.ONE)<=0));
      kInverse = computeModInverse(k, q);
      r = generator.modPow(k, p).mod(q);
      m = new BigInteger(1, binary);
      s = (m.add(privateValue.multiply(r))).multiply(kInverse).mod(q);
     
      try { 
        DerOutputStream o =  new DerOutputStream( 100);
        o.putInteger(r); 
        o.putInteger(s);
        DerValue d = new DerValue((byte) 48, o.toByteArray());
	return d.toByteArray();
      } catch (IOException ioe) {
	throw new SignatureException(strings[0]);
      }
  }

  /**
   * Update the data to be signed or verified with the specified byte.
   */
  protected void engineUpdate (byte b)
       throws SignatureException
  {
      if (buffer.length <= bufferedLength + 1) {
      byte[] buf = new byte[bufferedLength + BUFFER_SIZE];
      System.arraycopy(buffer, 0, buf, 0, bufferedLength);
      buffer = buf;
    }
    buffer[bufferedLength++] = b;
  }

  /**
   * Update the data to be signed or verified with len bytes from the
   * specified buffer starting at the given offset.
   */
  protected void engineUpdate (byte[] b, int off, int len)
       throws SignatureException
  {
      if ( buffer.length <= bufferedLength + len ) {
      byte[] buf = new byte[bufferedLength + len + BUFFER_SIZE];
      System.arraycopy(buffer, 0, buf, 0, bufferedLength);
      buffer = buf;
      }
    System.arraycopy(b, off, buffer, bufferedLength, len);
    bufferedLength += len;
  }

  /**
   * Verify the data and return the result.
   * @exception SignatureException if the signature cannot be decoded.
   */
  protected boolean engineVerify(byte[] signature)
       throws SignatureException
  {
      int length = bufferedLength;
      bufferedLength = 0;
      BigInteger r, s;
      try {
        DerInputStream in = new DerInputStream(signature);
        DerValue[] values = in.getSequence(2);
          r = values[0].getInteger();
          s = values[1].getInteger();
      }
      catch (IOException e) {
		throw new SignatureException (strings[9] + e);
      }
      if (r.compareTo(BigInteger.ZERO)<=0)	// r <= 0
        return false;
      if (s.compareTo(BigInteger.ZERO)<=0)	// s <= 0
        return false;
      if (r.compareTo(q)>=0) // r >= q
        return false;
      if (s.compareTo(q)>=0) // s >= q
        return false;

      int shaLength = 20;
      byte[] binary; 
      if (length >= shaLength) {
	binary = new byte[shaLength];
	System.arraycopy(buffer, 0, binary, 0, shaLength);
      } else {
	if (length == 0)
	  return false;
	binary = new byte[length];
	System.arraycopy( buffer, 0, binary, 0, length);
      }
      
      BigInteger m, w, u1 , u2, v;
      m = new BigInteger(1, binary);
      w = s.modInverse(q);
      u1 = (m.multiply(w)).mod(q);
      u2 = (r.multiply(w)).mod(q);
	v = generator.modPow(u1, p).multiply(publicValue.modPow(u2, p)).mod(p).mod(q);
      return v.compareTo(r)==0;
  }

  public String toString()
  {
      StringBuffer returnString = new StringBuffer (128);
      returnString.append (strings[7]);
      returnString.append (stateNames[state]);
      returnString.append (')');
      if (state == STATE_NONE)
        return returnString.toString();
      returnString.append (strings[5]);
      returnString.append (strings[3]);
      returnString.append (p.toString(16));
      returnString.append (strings[5]);

      returnString.append (strings[4]);
      returnString.append (q.toString(16));
      returnString.append (strings[5]);

      returnString.append (strings[6]);
      returnString.append (generator.toString(16));
      returnString.append ('\n');
      return returnString.toString();
  }

  private static final int
    STATE_NONE		=	0,
    STATE_SIGN		=	1,
    STATE_VERIFY	=	2;
	private static final String [] stateNames;
	private static final String [] strings;
	static {
	String [] strs = new String[10]; String [] messages = null; String str = ""; int i = -1;
	while (true) {
	str = xorToString(xorToChars(str));
	switch (i) {
	case 0: strs[1] = str; str = ""; i = 1; continue;
	case 1: strs[2] = str; str = ""; i = 2; continue;
	case 2: strs[3] = str; str = ""; i = 3; continue;
	case 3: strs[4] = str; str = ""; i = 4; continue;
	case 4: strs[5] = str; str = ""; i = 5; continue;
	case 5: strs[6] = str; str = ""; i = 6; continue;
	case 6: strs[7] = str; str = ""; i = 7; continue;
	case 7: strs[8] = str; str = ""; i = 8; continue;
	case 8: strs[9] = str; messages = strs; strs = new String[3]; str = ""; i = 9; continue;
	case 9: strs[0] = str; str = ""; i = 10; continue;
	case 10: strs[1] = str; str = ""; i = 11; continue;
	case 11: strs[2] = str; break;
	default: strs[0] = str; str = ""; i = 0; continue;
	}
	break;
	}
	strings = messages;
	stateNames = strs;
	}
  
  private static final char [] xorToChars (String str)
  {
      char[] chars = str.toCharArray();
      if (chars.length == 1)
      chars[0] ^= 45;
      return chars;
  }
  private static final String xorToString (char[] chars)
  {
      for (int i = 0, len = chars.length; i < len; i++)
      switch(i % 5) {
      case 0: chars[i] ^= 126; break;
      case 1: chars[i] ^= 103; break;
      case 2: chars[i] ^= 116; break;
      case 3: chars[i] ^= 107; break;
      default: chars[i] ^= 45; break;
      }
      return new String(chars).intern();
  }
  
  /*
   * Buffer holding the data passed to engineUpdate(...) until it is
   * signed or verified.
   */
  private int bufferedLength = 0;
  private byte[] buffer = new byte[BUFFER_SIZE];
  private static final int BUFFER_SIZE = 256;

  private BigInteger p, q, generator;
  private DSAParams params;
  private BigInteger privateValue, publicValue;

  /**
   * Current mode: none, sign or verify.
   */
  private int state = STATE_NONE;  
}
