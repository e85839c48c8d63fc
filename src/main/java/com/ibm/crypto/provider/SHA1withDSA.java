/*
 * Implements DSA signing and verification as a SignatureSpi. An init call loads the key's x or y
 * and the shared p, q and g values, then resets the digest. The update calls feed message bytes
 * into that digest, and sign or verify finishes it. Signing draws a random nonce, computes r and s
 * modulo q and DER-encodes them as a two-integer sequence; verification decodes that sequence and
 * recomputes r from the public value y. The digest name and the provider name given to
 * MessageDigest.getInstance come from tables filled once in the static initializer, and an init
 * call must precede sign or verify because both read fields that only the init methods set.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

public class SHA1withDSA extends SignatureSpi {
  /**
   * Collects message bytes between init and sign or verify; the digest() call in those methods
   * also resets it for the next message.
   */
  protected MessageDigest digest;
  
  private static final int STATE_UNSET = 0;
  
  private static final int STATE_SIGN = 1;
  
  private static final int STATE_VERIFY = 2;
  
  private static final String[] stateNames;
  
  /**
   * Also an index into stateNames for toString. The init methods set it to STATE_SIGN or
   * STATE_VERIFY, and no shown code sets it back to STATE_UNSET.
   */
  private int state = STATE_UNSET;
  
  private BigInteger publicKeyY;
  
  private BigInteger privateKeyX;
  
  private BigInteger modulusP;
  
  private BigInteger subgroupOrderQ;
  
  private BigInteger generatorG;
  
  /**
   * Byte length of q, rounded up: a 160-bit q gives (160 + 7) / 8 = 20. Digests longer than this
   * are cut to their leading bytes.
   */
  private int qByteLength;
  
  private DSAParams params;
  
  private static final String[] stringTable;
  
  // Decodes the message table, the digest algorithm name and the state names.
  static  {
    String[] arrayOfString = new String[11];
    for (int index = 0; index < arrayOfString.length; index++)
      arrayOfString[index] = decryptString(stringToChars(""));
    stringTable = arrayOfString;
    // algorithmName is declared further down without an initializer, so the value set here before
    // any constructor runs is kept.
    algorithmName = decryptString(stringToChars(""));
    String[] arrayOfNames = new String[3];
    for (int index = 0; index < arrayOfNames.length; index++)
      arrayOfNames[index] = decryptString(stringToChars(""));
    stateNames = arrayOfNames;
  }
  
  protected static String algorithmName;
  
  /**
   * Uses the class-wide algorithmName, while subclasses can pass another digest name through the
   * protected constructor; both look the digest up from the provider named by stringTable[2].
   */
  public SHA1withDSA() throws NoSuchAlgorithmException, NoSuchProviderException {
    this.digest = MessageDigest.getInstance(algorithmName, stringTable[2]);
  }
  
  protected SHA1withDSA(String digestName) throws NoSuchAlgorithmException, NoSuchProviderException {
    this.digest = MessageDigest.getInstance(digestName, stringTable[2]);
  }
  
  @Override
  protected Object engineGetParameter(String param) throws InvalidParameterException {
    throw new UnsupportedOperationException();
  }
  
  @Override
  protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
    if (!(key instanceof DSAPrivateKey))
      throw new InvalidKeyException(stringTable[1] + key); 
    this.state = STATE_SIGN;
    DSAPrivateKey dsaKey = (DSAPrivateKey)key;
    this.privateKeyX = dsaKey.getX();
    this.params = dsaKey.getParams();
    if (this.params == null)
      throw new InvalidKeyException(stringTable[0]); 
    this.modulusP = this.params.getP();
    this.subgroupOrderQ = this.params.getQ();
    this.generatorG = this.params.getG();
    // Both init methods compute this the same way, so sign and verify truncate digests to the same
    // length.
    this.qByteLength = (this.subgroupOrderQ.bitLength() + 7) / 8;
    this.digest.reset();
  }
  
  @Override
  protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
    if (!(key instanceof DSAPublicKey))
      throw new InvalidKeyException(stringTable[8] + key); 
    this.state = STATE_VERIFY;
    DSAPublicKey dsaKey = (DSAPublicKey)key;
    this.publicKeyY = dsaKey.getY();
    this.params = dsaKey.getParams();
    if (this.params == null)
      throw new InvalidKeyException(stringTable[0]); 
    this.modulusP = this.params.getP();
    this.subgroupOrderQ = this.params.getQ();
    this.generatorG = this.params.getG();
    this.qByteLength = (this.subgroupOrderQ.bitLength() + 7) / 8;
    this.digest.reset();
  }
  
  @Override
  protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
    throw new UnsupportedOperationException();
  }
  
  // Modular inverse of the first argument by the extended Euclidean algorithm.
  private BigInteger computeInverse(BigInteger value, BigInteger modulus) {
    // Holds the remainders in a and b and the coefficients of value in s0 and s1. For value 3 and
    // modulus 7 the quotients are 2 then 3, s0 ends at -2, and -2 mod 7 = 5, where 3 * 5 = 15 ≡ 1.
    // A zero value makes the first divide throw ArithmeticException.
    BigInteger a = modulus, b = value, s0 = BigInteger.ZERO, s1 = BigInteger.ONE;
    do {
      BigInteger quotient = a.divide(b);
      BigInteger temp = b;
      b = a.subtract(quotient.multiply(b));
      a = temp;
      temp = s1;
      s1 = s0.subtract(quotient.multiply(s1));
      s0 = temp;
    } while (b.compareTo(BigInteger.ZERO) > 0);
    return s0.mod(modulus);
  }
  
  @Override
  protected byte[] engineSign() throws SignatureException {
    // Each call gets a fresh SecureRandom; signWithRandom is protected, so code in a subclass or
    // the package can supply its own generator.
    return signWithRandom(new SecureRandom());
  }
  
  protected byte[] signWithRandom(SecureRandom random) throws SignatureException {
    // Finishing the digest also resets it. When the digest is longer than q, only its leading
    // qByteLength bytes are kept: a 32-byte digest with a 20-byte q keeps bytes 0 to 19.
    byte[] hash = this.digest.digest();
    if (this.qByteLength < hash.length) {
      byte[] truncated = new byte[this.qByteLength];
      System.arraycopy(hash, 0, truncated, 0, truncated.length);
      hash = truncated;
    } 
    BigInteger k;
    // Rejection sampling draws bitLength(q) random bits and retries until 1 < k < q, so k is never
    // 0 and computeInverse can divide by it.
    do {
      k = new BigInteger(this.subgroupOrderQ.bitLength(), random);
    } while (k.compareTo(this.subgroupOrderQ) >= 0 || k.compareTo(BigInteger.ONE) <= 0);
    BigInteger kInverse = computeInverse(k, this.subgroupOrderQ);
    // r = (g^k mod p) mod q and s = k^-1 (H + x r) mod q, where H is the possibly truncated digest
    // read as a non-negative integer.
    BigInteger r = this.generatorG.modPow(k, this.modulusP).mod(this.subgroupOrderQ);
    BigInteger s = (new BigInteger(1, hash)).add(this.privateKeyX.multiply(r));
    s = s.multiply(kInverse).mod(this.subgroupOrderQ);
    try {
      // Writes r then s as DER INTEGERs and wraps them in tag 48 (0x30, SEQUENCE); 100 is only the
      // initial buffer size.
      DerOutputStream derOutputStream = new DerOutputStream(100);
      derOutputStream.putInteger(r);
      derOutputStream.putInteger(s);
      return (new DerValue((byte)48, derOutputStream.toByteArray())).toByteArray();
    } catch (IOException e) {
      throw new SignatureException(stringTable[10]);
    } 
  }
  
  @Override
  protected void engineUpdate(byte b) throws SignatureException {
    this.digest.update(b);
  }
  
  @Override
  protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
    this.digest.update(b, off, len);
  }
  
  @Override
  protected boolean engineVerify(byte[] signature) throws SignatureException {
    BigInteger r, s;
    try {
      // Takes r and s from the first two elements of a DER sequence, and any decoding IOException
      // becomes a SignatureException that includes its text.
      DerInputStream derInputStream = new DerInputStream(signature);
      DerValue[] values = derInputStream.getSequence(2);
      r = values[0].getInteger();
      s = values[1].getInteger();
    } catch (IOException e) {
      throw new SignatureException(stringTable[9] + e);
    } 
    // An r or s outside 1..q-1 gives false rather than an exception.
    if (r.compareTo(BigInteger.ZERO) <= 0)
      return false; 
    if (s.compareTo(BigInteger.ZERO) <= 0)
      return false; 
    if (r.compareTo(this.subgroupOrderQ) >= 0)
      return false; 
    if (s.compareTo(this.subgroupOrderQ) >= 0)
      return false; 
    // Uses the same truncation as signing, so both sides reduce the digest to the same integer.
    byte[] hash = this.digest.digest();
    if (this.qByteLength < hash.length) {
      byte[] truncated = new byte[this.qByteLength];
      System.arraycopy(hash, 0, truncated, 0, truncated.length);
      hash = truncated;
    } 
    BigInteger m = new BigInteger(1, hash);
    // w = s^-1, u1 = H w and u2 = r w modulo q; the signature holds when (g^u1 y^u2 mod p) mod q
    // equals r.
    BigInteger w = s.modInverse(this.subgroupOrderQ);
    BigInteger u1 = m.multiply(w).mod(this.subgroupOrderQ);
    BigInteger u2 = r.multiply(w).mod(this.subgroupOrderQ);
    BigInteger v = this.generatorG.modPow(u1, this.modulusP).multiply(this.publicKeyY.modPow(u2, this.modulusP)).mod(this.modulusP).mod(this.subgroupOrderQ);
    return (v.compareTo(r) == 0);
  }
  
  @Override
  public String toString() {
    // Always starts with stringTable[7] and the name for the current state. Only after an init
    // does it add p, q and g in hexadecimal, each after stringTable[6] and its own label.
    StringBuffer stringBuffer = new StringBuffer(128);
    stringBuffer.append(stringTable[7]);
    stringBuffer.append(stateNames[this.state]);
    stringBuffer.append(')');
    if (this.state == STATE_UNSET)
      return stringBuffer.toString(); 
    stringBuffer.append(stringTable[6]);
    stringBuffer.append(stringTable[4]);
    stringBuffer.append(this.modulusP.toString(16));
    stringBuffer.append(stringTable[6]);
    stringBuffer.append(stringTable[3]);
    stringBuffer.append(this.subgroupOrderQ.toString(16));
    stringBuffer.append(stringTable[6]);
    stringBuffer.append(stringTable[5]);
    stringBuffer.append(this.generatorG.toString(16));
    stringBuffer.append("\n");
    return stringBuffer.toString();
  }
  
  private static char[] stringToChars(String paramString) {
    // A one-character input is XORed with 0x40 before decryptString runs, while other inputs pass
    // through unchanged.
    char[] arrayOfChar = paramString.toCharArray();
    if (arrayOfChar.length == 1)
      arrayOfChar[0] = (char)(arrayOfChar[0] ^ 0x40); 
    return arrayOfChar;
  }
  
  // XORs each character with a repeating five-value key.
  private static String decryptString(char[] paramArrayOfchar) {
    // The key value is chosen by index modulo 5, so index 7 uses the third value, 0x76. The array
    // is changed in place, and the result is interned so equal entries share one String.
    char[] arrayOfChar = paramArrayOfchar;
    for (int b = 0, i = arrayOfChar.length; b < i; b++) {
      char[] arrayOfChar1 = arrayOfChar;
      int j = b;
      char c = arrayOfChar1[j];
      switch (b % 5) {
        case 0:
          arrayOfChar1[j] = (char)(c ^ 0x1D);
          continue;
        case 1:
          arrayOfChar1[j] = (char)(c ^ 0x27);
          continue;
        case 2:
          arrayOfChar1[j] = (char)(c ^ 0x76);
          continue;
        case 3:
          arrayOfChar1[j] = (char)(c ^ 0x47);
          continue;
        default:
          arrayOfChar1[j] = (char)(c ^ 0x40);
          continue;
      } 
    } 
    return (new String(arrayOfChar)).intern();
  }
}
