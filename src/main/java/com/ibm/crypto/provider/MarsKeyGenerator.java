/*
 * Produces random Mars secret keys of 16, 24 or 32 bytes, returned as SecretKeySpec under an
 * algorithm name from the strings table. engineInit stores the random source and, in the size
 * form, the key length in bytes. engineGenerateKey reads both, using 16 bytes when no size was set
 * and creating a random source itself when none was given.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>This class generates a Mars key for use with the Mars cipher.  Note
 * that only 128, 192, and 256 bit keys are valid for use.
 */

public final class MarsKeyGenerator extends KeyGeneratorSpi
{
  private java.security.SecureRandom random = null;
  /**
   * Key length in bytes; 16 means 128 bits.
   */
  private int keySize = 16;

  public MarsKeyGenerator ()
  {
    if (!IBMJCE.verifyClass(this.getClass ())) {
      throw new SecurityException (strings[3]);
    }
  }

  protected void engineInit (java.security.SecureRandom source) {
    this.random = source;
  }

  protected void engineInit (AlgorithmParameterSpec p, java.security.SecureRandom s)
    throws InvalidAlgorithmParameterException
  {
    // Parameter specs are never accepted; keys are configured only by size and random source.
    throw new InvalidAlgorithmParameterException (strings[4]);
  }

  protected void engineInit (int size, java.security.SecureRandom source)
  {
    // Only 128, 192 and 256 bits are accepted, for example 192 becomes 24 bytes; other sizes throw
    // and leave keySize and random unchanged.
    if ((size == 128) || (size == 192) || (size == 256))  {
      keySize = (size/8);
      engineInit (source);
    }
    else 
      throw new InvalidParameterException (strings[2]);
  }

  protected SecretKey engineGenerateKey ()
  {
    // Created once and kept: first a SecureRandom algorithm named in the table, or the platform
    // default if that algorithm is not available.
    if (random == null) {
      try {
        random = java.security.SecureRandom.getInstance (strings[1]);
      } catch (NoSuchAlgorithmException e) {
        random = new java.security.SecureRandom ();
      }
    }
    byte[] temp = new byte[keySize];
    random.nextBytes (temp);
    return new SecretKeySpec (temp, strings[0]);
  }
    
  private static final String[] strings;

  // decodes the string table
  static {
    // Same table scheme as Mars with five entries and a different repeating key: id -1 writes
    // index 0, ids 0 to 2 write indices 1 to 3, and id 3 writes index 4 and exits.
    strings = new String[5];
    String[] spool = strings;
    int spoolIndex = 0;
    String string = "";
    int id = -1;    
    
    decode:
    while (true) {
      char[] work   = string.toCharArray();
      int    len    = work.length;
      int    mod    = 0;

      for (int i = 0; i < len; mod = i % 5) {
        work[i] = (char)(work[i] ^ (mod == 0 ? 17 : (mod == 1 ? 2 : (mod == 2 ? '\t' : (mod == 3 ? 'Z' : '\007')))));
        i ++;
      }

      String result = new String(work).intern();

      switch (id) {
      case 0:
        spool[spoolIndex] = result;
        id = 1;
        string = "";
        spool = strings;
        spoolIndex = 2;
        break;
      case 1:
        spool[spoolIndex] = result;
        id = 2;
        string = "";
        spool = strings;
        spoolIndex = 3;
        break;
      case 2:
        spool[spoolIndex] = result;
        id = 3;
        string = "";
        spool = strings;
        spoolIndex = 4;
        break;
      case 3:        
        spool[spoolIndex] = result;
        break decode;
      default:
        spool[spoolIndex] = result;
        id = 0;
        string = "";
        spool = strings;
        spoolIndex = 1; 
      }
    }
  }
}
