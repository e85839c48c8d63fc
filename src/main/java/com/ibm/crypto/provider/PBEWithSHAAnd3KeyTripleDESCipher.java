/*
 * Implements a password-based cipher service that derives a full 24-byte DESede key and an 8-byte
 * IV from a password key, salt and iteration count, then passes all data processing to a wrapped
 * DESedeCipher. The constructor pins the inner cipher's mode and padding, and the outer setters
 * only validate against them. The three engineInit overloads converge on the
 * AlgorithmParameterSpec one, which records salt and iterationCount for engineGetParameters.
 * engineWrap and engineUnwrap go through engineDoFinal and so depend on a prior init.
 */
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHAAnd3KeyTripleDESCipher extends CipherSpi
{
  /**
   * Inner DESede engine created in the constructor; every init rekeys it and every update or final
   * call goes to it.
   */
  protected DESedeCipher cipher;
  /**
   * Null before the first init, then either the caller's salt or 20 random bytes.
   */
  protected byte[] salt;
  /**
   * Default of 10 applies only until a PBEParameterSpec sets a count; inits without params leave
   * the last value in place.
   */
  protected int iterationCount = 10;

  public PBEWithSHAAnd3KeyTripleDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    // verifyClass must accept this class or construction stops with a SecurityException before the
    // inner cipher is made.
    if(IBMJCE.verifyClass(getClass()) == false) {
      throw new SecurityException(strings[12]);
    }
    cipher = new DESedeCipher();
    // Fixed once here; the outer engineSetMode and engineSetPadding never forward a change to the
    // inner cipher.
    cipher.engineSetMode(strings[13]);
    cipher.engineSetPadding(strings[7]);
  }

  protected void engineSetMode(String mode) throws NoSuchAlgorithmException
  {
    // Null is treated as no change; otherwise only strings[13], ignoring case, is accepted.
    if ((mode != null) && !mode.equalsIgnoreCase(strings[13])) {
      throw new NoSuchAlgorithmException(strings[14] + mode);
    }
  }

  protected void engineSetPadding(String pad) throws NoSuchPaddingException
  {
    // Null passes; any other padding must equal strings[7] ignoring case.
    if ((pad != null) && !pad.equalsIgnoreCase(strings[7])) {
      throw new NoSuchPaddingException(strings[6] + pad);
    }
  }

  protected int engineGetBlockSize()
  {
    return cipher.engineGetBlockSize();
  }

  protected int engineGetOutputSize(int inputLen)
  {
    return cipher.engineGetOutputSize(inputLen);
  }

  protected byte[] engineGetIV()
  {
    return cipher.engineGetIV();
  }

  /**
   * Builds new parameters from salt and iterationCount each call, returning null before any init;
   * failures are rethrown unchecked since no checked exception is declared.
   */
  protected AlgorithmParameters engineGetParameters() {
    AlgorithmParameters ret = null;

    if (salt == null) {
      return null;
    }

    PBEParameterSpec spec = new PBEParameterSpec(salt, iterationCount);
    try
    {
      ret = AlgorithmParameters.getInstance(strings[3], strings[1]);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(strings[2]);
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[2]);
    }
    try {
      ret.init(spec);
    } catch (InvalidParameterSpecException e) {
      throw new RuntimeException(strings[4]);
    }
    return ret;
  }

  protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException
  {
    // Without parameters there is no way to recover the salt used for encryption, so decrypt and
    // unwrap are refused; other modes continue with a null spec and a random salt.
    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
      throw new InvalidKeyException(strings[0]);
    }
    try
    {
      engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
    } catch (InvalidAlgorithmParameterException e) {
      // An InvalidAlgorithmParameterException cannot pass through this signature, so it is
      // rethrown as RuntimeException.
      throw new RuntimeException(e.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // Guard repeated here because this overload can be called directly.
    if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && (params == null)) {
      throw new InvalidAlgorithmParameterException(strings[0]);
    }
    try {
      // The upper-cased key algorithm must start with strings[3], the same entry used for the
      // AlgorithmParameters lookup; a null key also fails here.
      if ((key == null) || !key.getAlgorithm().toUpperCase().startsWith(strings[3])) {
        throw new InvalidKeyException(strings[10]);
      }

      byte[] keyBytes = key.getEncoded();
      if (params == null)
      {
        // A null spec draws a fresh 20-byte salt from random, which must be non-null on this path.
        this.salt = new byte[20];
        random.nextBytes(this.salt);
      }
      else {
        if (!(params instanceof PBEParameterSpec)) {
          throw new InvalidAlgorithmParameterException(strings[8]);
        }
        // Salt and count come straight from the spec, so later parameter queries echo the caller's
        // values.
        this.salt = ((PBEParameterSpec)params).getSalt();
        iterationCount = ((PBEParameterSpec)params).getIterationCount();
      }

      String hashAlg = strings[9];

      // Each key byte keeps only its low 7 bits as a char, for example 0x9A becomes 0x1A, and the
      // source bytes are zero-filled afterwards.
      char[] password = new char[keyBytes.length];
      for (int i = 0; i < password.length; i++) {
        password[i] = ((char)(keyBytes[i] & 0x7F));
      }
      java.util.Arrays.fill(keyBytes, (byte)0);

      // Selector 1 yields 24 bytes that go straight into DESedeKey, so unlike the two-key variant
      // no bytes are repeated.
      byte[] keyDerivedBytes = PBEKeyGenerator.deriveKey((byte)1, hashAlg, password, this.salt, this.iterationCount, 24);

      DESedeKey k = new DESedeKey(keyDerivedBytes);

      // Selector 2 with the same password, salt and count yields 8 bytes for the IV.
      keyDerivedBytes = PBEKeyGenerator.deriveKey((byte)2, hashAlg, password, this.salt, this.iterationCount, 8);

      // Cleared only after the second derivation, which still needs the password.
      java.util.Arrays.fill(password, ' ');

      IvParameterSpec ivParamSpec = new IvParameterSpec(keyDerivedBytes, 0, 8);

      // The inner cipher is rekeyed last, though salt and iterationCount were already replaced if
      // anything above threw.
      cipher.engineInit(opmode, k, ivParamSpec, random);
    } catch (NoSuchAlgorithmException nsae) {
      // Derivation failures surface as InvalidKeyException carrying the original exception text.
      throw new InvalidKeyException(nsae.toString());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) 
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // A null AlgorithmParameters becomes a null spec, keeping the decrypt/unwrap guard in force.
    PBEParameterSpec spec = null;
    if (params != null) {
      try
      {
        spec = params.getParameterSpec(javax.crypto.spec.PBEParameterSpec.class);
      }
      catch (InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException(strings[11]);
      }
    }
    engineInit(opmode, key, spec, random);
  }

  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
  {
    // Forwarded as is; buffering and padding behaviour belong to the inner DESedeCipher.
    return cipher.engineUpdate(input, inputOffset, inputLen);
  }

  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException
  {
    return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
  }

  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException
  {
    return cipher.engineDoFinal(input, inputOffset, inputLen);
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
  }

  protected int engineGetKeySize(Key key) throws InvalidKeyException
  {
    // Returns 168 regardless of the key passed.
    return 168;
  }

  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] encodedKey = null;
    try {
      // The key's encoding is encrypted via engineDoFinal after a null or empty encoding is
      // rejected.
      encodedKey = key.getEncoded();
      if ((encodedKey == null) || (encodedKey.length == 0)) {
        throw new InvalidKeyException(strings[5]);
      }

      return engineDoFinal(encodedKey, 0, encodedKey.length);
    } catch (BadPaddingException ex) {
    }
    return null;
  }

  protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int type) throws InvalidKeyException, NoSuchAlgorithmException
  {
    byte[] encodedBytes = null;
    try {
      // Both decryption failures map to a bare InvalidKeyException, so callers cannot tell padding
      // from length errors.
      encodedBytes = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } catch (BadPaddingException ex) {
      throw new InvalidKeyException();
    } catch (IllegalBlockSizeException ex) {
      throw new InvalidKeyException();
    }

    Key key = null;
    // Unknown type values fall through every case and leave key null.
    switch (type) {
    case Cipher.PUBLIC_KEY:
      key = ConstructKeys.generatePublicKey(encodedBytes, algorithm);
      break;
    case Cipher.PRIVATE_KEY:
      key = ConstructKeys.generatePrivateKey(encodedBytes, algorithm);
      break;
    case Cipher.SECRET_KEY:
      key = ConstructKeys.generateSecretKey(encodedBytes, algorithm);
    }

    return key;
  }

  /**
   * Message texts and names used by index across this class, set once in the static initialiser.
   */
  private static final String[] strings;

  static
  {
    String key = "";
    String[] s = new String[15];
    int index = 0;
    // Starting at -1 routes the first pass through the default branch, which fills s[0] and sets
    // state 0.
    int i = -1;

    while (true) {
      // State k stores into s[k+1] and moves to k+1, so passes run -1 through 13 and fill all 15
      // slots.
      int state = i;
      char[] chars = key.toCharArray();
      int length = chars.length;
      for (int j = 0; length > j; j++) {
        char ch = chars[j];
        // The XOR constant cycles every five characters by position, so positions 0, 5 and 10
        // share one.
        switch (j % 5) {
        case 0:
          ch = (char)(ch ^ 0x27); break;
        case 1:
          ch = (char)(ch ^ 0xD); break;
        case 2:
          ch = (char)(ch ^ 0x26); break;
        case 3:
          ch = (char)(ch ^ 0x61); break;
        default:
          ch = (char)(ch ^ 0x7F);
        }
        chars[j] = ch;
      }
      key = new String(chars).intern();

      switch (state) {
      case 0:
        s[index] = key; index = 2; key = ""; i = 1;
        continue;
      case 1:
        s[index] = key; index = 3; key = ""; i = 2;
        continue;
      case 2:
        s[index] = key; index = 4; key = ""; i = 3;
        continue;
      case 3:
        s[index] = key; index = 5; key = ""; i = 4;
        continue;
      case 4:
        s[index] = key; index = 6; key = ""; i = 5;
        continue;
      case 5:
        s[index] = key; index = 7; key = ""; i = 6;
        continue;
      case 6:
        s[index] = key; index = 8; key = ""; i = 7;
        continue;
      case 7:
        s[index] = key; index = 9; key = ""; i = 8;
        continue;
      case 8:
        s[index] = key; index = 10; key = ""; i = 9;
        continue;
      case 9:
        s[index] = key; index = 11; key = ""; i = 10;
        continue;
      case 10:
        s[index] = key; index = 12; key = ""; i = 11;
        continue;
      case 11:
        s[index] = key; index = 13; key = ""; i = 12;
        continue;
      case 12:
        s[index] = key; index = 14; key = ""; i = 13;
        continue;
      case 13:
        // State 13 writes s[14], assigns the static field and breaks out of the switch; the break
        // below ends the loop.
        s[index] = key;
        strings = s;
        break;
      default:
        s[index] = key; index = 1; key = ""; i = 0;
        continue;
      }
      break;
    }
  }
}
