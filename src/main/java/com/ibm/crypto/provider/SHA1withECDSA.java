/*
 * Implements ECDSA signing and verification over the curve in the key's ECParameterSpec, using
 * ECUtils for point multiplication and addition. An init call stores the private scalar or the
 * public point together with the curve, generator, order and field size, then resets the digest.
 * The update calls feed the digest, and sign or verify consumes it. Signing draws a random nonce
 * unless engineSetParameter has stored a fixed one, which the next signature uses once. Signatures
 * are DER sequences of r and s, and verification compares the x coordinate of u1 G + u2 Q, reduced
 * modulo the order, with r.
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
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public class SHA1withECDSA extends SignatureSpi {
  private static final int STATE_UNSET = 0;
  
  private static final int STATE_SIGN = 1;
  
  private static final int STATE_VERIFY = 2;
  
  private int state = STATE_UNSET;
  
  /**
   * Created as each instance is built, which is why the constructor must declare the checked
   * exceptions of getInstance. The static block has already filled stringTable by this point.
   */
  private MessageDigest digest = MessageDigest.getInstance(stringTable[0], stringTable[1]);
  
  private ECParameterSpec params;
  
  private EllipticCurve curve;
  
  private ECPoint generator;
  
  private BigInteger order;
  
  private int cofactor;
  
  /**
   * Field size in bits. It sets the width of random nonces and the limit for digest truncation.
   */
  private int fieldSize;
  
  private BigInteger privateScalar;
  
  private ECPoint publicPoint;
  
  /**
   * Nonce set by the caller, which the next signWithRandom uses and clears; null means a random
   * nonce is drawn.
   */
  private BigInteger nonce;
  
  private static final String[] stringTable;
  
  // Decodes the string table; each character is XORed with a repeating five-value key.
  static  {
    String[] arrayOfString = new String[7];
    for (int index = 0; index < arrayOfString.length; index++) {
      char[] arrayOfChar = "".toCharArray();
      for (int b = 0, length = arrayOfChar.length; b < length; b++) {
        char[] arrayOfChar1 = arrayOfChar;
        int n = b;
        char c = arrayOfChar1[n];
        switch (b % 5) {
          case 0:
            arrayOfChar1[n] = (char)(c ^ 0x64);
            continue;
          case 1:
            arrayOfChar1[n] = (char)(c ^ 0x4);
            continue;
          case 2:
            arrayOfChar1[n] = (char)(c ^ 0xA);
            continue;
          case 3:
            arrayOfChar1[n] = (char)(c ^ 0x67);
            continue;
          default:
            arrayOfChar1[n] = (char)(c ^ 0x2B);
            continue;
        } 
      } 
      // Interning lets equal decoded entries share one String instance.
      arrayOfString[index] = new String(arrayOfChar).intern();
    } 
    stringTable = arrayOfString;
  }
  
  /**
   * The body is empty; all setup is done by the field initializer for digest.
   */
  public SHA1withECDSA() throws NoSuchAlgorithmException, NoSuchProviderException {}
  
  @Override
  protected Object engineGetParameter(String paramString) throws InvalidParameterException {
    throw new UnsupportedOperationException();
  }
  
  @Override
  protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
    if (!(key instanceof ECPrivateKey))
      throw new InvalidKeyException(stringTable[5] + key); 
    this.state = STATE_SIGN;
    ECPrivateKey ecKey = (ECPrivateKey)key;
    this.privateScalar = ecKey.getS();
    this.params = ecKey.getParams();
    if (this.params == null)
      throw new InvalidKeyException(stringTable[2]); 
    this.curve = this.params.getCurve();
    this.generator = this.params.getGenerator();
    this.order = this.params.getOrder();
    this.cofactor = this.params.getCofactor();
    this.fieldSize = this.curve.getField().getFieldSize();
    this.digest.reset();
  }
  
  @Override
  protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
    if (!(key instanceof ECPublicKey))
      throw new InvalidKeyException(stringTable[3] + key); 
    this.state = STATE_VERIFY;
    ECPublicKey ecKey = (ECPublicKey)key;
    this.publicPoint = ecKey.getW();
    this.params = ecKey.getParams();
    if (this.params == null)
      throw new InvalidKeyException(stringTable[2]); 
    this.curve = this.params.getCurve();
    this.generator = this.params.getGenerator();
    this.order = this.params.getOrder();
    this.cofactor = this.params.getCofactor();
    this.fieldSize = this.curve.getField().getFieldSize();
    this.digest.reset();
  }
  
  @Override
  protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
    // Accepts only one parameter name. A null value clears any stored nonce, and a String is
    // parsed as a base-10 BigInteger; a parse failure is rethrown as UnsupportedOperationException
    // with that cause. Every other name or value type ends in UnsupportedOperationException.
    if ("".equals(param)) {
      if (value == null) {
        this.nonce = null;
        return;
      } 
      if (value instanceof String)
        try {
          this.nonce = new BigInteger((String)value);
          return;
        } catch (Exception e) {
          throw new UnsupportedOperationException(e);
        }  
    } 
    throw new UnsupportedOperationException();
  }
  
  @Override
  protected byte[] engineSign() throws SignatureException {
    return signWithRandom(new SecureRandom());
  }
  
  protected byte[] signWithRandom(SecureRandom random) throws SignatureException {
    byte[] hash = this.digest.digest();
    BigInteger k;
    // With no stored nonce, draws fieldSize random bits until 1 < k < order. Otherwise the stored
    // value is used as given and cleared, so it applies to one signature only.
    if (this.nonce == null) {
      do {
        k = new BigInteger(this.fieldSize, random);
      } while (k.compareTo(this.order) >= 0 || k.compareTo(BigInteger.ONE) <= 0);
    } else {
      k = this.nonce;
      this.nonce = null;
    } 
    ECPoint kG = ECUtils.scalarMultiply(k, this.generator, this.curve);
    // r is the affine x coordinate of kG reduced modulo the order.
    BigInteger r = kG.getAffineX().mod(this.order);
    // When the digest has more bits than the field, only its leading fieldSize >> 3 bytes are
    // kept, except for field sizes 128 and 112, where the whole digest is used. For example, a
    // 20-byte (160-bit) digest with a 144-bit field keeps 144 >> 3 = 18 bytes.
    if ((hash.length << 3) > this.fieldSize && this.fieldSize != 128 && this.fieldSize != 112) {
      int length = this.fieldSize >> 3;
      byte[] truncated = new byte[length];
      System.arraycopy(hash, 0, truncated, 0, length);
      hash = truncated;
    } 
    BigInteger z = new BigInteger(1, hash);
    BigInteger kInverse = computeInverse(k, this.order);
    // s = k^-1 (z + r d) mod order, where d is the private scalar.
    BigInteger s = kInverse.multiply(z.add(r.multiply(this.privateScalar))).mod(this.order);
    try {
      // Builds a DER SEQUENCE (tag 48) of INTEGER r followed by INTEGER s.
      DerOutputStream derOutputStream = new DerOutputStream(100);
      derOutputStream.putInteger(r);
      derOutputStream.putInteger(s);
      return (new DerValue((byte)48, derOutputStream.toByteArray())).toByteArray();
    } catch (IOException e) {
      throw new SignatureException(stringTable[4]);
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
      DerInputStream derInputStream = new DerInputStream(signature);
      DerValue[] values = derInputStream.getSequence(2);
      r = values[0].getInteger();
      s = values[1].getInteger();
    } catch (IOException e) {
      // A malformed encoding throws, while a well-formed signature that fails a check returns
      // false.
      throw new SignatureException(stringTable[6] + e);
    } 
    // An r or s outside 1..order-1 gives false rather than an exception.
    if (r.compareTo(BigInteger.ZERO) <= 0)
      return false; 
    if (s.compareTo(BigInteger.ZERO) <= 0)
      return false; 
    if (r.compareTo(this.order) >= 0)
      return false; 
    if (s.compareTo(this.order) >= 0)
      return false; 
    byte[] hash = this.digest.digest();
    BigInteger z = new BigInteger(1, hash);
    // Drops low bits rather than bytes. With a 20-byte digest and a 144-bit field it shifts right
    // by 160 - 144 = 16 bits, which gives the same value signing gets by keeping 18 bytes; the 128
    // and 112 exceptions match signing.
    if ((hash.length << 3) > this.fieldSize && this.fieldSize != 128 && this.fieldSize != 112)
      z = z.shiftRight((hash.length << 3) - this.fieldSize);
    // u1 = z s^-1 and u2 = r s^-1 modulo the order; the inverse of s is computed once for each.
    BigInteger u1 = z.multiply(computeInverse(s, this.order)).mod(this.order);
    BigInteger u2 = r.multiply(computeInverse(s, this.order)).mod(this.order);
    ECPoint u1G = ECUtils.scalarMultiply(u1, this.generator, this.curve);
    ECPoint u2Q = ECUtils.scalarMultiply(u2, this.publicPoint, this.curve);
    // The signature holds when the x coordinate of u1 G + u2 Q, reduced modulo the order, equals
    // r.
    ECPoint sum = ECUtils.addPoints(u1G, u2Q, this.curve);
    BigInteger v = sum.getAffineX().mod(this.order);
    return (v.compareTo(r) == 0);
  }
  
  // Modular inverse of the first argument by the extended Euclidean algorithm.
  private BigInteger computeInverse(BigInteger value, BigInteger modulus) {
    // For value 2 and modulus 5 the quotients are 2 then 2, s0 ends at -2, and -2 mod 5 = 3, where
    // 2 * 3 = 6 ≡ 1. A zero value makes the first divide throw, and the result is a true inverse
    // only when value and modulus share no factor.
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
}
