/*
 * Implements a password-based cipher. Each init derives a Triple DES key and IV from the key's
 * encoded password bytes and an 8-byte salt by chained MD5 hashing, then hands them to an inner
 * DESedeCipher that does the encryption. Update, doFinal, size and IV calls pass straight to that
 * inner cipher, and wrap and unwrap go through doFinal, so an init must come first. The salt and
 * iteration count stay in fields between calls so engineGetParameters can rebuild a
 * PBEParameterSpec. Error texts, the mode, the padding and the parameters algorithm name come from
 * a table built in the static initializer.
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
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithMD5AndTripleDESCipher extends CipherSpi {
   
   /**
    * Built in the constructor; every data call is forwarded to it, and after an init it holds the
    * derived key and IV.
    */
   protected DESedeCipher cipher;
   /**
    * Used when an init gets no parameters. It keeps whatever the last PBEParameterSpec set, so a
    * later init without parameters reuses that count rather than going back to 10.
    */
   protected int iterationCount = 10;
   /**
    * Null until the first init, then replaced on every init by 8 random bytes or by the spec's
    * salt.
    */
   protected byte[] salt;
   private static final String[] decodedStrings;

   // Each string is stored XOR-encoded with a repeating five-character key.
   static {
      String[] encoded = new String[] {
         "", "", "", "", "",
         "", "", "", "", "",
         "", "", "", "", ""
      };
      String[] decoded = new String[encoded.length];
      for (int index = 0; index < encoded.length; index++) {
         char[] chars = encoded[index].toCharArray();
         for (int i = 0; i < chars.length; i++) {
            // The position modulo 5 picks the key character, so characters 0, 5 and 10 share the
            // first one; applying the same XOR again gives back the stored text.
            switch (i % 5) {
               case 0:
                  chars[i] ^= '%';
                  break;
               case 1:
                  chars[i] ^= '*';
                  break;
               case 2:
                  chars[i] ^= 'a';
                  break;
               case 3:
                  chars[i] ^= '7';
                  break;
               default:
                  chars[i] ^= 'k';
                  break;
            }
         }
         decoded[index] = new String(chars).intern();
      }
      decodedStrings = decoded;
   }

   /**
    * Throws SecurityException when the provider's class check rejects this class; otherwise fixes
    * the inner cipher's mode and padding from table entries 0 and 3.
    */
   public PBEWithMD5AndTripleDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
      boolean verified = IBMJCE.verifyClass(this.getClass());
      if (verified) {
         this.cipher = new DESedeCipher();
         this.cipher.engineSetMode(decodedStrings[0]);
         this.cipher.engineSetPadding(decodedStrings[3]);
      } else {
         throw new SecurityException(decodedStrings[9]);
      }
   }

   /**
    * Accepts only null or the mode the constructor gave the inner cipher; nothing is changed
    * either way.
    */
   protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
      if (mode != null && !mode.equalsIgnoreCase(decodedStrings[0])) {
         throw new NoSuchAlgorithmException(decodedStrings[1] + mode);
      }
   }

   /**
    * Same rule as the mode: the padding must be null or match entry 3, which the inner cipher
    * already uses.
    */
   protected void engineSetPadding(String padding) throws NoSuchPaddingException {
      if (padding != null && !padding.equalsIgnoreCase(decodedStrings[3])) {
         throw new NoSuchPaddingException(decodedStrings[2] + padding);
      }
   }

   protected int engineGetBlockSize() {
      return this.cipher.engineGetBlockSize();
   }

   protected int engineGetOutputSize(int inputLen) {
      return this.cipher.engineGetOutputSize(inputLen);
   }

   protected byte[] engineGetIV() {
      return this.cipher.engineGetIV();
   }

   /**
    * Returns null until an init has set the salt; otherwise rebuilds parameters from the current
    * salt and count, turning provider lookup or init failures into RuntimeException.
    */
   protected AlgorithmParameters engineGetParameters() {
      if (this.salt == null) {
         return null;
      } else {
         PBEParameterSpec spec = new PBEParameterSpec(this.salt, this.iterationCount);
         AlgorithmParameters params = null;

         try {
            params = AlgorithmParameters.getInstance(decodedStrings[5], decodedStrings[6]);
         } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(decodedStrings[4]);
         } catch (NoSuchProviderException e) {
            throw new RuntimeException(decodedStrings[4]);
         }

         try {
            params.init(spec);
            return params;
         } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(decodedStrings[7]);
         }
      }
   }

   /**
    * Decrypt and unwrap are refused here because, with no parameters, the salt would be random and
    * could not match the one used to encrypt. The checked parameter exception from the delegated
    * call is rethrown unchecked.
    */
   protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
      if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
         throw new InvalidKeyException(decodedStrings[13]);
      }

      try {
         this.engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
      } catch (InvalidAlgorithmParameterException e) {
         throw new RuntimeException(e.getMessage());
      }
   }

   protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      // Decrypt or unwrap without parameters is rejected before the key is examined.
      if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && params == null) {
         throw new InvalidAlgorithmParameterException(decodedStrings[13]);
      } else if (key == null || !key.getAlgorithm().toUpperCase().startsWith(decodedStrings[5])) {
         throw new InvalidKeyException(decodedStrings[12]);
      } else {
         byte[] password = key.getEncoded();
         if (params == null) {
            // Encryption with no parameters gets a fresh 8-byte salt from the given random source;
            // the iteration count field is left unchanged.
            this.salt = new byte[8];
            random.nextBytes(this.salt);
         } else {
            if (!(params instanceof PBEParameterSpec)) {
               throw new InvalidAlgorithmParameterException(decodedStrings[14]);
            }

            this.salt = ((PBEParameterSpec)params).getSalt();
            // Only 8-byte salts are allowed, since derivation splits the salt into two 4-byte
            // halves.
            if (this.salt.length != 8) {
               throw new InvalidAlgorithmParameterException(decodedStrings[11]);
            }

            this.iterationCount = ((PBEParameterSpec)params).getIterationCount();
         }

         MD5 md5 = new MD5();
         DESedeKey desKey = null;
         IvParameterSpec ivSpec = null;
         byte[] keyBytes = null;
         int i = 0;

         // Stops at the first index where the halves differ, so i reaches 4 only when bytes 0-3
         // equal bytes 4-7.
         for(i = 0; i < 4 && this.salt[i] == this.salt[i + 4]; ++i) {
            ;
         }

         // If both salt halves are equal, the first half is reordered (writes to index 2, kept for compatibility).
         int j;
         if (i == 4) {
            for(j = 0; j < 2; ++j) {
               byte swap = this.salt[j];
               this.salt[j] = this.salt[3 - j];
               this.salt[2] = swap;
            }
         }

         // Each salt half is hashed with the password; the first digest and half of the second form the key, the rest the IV.
         for(i = 0; i < 2; ++i) {
            // Each round starts from a 4-byte half. With an iteration count of 0 or less the loop
            // below never runs, and the half itself is used as the digest.
            byte[] digest = new byte[this.salt.length / 2];
            System.arraycopy(this.salt, i * (this.salt.length / 2), digest, 0, digest.length);

            // Each iteration hashes the previous digest followed by the password, so the count
            // sets how many times the digest is chained.
            for(j = 0; j < this.iterationCount; ++j) {
               md5.engineUpdate(digest, 0, digest.length);
               md5.engineUpdate(password, 0, password.length);
               digest = md5.engineDigest();
            }

            // With a 16-byte digest, the first round fills key bytes 0-15. The second round adds
            // its first 8 bytes at 16-23 and leaves its last 8 bytes as the IV, so the 24-byte
            // array is exactly full.
            if (i == 0) {
               keyBytes = new byte[24];
               System.arraycopy(digest, 0, keyBytes, 0, digest.length);
            } else {
               System.arraycopy(digest, 0, keyBytes, digest.length, digest.length / 2);
               ivSpec = new IvParameterSpec(digest, digest.length / 2, digest.length / 2);
            }
         }

         // The password array taken from the key is zeroed once both digests are done.
         Arrays.fill(password, (byte)0);
         desKey = new DESedeKey(keyBytes);
         this.cipher.engineInit(opmode, desKey, ivSpec, random);
      }
   }

   /**
    * Null parameters stay null, so a decrypt with no parameters fails in the delegated init.
    * Parameters that cannot yield a PBEParameterSpec raise InvalidAlgorithmParameterException.
    */
   protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      PBEParameterSpec spec = null;
      if (params != null) {
         try {
            spec = params.getParameterSpec(PBEParameterSpec.class);
         } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException(decodedStrings[10]);
         }
      }

      this.engineInit(opmode, key, (AlgorithmParameterSpec)spec, random);
   }

   protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
      return this.cipher.engineUpdate(input, inputOffset, inputLen);
   }

   protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
      return this.cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
   }

   protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
      return this.cipher.engineDoFinal(input, inputOffset, inputLen);
   }

   protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
      return this.cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
   }

   /**
    * Reports 168 bits for any key, the strength of three 56-bit DES keys.
    */
   protected int engineGetKeySize(Key key) throws InvalidKeyException {
      return 168;
   }

   /**
    * Wraps by encrypting the key's encoded bytes with doFinal, so an init must come first; a key
    * with no encoding is rejected.
    */
   protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
      byte[] wrapped = null;

      try {
         byte[] encoded = key.getEncoded();
         if (encoded == null || encoded.length == 0) {
            throw new InvalidKeyException(decodedStrings[8]);
         }

         wrapped = this.engineDoFinal(encoded, 0, encoded.length);
      } catch (BadPaddingException e) {
         ;
      }

      return wrapped;
   }

   /**
    * Decrypts with doFinal and maps padding or block-size failures to InvalidKeyException. Types
    * 1, 2 and 3 match Cipher.PUBLIC_KEY, PRIVATE_KEY and SECRET_KEY, and any other type returns
    * null.
    */
   protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
      Key result = null;
      byte[] encoded = null;

      try {
         encoded = this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
      } catch (BadPaddingException e) {
         throw new InvalidKeyException();
      } catch (IllegalBlockSizeException e) {
         throw new InvalidKeyException();
      }

      if (wrappedKeyType == 1) {
         result = ConstructKeys.generatePublicKey(encoded, wrappedKeyAlgorithm);
      } else if (wrappedKeyType == 2) {
         result = ConstructKeys.generatePrivateKey(encoded, wrappedKeyAlgorithm);
      } else if (wrappedKeyType == 3) {
         result = ConstructKeys.generateSecretKey(encoded, wrappedKeyAlgorithm);
      }

      return result;
   }
}
