/*
 * Certificate exception that records why chain validation failed and which certificate caused it.
 * The reasons are shared constants set up in the static block. Constructors taking only a reason
 * cast it to String and use it as the message, while the message-only constructors leave the
 * reason and certificate null.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Thrown when a certificate chain cannot be validated.
 */
public
class ChainValidationException extends CertificateException {
    
    private static final long serialVersionUID = -2752173582448460967L;

    public static final Object reasonUnknown;

    public static final Object reasonInvalidPath;

    public static final Object reasonNotCa;

    public static final Object reasonExpired;

  public static final Object reasonNotYetValid;

  public static final Object reasonBadSignature;

  public static final Object reasonIssuerMismatch;
  
  public static final Object reasonPathCheckFailed;

  private Object type;
  private X509Certificate cert;

  static {
      reasonUnknown = decode("");
      reasonInvalidPath = decode("");
      reasonNotCa = decode("");
      reasonExpired = decode("");
      reasonNotYetValid = decode("");
      reasonBadSignature = decode("");
      reasonIssuerMismatch = decode("");
      reasonPathCheckFailed = decode("");
  }

  public ChainValidationException(String msg) {
      super(msg);
  }

  /**
   * CertificateException(String) sets no cause, so the cause is attached afterwards with
   * initCause, which may be called only once.
   */
  public ChainValidationException(String msg, Throwable cause) {
      super(msg);
      initCause(cause);
  }

  public ChainValidationException(Object type) {
      this(type, null);
  }

  /**
   * The reason doubles as the message, so it must be a String or the cast fails.
   */
  public ChainValidationException(Object type, X509Certificate cert) {
      super((String)type);
      this.type = type;
      this.cert = cert;
  }
  
  public ChainValidationException(Object type, X509Certificate cert, Throwable cause) {
      this(type, cert);
      initCause(cause);
  }

  /**
   * Keeps a message separate from the reason, as CertChainValidator does when it names the rule
   * that failed.
   */
  public ChainValidationException(String msg, Object type, X509Certificate cert) {
      super(msg);
      this.type = type;
      this.cert = cert;
  }
  
  public ChainValidationException(String msg, Object type, X509Certificate cert, Throwable cause) {
      this(msg, type, cert);
      initCause(cause);
  }

  public Object getReason() {
      return type;
  }

  public X509Certificate getCertificate() {
      return cert;
  }

  // Decodes an obfuscated string constant.
  private static String decode(String s) {
      // Each character is XORed with one of five fixed keys chosen by its index modulo 5, and the
      // result is interned.
      char[] chars = s.toCharArray();
      for (int i = 0; i < chars.length; i++) {
          int key;
          switch (i % 5) {
              case 0:
                  key = 99;
                  break;
              case 1:
                  key = 65;
                  break;
              case 2:
                  key = 87;
                  break;
              case 3:
                  key = 90;
                  break;
              default:
                  key = 118;
                  break;
          }
          chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
  }
}
