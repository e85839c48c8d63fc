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
  
  private int state = 0;
  
  private MessageDigest digest = MessageDigest.getInstance(stringTable[0], stringTable[1]);
  
  private ECParameterSpec params;
  
  private EllipticCurve curve;
  
  private ECPoint generator;
  
  private BigInteger order;
  
  private int cofactor;
  
  private int fieldSize;
  
  private BigInteger privateScalar;
  
  private ECPoint publicPoint;
  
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
      arrayOfString[index] = new String(arrayOfChar).intern();
    } 
    stringTable = arrayOfString;
  }
  
  public SHA1withECDSA() throws NoSuchAlgorithmException, NoSuchProviderException {}
  
  @Override
  protected Object engineGetParameter(String paramString) throws InvalidParameterException {
    throw new UnsupportedOperationException();
  }
  
  @Override
  protected void engineInitSign(PrivateKey paramPrivateKey) throws InvalidKeyException {
    if (!(paramPrivateKey instanceof ECPrivateKey))
      throw new InvalidKeyException(stringTable[5] + paramPrivateKey); 
    this.state = 1;
    ECPrivateKey eCPrivateKey = (ECPrivateKey)paramPrivateKey;
    this.privateScalar = eCPrivateKey.getS();
    this.params = eCPrivateKey.getParams();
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
  protected void engineInitVerify(PublicKey paramPublicKey) throws InvalidKeyException {
    if (!(paramPublicKey instanceof ECPublicKey))
      throw new InvalidKeyException(stringTable[3] + paramPublicKey); 
    this.state = 2;
    ECPublicKey eCPublicKey = (ECPublicKey)paramPublicKey;
    this.publicPoint = eCPublicKey.getW();
    this.params = eCPublicKey.getParams();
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
  protected void engineSetParameter(String paramString, Object paramObject) throws InvalidParameterException {
    if ("".equals(paramString)) {
      if (paramObject == null) {
        this.nonce = null;
        return;
      } 
      if (paramObject instanceof String)
        try {
          this.nonce = new BigInteger((String)paramObject);
          return;
        } catch (Exception exception) {
          throw new UnsupportedOperationException(exception);
        }  
    } 
    throw new UnsupportedOperationException();
  }
  
  @Override
  protected byte[] engineSign() throws SignatureException {
    SecureRandom secureRandom = new SecureRandom();
    return signWithRandom(secureRandom);
  }
  
  protected byte[] signWithRandom(SecureRandom paramSecureRandom) throws SignatureException {
    byte[] arrayOfByte = this.digest.digest();
    BigInteger bigInteger;
    if (this.nonce == null) {
      do {
        bigInteger = new BigInteger(this.fieldSize, paramSecureRandom);
      } while (bigInteger.compareTo(this.order) >= 0 || bigInteger.compareTo(BigInteger.ONE) <= 0);
    } else {
      bigInteger = this.nonce;
      this.nonce = null;
    } 
    ECPoint eCPoint = ECUtils.scalarMultiply(bigInteger, this.generator, this.curve);
    BigInteger bigInteger1 = eCPoint.getAffineX().mod(this.order);
    if ((arrayOfByte.length << 3) > this.fieldSize && this.fieldSize != 128 && this.fieldSize != 112) {
      int i = this.fieldSize >> 3;
      byte[] arrayOfByte1 = new byte[i];
      System.arraycopy(arrayOfByte, 0, arrayOfByte1, 0, i);
      arrayOfByte = arrayOfByte1;
    } 
    BigInteger bigInteger2 = new BigInteger(1, arrayOfByte);
    BigInteger bigInteger3 = computeInverse(bigInteger, this.order);
    BigInteger bigInteger4 = bigInteger3.multiply(bigInteger2.add(bigInteger1.multiply(this.privateScalar))).mod(this.order);
    BigInteger[] arrayOfBigInteger = new BigInteger[2];
    arrayOfBigInteger[0] = bigInteger1;
    arrayOfBigInteger[1] = bigInteger4;
    try {
      DerOutputStream derOutputStream = new DerOutputStream(100);
      derOutputStream.putInteger(arrayOfBigInteger[0]);
      derOutputStream.putInteger(arrayOfBigInteger[1]);
      return (new DerValue((byte)48, derOutputStream.toByteArray())).toByteArray();
    } catch (IOException iOException) {
      throw new SignatureException(stringTable[4]);
    } 
  }
  
  @Override
  protected void engineUpdate(byte paramByte) throws SignatureException {
    this.digest.update(paramByte);
  }
  
  @Override
  protected void engineUpdate(byte[] paramArrayOfByte, int paramInt1, int paramInt2) throws SignatureException {
    this.digest.update(paramArrayOfByte, paramInt1, paramInt2);
  }
  
  @Override
  protected boolean engineVerify(byte[] paramArrayOfByte) throws SignatureException {
    BigInteger bigInteger1, bigInteger2;
    try {
      DerInputStream derInputStream = new DerInputStream(paramArrayOfByte);
      DerValue[] arrayOfDerValue = derInputStream.getSequence(2);
      bigInteger1 = arrayOfDerValue[0].getInteger();
      bigInteger2 = arrayOfDerValue[1].getInteger();
    } catch (IOException iOException) {
      throw new SignatureException(stringTable[6] + iOException);
    } 
    if (bigInteger1.compareTo(BigInteger.ZERO) <= 0)
      return false; 
    if (bigInteger2.compareTo(BigInteger.ZERO) <= 0)
      return false; 
    if (bigInteger1.compareTo(this.order) >= 0)
      return false; 
    if (bigInteger2.compareTo(this.order) >= 0)
      return false; 
    byte[] arrayOfByte = this.digest.digest();
    BigInteger bigInteger3 = new BigInteger(1, arrayOfByte);
    if ((arrayOfByte.length << 3) > this.fieldSize && this.fieldSize != 128 && this.fieldSize != 112)
      bigInteger3 = bigInteger3.shiftRight((arrayOfByte.length << 3) - this.fieldSize);
    BigInteger bigInteger4 = bigInteger3.multiply(computeInverse(bigInteger2, this.order)).mod(this.order);
    BigInteger bigInteger5 = bigInteger1.multiply(computeInverse(bigInteger2, this.order)).mod(this.order);
    ECPoint eCPoint1 = ECUtils.scalarMultiply(bigInteger4, this.generator, this.curve);
    ECPoint eCPoint2 = ECUtils.scalarMultiply(bigInteger5, this.publicPoint, this.curve);
    ECPoint eCPoint3 = ECUtils.addPoints(eCPoint1, eCPoint2, this.curve);
    BigInteger bigInteger6 = eCPoint3.getAffineX().mod(this.order);
    return (bigInteger6.compareTo(bigInteger1) == 0);
  }
  
  // Modular inverse of the first argument by the extended Euclidean algorithm.
  private BigInteger computeInverse(BigInteger paramBigInteger1, BigInteger paramBigInteger2) {
    BigInteger bigInteger1 = paramBigInteger2, bigInteger2 = paramBigInteger1, bigInteger3 = BigInteger.ZERO, bigInteger4 = BigInteger.ONE;
    do {
      BigInteger bigInteger = bigInteger1.divide(bigInteger2);
      BigInteger bigInteger5 = bigInteger2;
      bigInteger2 = bigInteger1.subtract(bigInteger.multiply(bigInteger2));
      bigInteger1 = bigInteger5;
      BigInteger bigInteger6 = bigInteger4;
      bigInteger4 = bigInteger3.subtract(bigInteger.multiply(bigInteger4));
      bigInteger3 = bigInteger6;
    } while (bigInteger2.compareTo(BigInteger.ZERO) > 0);
    return bigInteger3.mod(paramBigInteger2);
  }
}
