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
  protected MessageDigest digest;
  
  private static final int STATE_UNSET = 0;
  
  private static final int STATE_SIGN = 1;
  
  private static final int STATE_VERIFY = 2;
  
  private static final String[] stateNames;
  
  private int state = 0;
  
  private BigInteger publicKeyY;
  
  private BigInteger privateKeyX;
  
  private BigInteger modulusP;
  
  private BigInteger subgroupOrderQ;
  
  private BigInteger generatorG;
  
  private int qByteLength;
  
  private DSAParams params;
  
  private static final String[] stringTable;
  
  // Decodes the message table, the digest algorithm name and the state names.
  static  {
    String[] arrayOfString = new String[11];
    for (int index = 0; index < arrayOfString.length; index++)
      arrayOfString[index] = decryptString(stringToChars(""));
    stringTable = arrayOfString;
    algorithmName = decryptString(stringToChars(""));
    String[] arrayOfNames = new String[3];
    for (int index = 0; index < arrayOfNames.length; index++)
      arrayOfNames[index] = decryptString(stringToChars(""));
    stateNames = arrayOfNames;
  }
  
  protected static String algorithmName;
  
  public SHA1withDSA() throws NoSuchAlgorithmException, NoSuchProviderException {
    this.digest = MessageDigest.getInstance(algorithmName, stringTable[2]);
  }
  
  protected SHA1withDSA(String paramString) throws NoSuchAlgorithmException, NoSuchProviderException {
    this.digest = MessageDigest.getInstance(paramString, stringTable[2]);
  }
  
  @Override
  protected Object engineGetParameter(String paramString) throws InvalidParameterException {
    throw new UnsupportedOperationException();
  }
  
  @Override
  protected void engineInitSign(PrivateKey paramPrivateKey) throws InvalidKeyException {
    if (!(paramPrivateKey instanceof DSAPrivateKey))
      throw new InvalidKeyException(stringTable[1] + paramPrivateKey); 
    this.state = 1;
    DSAPrivateKey dSAPrivateKey = (DSAPrivateKey)paramPrivateKey;
    this.privateKeyX = dSAPrivateKey.getX();
    this.params = dSAPrivateKey.getParams();
    if (this.params == null)
      throw new InvalidKeyException(stringTable[0]); 
    this.modulusP = this.params.getP();
    this.subgroupOrderQ = this.params.getQ();
    this.generatorG = this.params.getG();
    this.qByteLength = (new Double(Math.ceil((this.subgroupOrderQ.bitLength() / 8.0F)))).intValue();
    this.digest.reset();
  }
  
  @Override
  protected void engineInitVerify(PublicKey paramPublicKey) throws InvalidKeyException {
    if (!(paramPublicKey instanceof DSAPublicKey))
      throw new InvalidKeyException(stringTable[8] + paramPublicKey); 
    this.state = 2;
    DSAPublicKey dSAPublicKey = (DSAPublicKey)paramPublicKey;
    this.publicKeyY = dSAPublicKey.getY();
    this.params = dSAPublicKey.getParams();
    if (this.params == null)
      throw new InvalidKeyException(stringTable[0]); 
    this.modulusP = this.params.getP();
    this.subgroupOrderQ = this.params.getQ();
    this.generatorG = this.params.getG();
    this.qByteLength = (new Double(Math.ceil((this.subgroupOrderQ.bitLength() / 8.0F)))).intValue();
    this.digest.reset();
  }
  
  @Override
  protected void engineSetParameter(String paramString, Object paramObject) throws InvalidParameterException {
    throw new UnsupportedOperationException();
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
  
  @Override
  protected byte[] engineSign() throws SignatureException {
    SecureRandom secureRandom = new SecureRandom();
    return signWithRandom(secureRandom);
  }
  
  protected byte[] signWithRandom(SecureRandom paramSecureRandom) throws SignatureException {
    byte[] arrayOfByte = this.digest.digest();
    if (this.qByteLength < arrayOfByte.length) {
      byte[] arrayOfByte1 = new byte[this.qByteLength];
      System.arraycopy(arrayOfByte, 0, arrayOfByte1, 0, arrayOfByte1.length);
      arrayOfByte = arrayOfByte1;
    } 
    while (true) {
      int i;
      BigInteger bigInteger;
      for (i = this.subgroupOrderQ.bitLength(), bigInteger = new BigInteger(i, paramSecureRandom); bigInteger.compareTo(this.subgroupOrderQ) >= 0 || bigInteger.compareTo(BigInteger.ONE) <= 0;) {
        i = this.subgroupOrderQ.bitLength();
        bigInteger = new BigInteger(i, paramSecureRandom);
      } 
      BigInteger bigInteger1 = computeInverse(bigInteger, this.subgroupOrderQ);
      BigInteger bigInteger2 = this.generatorG.modPow(bigInteger, this.modulusP).mod(this.subgroupOrderQ);
      BigInteger bigInteger3 = (new BigInteger(1, arrayOfByte)).add(this.privateKeyX.multiply(bigInteger2));
      bigInteger3 = bigInteger3.multiply(bigInteger1).mod(this.subgroupOrderQ);
      BigInteger[] arrayOfBigInteger = new BigInteger[2];
      arrayOfBigInteger[0] = bigInteger2;
      arrayOfBigInteger[1] = bigInteger3;
      try {
        DerOutputStream derOutputStream = new DerOutputStream(100);
        derOutputStream.putInteger(arrayOfBigInteger[0]);
        derOutputStream.putInteger(arrayOfBigInteger[1]);
        return (new DerValue((byte)48, derOutputStream.toByteArray())).toByteArray();
      } catch (IOException iOException) {
        throw new SignatureException(stringTable[10]);
      } 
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
      throw new SignatureException(stringTable[9] + iOException);
    } 
    if (bigInteger1.compareTo(BigInteger.ZERO) <= 0)
      return false; 
    if (bigInteger2.compareTo(BigInteger.ZERO) <= 0)
      return false; 
    if (bigInteger1.compareTo(this.subgroupOrderQ) >= 0)
      return false; 
    if (bigInteger2.compareTo(this.subgroupOrderQ) >= 0)
      return false; 
    byte[] arrayOfByte = this.digest.digest();
    if (this.qByteLength < arrayOfByte.length) {
      byte[] arrayOfByte1 = new byte[this.qByteLength];
      System.arraycopy(arrayOfByte, 0, arrayOfByte1, 0, arrayOfByte1.length);
      arrayOfByte = arrayOfByte1;
    } 
    BigInteger bigInteger3 = new BigInteger(1, arrayOfByte);
    BigInteger bigInteger4 = bigInteger2.modInverse(this.subgroupOrderQ);
    BigInteger bigInteger5 = bigInteger3.multiply(bigInteger4).mod(this.subgroupOrderQ);
    BigInteger bigInteger6 = bigInteger1.multiply(bigInteger4).mod(this.subgroupOrderQ);
    BigInteger bigInteger7 = this.generatorG.modPow(bigInteger5, this.modulusP).multiply(this.publicKeyY.modPow(bigInteger6, this.modulusP)).mod(this.modulusP).mod(this.subgroupOrderQ);
    return (bigInteger7.compareTo(bigInteger1) == 0);
  }
  
  @Override
  public String toString() {
    StringBuffer stringBuffer = new StringBuffer(128);
    stringBuffer.append(stringTable[7]);
    stringBuffer.append(stateNames[this.state]);
    stringBuffer.append(')');
    if (this.state == 0)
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
    char[] arrayOfChar = paramString.toCharArray();
    if (arrayOfChar.length == 1)
      arrayOfChar[0] = (char)(arrayOfChar[0] ^ 0x40); 
    return arrayOfChar;
  }
  
  // XORs each character with a repeating five-value key.
  private static String decryptString(char[] paramArrayOfchar) {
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
