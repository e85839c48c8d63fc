package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;

public final class PBEWithMD2AndRC2 extends CipherSpi{
  private static final String[] STRINGS;

  static
  {
     String[] encoded = { "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
     STRINGS = new String[encoded.length];
     for (int i = 0; i < encoded.length; i++)
        STRINGS[i] = decode(encoded[i]);
  }

/**
 * Reverses the XOR masking applied to the entries of the string table.
 */
  private static String decode(String s)
  {
     char[] chars = s.toCharArray();
     for (int i = 0; i < chars.length; i++)
     {
        int mask;
        switch (i % 5)
        {
           case 0: mask = 36; break;
           case 1: mask = 25; break;
           case 2: mask = 4; break;
           case 3: mask = 28; break;
           default: mask = 57; break;
        }
        chars[i] = (char) (chars[i] ^ mask);
     }
     return new String(chars).intern();
  }

   protected RC2 rc2Cipher;

/**
 * Constructs a ciphercore instance and verifies that the caller
 * may use this provider.
 * @exception SecurityException - if caller lacks necessary permissions
 * @exception NoSuchAlgorithmException - if algorithm is unknown
 * @exception NoSuchPaddingException - if padding scheme is unknown
 */
  public PBEWithMD2AndRC2() throws
      NoSuchPaddingException,
      java.security.NoSuchAlgorithmException
  {
    if (!IBMJCE.verifyClass(getClass()))
      throw new SecurityException(STRINGS[4]);
    rc2Cipher = new RC2(STRINGS[2], STRINGS[3]);
  }
/**
 * Sets the mode for this ciphercore.  Only null or the
 * default mode is accepted.
 * @exception NoSuchAlgorithmException - if mode is not recognized
 */
  protected void engineSetMode(java.lang.String algorithm) throws
	  java.security.NoSuchAlgorithmException
  {
    if ((algorithm != null) && !algorithm.equalsIgnoreCase(STRINGS[2]))
      throw new java.security.NoSuchAlgorithmException(STRINGS[5] + algorithm);
  }
/**
 * Sets the padding for this ciphercore.  Only null or the
 * default padding is accepted.
 * @exception NoSuchPaddingException - if padding scheme is unknown
 */
  protected void engineSetPadding(java.lang.String padding) throws
	  javax.crypto.NoSuchPaddingException 
  {
    if ((padding != null) && !padding.equalsIgnoreCase(STRINGS[3]))
      throw new javax.crypto.NoSuchPaddingException(STRINGS[6] + padding);
  }
/**
 * Gets block size of the RC2 ciphercore.
 */
  protected int engineGetBlockSize()
  {   
     return rc2Cipher.engineGetBlockSize();
  }  
/**
 * Gets output size of the RC2 ciphercore.
 */
protected int engineGetOutputSize(int inputLen)
{
    return rc2Cipher.engineGetOutputSize(inputLen);
}  
/**
 * Returns the IV of the underlying RC2 ciphercore.
 */
  protected byte[] engineGetIV()
  {
     return rc2Cipher.engineGetIV();
  }

/**
 * Returns parameters used with this ciphercore.
 */
protected java.security.AlgorithmParameters engineGetParameters()
{
   if (salt == null)
      return null;
   
   java.security.AlgorithmParameters params = null;
   java.security.spec.AlgorithmParameterSpec aps = 
		new javax.crypto.spec.PBEParameterSpec(salt, iterationCount);

   try
   {
      params=java.security.AlgorithmParameters.getInstance(STRINGS[9], STRINGS[7]);
   }
   catch (java.security.NoSuchAlgorithmException e)
   {  
      throw new RuntimeException(STRINGS[10]); 
   }
   catch (java.security.NoSuchProviderException e)
   {  
      throw new RuntimeException(STRINGS[10]);
   }

   try
   {   
      params.init(aps);
   }
   catch (java.security.spec.InvalidParameterSpecException e)
   {   
      throw new RuntimeException(STRINGS[8]);
   }

   return params;
}
/**
 * Initializes ciphercore with key and default parameters.
 * Cannot be used for decryption or unwrapping.
 * @exception InvalidKeyException - if key is invalid or the
 * mode is decryption or unwrapping
 */
 protected void engineInit(int opmode, java.security.Key key,
		java.security.SecureRandom sr) throws java.security.InvalidKeyException
{
   if ((opmode == javax.crypto.Cipher.DECRYPT_MODE) || (opmode == javax.crypto.Cipher.UNWRAP_MODE))
   {
      throw new java.security.InvalidKeyException(STRINGS[1]); 
   }

   try
   {
      engineInit(opmode, key, (java.security.spec.AlgorithmParameterSpec)null, sr);
   }
   catch (java.security.InvalidAlgorithmParameterException e)
   {
      throw new RuntimeException (e.getMessage());
   }
}

/**
 * Initializes ciphercore according to a Key and Parameters
 * or the defaults if none are specified... This is 
 * where the actual initialization occurs.
 * Without parameters a random 8 byte salt and the current
 * iteration count are used.
 * @param opmode - the operation (e.g., ENCRYPT_MODE)
 * @param key - the PBE key
 * @param params - parameters required for this operation.  Should be of the type 
 *PBEParameterSpec
 * @param sr - the source of randomness
 * @exception InvalidKeyException - if key is invalid 
 * @exception InvalidAlgorithmParameterException - if params
 *are null for decryption or unwrapping, or are not a valid PBEParameterSpec
 */
  protected void engineInit(int opmode, java.security.Key key, 
	java.security.spec.AlgorithmParameterSpec params,java.security.SecureRandom sr) throws java.security.InvalidKeyException,
	java.security.InvalidAlgorithmParameterException
{
   if ((opmode == javax.crypto.Cipher.DECRYPT_MODE) || (opmode == javax.crypto.Cipher.UNWRAP_MODE))
      if (params == null)
      {
         throw new java.security.InvalidAlgorithmParameterException
		(STRINGS[1]); 
      }

   try
   {
      // Do some check on key, if null or not pbe.
      // If key okay, then we know we have a valid key 
      if ((key == null) || !(key.getAlgorithm().toUpperCase().startsWith(STRINGS[9])))
      {
         throw new java.security.InvalidKeyException (STRINGS[11]); 
      }
      else
      {
         if (params == null)
         {
            this.salt = new byte[8];
            sr.nextBytes(salt);
         } 
         else 
         {
            if (params instanceof javax.crypto.spec.PBEParameterSpec)
            {
               this.salt = ((javax.crypto.spec.PBEParameterSpec)params).getSalt();
               //Salt must be 8 bytes
	       if (salt.length != 8) 
		  throw new java.security.InvalidAlgorithmParameterException(STRINGS[14]);
               else
                  this.iterationCount = ((javax.crypto.spec.PBEParameterSpec)params).getIterationCount();
            }
            else 
               throw new java.security.InvalidAlgorithmParameterException
		(STRINGS[13]);
         }
      } 
      //We append salt and concat.
      byte[] pwdSaltBuffer = key.getEncoded();
      byte[] pwdAndSalt = new byte[pwdSaltBuffer.length + salt.length];
      System.arraycopy(pwdSaltBuffer, 0, pwdAndSalt, 0, pwdSaltBuffer.length);
      java.util.Arrays.fill(pwdSaltBuffer, (byte)0);

      System.arraycopy(salt, 0, pwdAndSalt, pwdSaltBuffer.length, salt.length);
      java.security.MessageDigest md = 
		java.security.MessageDigest.getInstance(STRINGS[12], STRINGS[7]);
      byte[] digest = pwdAndSalt;
      byte[] digBlock = null;

      //Do the iteration desired 
      for (int i=0; i<iterationCount; i++)
      {
         md.update(digest);
         digest = md.digest();
       }

      java.util.Arrays.fill(pwdAndSalt, (byte)0);
      digBlock = digest;

      //At this point digBlock holds the key material; bytes 0 to 7 are the key, 8 to 15 the IV.
RC2SecretKey skey = new RC2SecretKey(java.util.Arrays.copyOf(digBlock, 8));
   rc2Cipher.engineInit(opmode,(java.security.Key) skey, 
        new javax.crypto.spec.IvParameterSpec(digBlock, 8, 8),
        sr);
   }
   catch (java.security.NoSuchAlgorithmException e1) 
   { 
      throw new RuntimeException(e1.getMessage());
   }
   catch (java.security.NoSuchProviderException e2) 
   { 
      throw new RuntimeException (e2.getMessage());
   }
}

/**
 * Initializes ciphercore according to a Key and Parameters 
 * or the defaults if none are specified.  
 * @param opmode - the operation (e.g., ENCRYPT_MODE)
 * @param key - the PBE key
 * @param params - parameters.. if there is one, must contain a PBEParameterSpec
 * @param sr - the source of randomness
 * @exception InvalidKeyException - if key is invalid 
 * @exception InvalidAlgorithmParameterException - if params are invalid.
 */
  protected void engineInit(int opmode, java.security.Key key,
    java.security.AlgorithmParameters params, java.security.SecureRandom sr)
		throws java.security.InvalidKeyException, 
	java.security.InvalidAlgorithmParameterException
{
    javax.crypto.spec.PBEParameterSpec tmpParams = null;
    if (params != null) 
      try 
      {
         tmpParams = params.getParameterSpec(javax.crypto.spec.PBEParameterSpec.class);
      }
      catch (java.security.spec.InvalidParameterSpecException e)
      {
         throw new java.security.InvalidAlgorithmParameterException(STRINGS[15]);
      } 

    engineInit(opmode, key, tmpParams, sr);
} 

/**
 * Passes the input on to the underlying RC2 ciphercore.
 */ 
protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
{
   return rc2Cipher.engineUpdate(input, inputOffset, inputLen);
}
/**
 * Passes the input on to the underlying RC2 ciphercore.
 */
  protected int engineUpdate(byte[] input, int inputOffset, 
	int inputLen, byte[] output, int outputOffset) throws
	javax.crypto.ShortBufferException
{ 
  return rc2Cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
}

/**
 * Finishes the operation in the underlying RC2 ciphercore.
 */
  protected byte[] engineDoFinal(byte[] input, int inputOffset, 
	int inputLen) 
	throws javax.crypto.IllegalBlockSizeException,
	javax.crypto.BadPaddingException
   {
      return rc2Cipher.engineDoFinal(input, inputOffset, inputLen);
   }

   protected int engineDoFinal(byte[] input, int inputOffset, 
	int inputLen, byte[] output, int outputOffset) throws
	javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException,
	javax.crypto.BadPaddingException
  {
    return rc2Cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
  }


/*
 * always returns 128
 */
protected int engineGetKeySize(java.security.Key key) 
	throws java.security.InvalidKeyException
{
  return 128;
}


  protected byte[] engineWrap(java.security.Key key) 
	throws javax.crypto.IllegalBlockSizeException,java.security.InvalidKeyException
  {
     byte[] b = null;

     try
     {
        byte[] keyArr = key.getEncoded();

        if (keyArr == null || keyArr.length == 0)
          throw new InvalidKeyException(STRINGS[0]);
        else
          b = engineDoFinal(keyArr, 0, keyArr.length);
     } 
     catch (javax.crypto.BadPaddingException e1) { }

     return b; 
  }
    
  protected java.security.Key engineUnwrap(byte[] wrappedKey, 
                    String wrappedKeyAlgorithm, int wrappedKeyType) 
                  throws java.security.InvalidKeyException, java.security.NoSuchAlgorithmException
  { 
     try
     {
       wrappedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
     }
     catch (javax.crypto.BadPaddingException e1)
     {
       throw new java.security.InvalidKeyException();
     }
     catch (javax.crypto.IllegalBlockSizeException e2)
     {
       throw new java.security.InvalidKeyException();
     } 

     java.security.Key k = null;

     switch (wrappedKeyType)
     {
        case javax.crypto.Cipher.PUBLIC_KEY :
           k = ConstructKeys.generatePublicKey(wrappedKey, wrappedKeyAlgorithm);
           break;
        case javax.crypto.Cipher.PRIVATE_KEY :
           k = ConstructKeys.generatePrivateKey(wrappedKey, wrappedKeyAlgorithm);
           break;
        case javax.crypto.Cipher.SECRET_KEY :
           k = ConstructKeys.generateSecretKey(wrappedKey, wrappedKeyAlgorithm);
           break;
        default:
           //Not one of the defined key types for Keys.
     }
    
     return k;  
  }  
    
  protected byte[] salt;
  protected int iterationCount = 10;
}
