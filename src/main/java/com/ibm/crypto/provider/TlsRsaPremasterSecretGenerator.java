/*
 * Generates a TLS RSA premaster secret as a JCE key generator: the only accepted initialization is
 * a TlsRsaPremasterSecretParameterSpec, which supplies the protocol version, plus an optional
 * random source. Generating a key needs that initialization first, fills 48 bytes from the random
 * source, then overwrites the first two bytes with the version numbers.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class TlsRsaPremasterSecretGenerator extends KeyGeneratorSpi
{
   /**
    * Shared message for all three rejecting engineInit paths.
    */
   private static final String errorMessage = strings("");
   private static final String[] strings = { strings(""), strings(""), strings(""), strings("") };
   /**
    * May stay null after initialization, and is then filled in lazily and kept by
    * engineGenerateKey.
    */
   private java.security.SecureRandom secureRandom;
   /**
    * Null until the parameter-spec initialization succeeds, which engineGenerateKey checks first.
    */
   private TlsRsaPremasterSecretParameterSpec premasterParameters;
   
   // Decodes a stored string by XOR-ing each character with a repeating five-value key.
   private static String strings(String encoded) {
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0:
               key = 102;
               break;
            case 1:
               key = 92;
               break;
            case 2:
               key = 87;
               break;
            case 3:
               key = 112;
               break;
            default:
               key = 12;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      // Interning makes equal decoded results share one String instance.
      return new String(chars).intern();
   }
   
   public TlsRsaPremasterSecretGenerator() {
      // Construction fails outright when the class check returns false, so no instance exists to
      // initialize.
      if (!IBMJCE.verifyClass(getClass())) {
         throw new SecurityException(strings[3]);
      }
   }
   
   @Override
   protected void engineInit(java.security.SecureRandom random) {
      // Rejected because the version bytes can only come from the parameter spec.
      throw new InvalidParameterException(errorMessage);
   }
   
   @Override
   protected void engineInit(AlgorithmParameterSpec params, java.security.SecureRandom random)
      throws
         InvalidAlgorithmParameterException {
      if (params instanceof TlsRsaPremasterSecretParameterSpec) {
         this.premasterParameters = (TlsRsaPremasterSecretParameterSpec)params;
         // A null random is stored as is and replaced at generation time.
         this.secureRandom = random;
         return;
      } 
      throw new InvalidAlgorithmParameterException(errorMessage);
   }
   
   @Override
   protected void engineInit(int keysize, java.security.SecureRandom random) {
      throw new InvalidParameterException(errorMessage);
   }
   
   @Override
   protected SecretKey engineGenerateKey() {
      byte[] secretKeyBytes;
      if (this.premasterParameters == null)
         throw new IllegalStateException(strings[0]); 
      if (this.secureRandom == null)
         try {
            this.secureRandom = java.security.SecureRandom.getInstance(strings[2]);
         }
         catch (NoSuchAlgorithmException nsae) {
            // Falls back to the platform default source if the named one is unavailable.
            this.secureRandom = new java.security.SecureRandom();
         }  
      secretKeyBytes = new byte[48];
      this.secureRandom.nextBytes(secretKeyBytes);
      // Casts keep only the low 8 bits, so major 3 and minor 1 give bytes 0x03, 0x01, followed by
      // 46 random bytes.
      secretKeyBytes[0] = (byte)this.premasterParameters.getMajorVersion();
      secretKeyBytes[1] = (byte)this.premasterParameters.getMinorVersion();
      return new SecretKeySpec(secretKeyBytes, strings[1]);
   }
}
