/*
 * Implements the AES block cipher as a JCE provider engine by sending Cipher calls to a per-mode
 * CipherMode engine that shares one CipherState. A constructor, or engineSetMode and
 * engineSetPadding, picks the mode engine and a Padding. An engineInit overload then keys the
 * engine (with an IV in every non-ECB mode) and resets the shared state. engineUpdate passes whole
 * blocks to the engine and keeps the remainder in a 32-byte buffer; engineDoFinal joins that
 * remainder with the last input, pads or unpads it, runs the engine's final step and resets for
 * the next message. Wrap and unwrap are each one doFinal call around a key encoding.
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
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Error texts, mode names and padding names come from the strings table by index, so every
 * comparison and message below depends on which index it uses.
 */
public final class AESCipher extends CipherSpi implements AesKeySizes {
   /**
    * Holds input bytes that update has not yet processed; its 32 bytes allow two full blocks to be
    * held back.
    */
   private byte[] buffer = null;
   /**
    * The unit that update consumes: 16, or in CFB and OFB the feedback size in bytes parsed from
    * the mode name.
    */
   private int blockSize = 0;
   /**
    * Number of valid bytes at the front of buffer; reset to 0 by every init and after every final.
    */
   private int bufferedLength = 0;
   // bytes held back in update() so that final() still has them
   private int lookAhead = 0;
   /**
    * Used only when blockSize is not 16: the count of bytes still needed to reach the next 16-byte
    * boundary. With blockSize 8, an 8-byte update takes it from 16 to 8, and a second 8-byte
    * update takes it back to 16.
    */
   private int padRemainder = 16;
   /**
    * Null means no padding. It defaults to PKCS5 and is cleared for the no-padding name and for
    * CTS.
    */
   private Padding padding = null;
   /**
    * The active mode implementation; in every mode except ECB it is also cast to FeedbackCipher
    * for the IV and for reset.
    */
   private CipherMode engine = null;
   /**
    * One of the MODE_ constants below; it selects the branches in init, final and cryptBlocks.
    */
   private int mode;
   /**
    * True only after init for decrypt or unwrap, and CTR forces it back to false.
    */
   private boolean decrypting = false;
   private static final int MODE_ECB = 0;
   private static final int MODE_CBC = 1;
   private static final int MODE_CFB = 2;
   private static final int MODE_OFB = 3;
   private static final int MODE_PCBC = 4;
   private static final int MODE_CTR = 5;
   private static final int MODE_CTS = 6;
   /**
    * Created once per instance and handed to each engine that is built; every init resets it after
    * keying.
    */
   private CipherState cipherState;
   /**
    * Filled by the static initializer; read only through fixed indexes.
    */
   private static final String[] strings;

   /**
    * Defaults to ECB with PKCS5 padding. The catch discards the checked exception, so this
    * constructor declares none.
    */
   public AESCipher() {
      // The provider's class check runs before any state is built; if it fails, only a
      // SecurityException comes out.
      if (!IBMJCE.verifyClass(this.getClass())) {
         throw new SecurityException(strings[0]);
      } else {
         try {
            this.createCipherState();
            this.blockSize = 16;
            this.buffer = new byte[32];
            this.mode = MODE_ECB;
            ECBMode impl = new ECBMode();
            impl.init(this.cipherState);
            this.engine = impl;
            this.padding = new Pkcs5Padding(16);
         } catch (NoSuchAlgorithmException ignored) {
         }

      }
   }

   /**
    * The mode is set before the padding so that engineSetPadding can see a CTR or CTS engine and
    * refuse PKCS5 padding for it.
    */
   public AESCipher(String modeStr, String paddingStr) throws NoSuchAlgorithmException, NoSuchPaddingException {
      if (!IBMJCE.verifyClass(this.getClass())) {
         throw new SecurityException(strings[0]);
      } else {
         this.createCipherState();
         this.blockSize = 16;
         this.buffer = new byte[32];
         // The ECB name is handled here directly, because engineSetMode returns on that name
         // without building an engine.
         if (modeStr.equalsIgnoreCase(strings[5])) {
            this.mode = MODE_ECB;
            ECBMode impl = new ECBMode();
            impl.init(this.cipherState);
            this.engine = impl;
         } else {
            this.engineSetMode(modeStr);
         }

         // The PKCS5 name is handled here directly; every other padding name goes through
         // engineSetPadding's checks.
         if (paddingStr.equalsIgnoreCase(strings[15])) {
            this.padding = new Pkcs5Padding(16);
         } else {
            this.engineSetPadding(paddingStr);
         }

      }
   }

   private void createCipherState() {
      this.cipherState = new CipherState();
   }

   /**
    * Switches the engine for a mode name, matched case-insensitively.
    */
   protected void engineSetMode(String modeStr) throws NoSuchAlgorithmException {
      if (modeStr == null) {
         throw new NoSuchAlgorithmException(strings[13]);
      } else {
         // Locale.ENGLISH keeps the uppercasing independent of the default locale, so the name
         // comparisons work the same everywhere.
         String upperMode = modeStr.toUpperCase(Locale.ENGLISH);
         if (upperMode.equals(strings[5])) {
            // The ECB name changes nothing and keeps whatever engine and mode are already set.
            return;
         }

         if (upperMode.equals(strings[7])) {
            this.mode = MODE_CBC;
            CBCMode impl = new CBCMode();
            impl.init(this.cipherState);
            this.engine = impl;
         } else if (upperMode.equals(strings[6])) {
            this.mode = MODE_CTS;
            this.engine = new CtsMode(this.cipherState);
            // CTS drops padding and holds back more than one block in update, so the last full
            // block and any partial tail still reach encryptFinal or decryptFinal together.
            this.lookAhead = 17;
            this.padding = null;
         } else if (upperMode.startsWith(strings[8])) {
            this.mode = MODE_CFB;
            this.blockSize = parseFeedbackBytes(modeStr, strings[8].length(), 16);
            CFBMode impl = new CFBMode(this.blockSize);
            impl.init(this.cipherState);
            this.engine = impl;
         } else if (upperMode.startsWith(strings[9])) {
            this.mode = MODE_OFB;
            this.blockSize = parseFeedbackBytes(modeStr, strings[9].length(), 16);
            OFBMode impl = new OFBMode(this.blockSize);
            impl.init(this.cipherState);
            this.engine = impl;
         } else if (upperMode.equals(strings[11])) {
            this.mode = MODE_PCBC;
            PCBCMode impl = new PCBCMode();
            impl.init(this.cipherState);
            this.engine = impl;
         } else {
            // Any name not matched above must equal strings[4] for CTR; otherwise a
            // NoSuchAlgorithmException names the rejected mode.
            if (!upperMode.equals(strings[4])) {
               throw new NoSuchAlgorithmException(strings[12] + modeStr + strings[10]);
            }

            this.mode = MODE_CTR;
            CtrMode impl = new CtrMode();
            impl.init(this.cipherState);
            this.engine = impl;
         }

      }
   }

   /**
    * Turns the digits after the mode prefix into a size in bytes. With no digits the result is
    * sizeInBytes (16). A suffix of 64 gives 64 >> 3 = 8. A suffix of 12 fails the multiple-of-8
    * test, and 256 gives 32, which exceeds 16; both throw.
    */
   private static int parseFeedbackBytes(String fb, int offset, int sizeInBytes) throws NoSuchAlgorithmException {
      int numBytes = sizeInBytes;
      if (fb.length() > offset) {
         int numBits;
         try {
            // A non-numeric suffix raises NumberFormatException, which is rethrown as
            // NoSuchAlgorithmException.
            numBits = Integer.valueOf(fb.substring(offset));
            numBytes = numBits >> 3;
         } catch (NumberFormatException e) {
            throw new NoSuchAlgorithmException(strings[35] + fb + strings[16]);
         }

         if (numBits % 8 != 0 || numBytes > sizeInBytes) {
            throw new NoSuchAlgorithmException(strings[36] + fb);
         }
      }

      return numBytes;
   }

   /**
    * Maps a padding name to a Padding object or to null. The PKCS5 name makes no assignment, so it
    * keeps the current padding, except for CTR or CTS engines, where padding is cleared and the
    * call throws.
    */
   protected void engineSetPadding(String paddingStr) throws NoSuchPaddingException {
      if (paddingStr == null) {
         throw new NoSuchPaddingException(strings[19]);
      } else if (paddingStr.equalsIgnoreCase(strings[21])) {
         this.padding = null;
      } else if (paddingStr.equalsIgnoreCase(strings[17])) {
         this.padding = new AnsiX923Padding(16);
      } else if (paddingStr.equalsIgnoreCase(strings[15])) {
         if (this.engine != null && (this.mode == MODE_CTR || this.mode == MODE_CTS)) {
            this.padding = null;
            throw new NoSuchPaddingException((this.mode == MODE_CTR ? strings[4] : strings[6]) + strings[20]);
         }
      } else {
         throw new NoSuchPaddingException(strings[18] + paddingStr + strings[16]);
      }
   }

   /**
    * Returns 16 even in CFB or OFB with a smaller feedback size, because the AES block itself is
    * always 16 bytes.
    */
   protected int engineGetBlockSize() {
      return 16;
   }

   /**
    * Gives the bytes the next call could produce from buffered plus new input. Without padding, or
    * when decrypting, that is just the sum. Full-block encryption adds the padding's padLength. In
    * feedback modes it rounds up past padRemainder: with padRemainder 16, a sum of 10 gives 16,
    * and a sum of 20 gives a remainder of 4, so 12 is added for 32.
    */
   protected int engineGetOutputSize(int inputLength) {
      int leftoverSize = this.bufferedLength + inputLength;
      if (this.padding == null) {
         return leftoverSize;
      } else if (this.decrypting) {
         return leftoverSize;
      } else if (this.blockSize == 16) {
         return leftoverSize + this.padding.padLength(leftoverSize);
      } else if (leftoverSize < this.padRemainder) {
         return this.padRemainder;
      } else {
         int remainder = leftoverSize - this.padRemainder;
         int extraPad = remainder % 16;
         extraPad = 16 - extraPad;
         return leftoverSize + extraPad;
      }
   }

   /**
    * ECB has no IV, so it returns null; every other mode asks the FeedbackCipher engine.
    */
   protected byte[] engineGetIV() {
      if (this.mode == MODE_ECB) {
         return null;
      } else {
         return ((FeedbackCipher)this.engine).getIV();
      }
   }

   /**
    * Wraps the engine's IV in an AlgorithmParameters object named by strings[26] from provider
    * strings[28]. A lookup or init failure becomes an unchecked RuntimeException, since this
    * method cannot throw checked exceptions.
    */
   protected AlgorithmParameters engineGetParameters() {
      if (this.mode == MODE_ECB) {
         return null;
      } else {
         byte[] iv = this.engineGetIV();
         if (iv == null) {
            return null;
         } else {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            AlgorithmParameters ap;
            try {
               ap = AlgorithmParameters.getInstance(strings[26], strings[28]);
            } catch (NoSuchAlgorithmException e) {
               throw new RuntimeException(strings[27]);
            } catch (NoSuchProviderException e) {
               throw new RuntimeException(strings[27]);
            }

            try {
               ap.init(ivSpec);
               return ap;
            } catch (InvalidParameterSpecException e) {
               throw new RuntimeException(strings[25]);
            }
         }
      }
   }

   /**
    * Init without parameters. A random IV cannot match an earlier ciphertext, so decrypt and
    * unwrap are refused here in every mode except ECB. Any other opmode counts as encryption.
    */
   protected void engineInit(int opmode, Key src, SecureRandom sr) throws InvalidKeyException {
      if (opmode != Cipher.DECRYPT_MODE && opmode != Cipher.UNWRAP_MODE) {
         this.decrypting = false;
      } else if (this.mode != MODE_ECB) {
         throw new InvalidKeyException(strings[2]);
      } else {
         this.decrypting = true;
      }

      if (src == null) {
         throw new InvalidKeyException(strings[1]);
      } else {
         // Clearing the buffer count and padRemainder drops any partial message left from before.
         this.bufferedLength = 0;
         this.padRemainder = 16;
         if (this.mode == MODE_ECB) {
            this.engine.init(src);
            this.cipherState.reset();
         } else {
            // CTR always runs in the encrypt direction, because its keystream XOR is the same both
            // ways.
            if (this.mode == MODE_CTR) {
               this.decrypting = false;
            }

            byte[] ivBytes = new byte[16];
            if (sr == null) {
               // A null SecureRandom is replaced so that a fresh random 16-byte IV is always
               // drawn.
               sr = new SecureRandom();
            }

            sr.nextBytes(ivBytes);
            IvParameterSpec iv = new IvParameterSpec(ivBytes);

            try {
               this.engine.init(src, iv);
               this.cipherState.reset();
            } catch (InvalidAlgorithmParameterException ignored) {
            }
         }
      }
   }

   /**
    * Init with an AlgorithmParameterSpec. Decrypt and unwrap need a spec in every mode except ECB;
    * when a spec is given, it must be an IvParameterSpec.
    */
   protected void engineInit(int opmode, Key src, AlgorithmParameterSpec params, SecureRandom sr) throws InvalidKeyException, InvalidAlgorithmParameterException {
      if (opmode != Cipher.DECRYPT_MODE && opmode != Cipher.UNWRAP_MODE) {
         this.decrypting = false;
      } else if (this.mode != MODE_ECB && params == null) {
         throw new InvalidAlgorithmParameterException(strings[2]);
      } else {
         this.decrypting = true;
      }

      if (src == null) {
         throw new InvalidKeyException(strings[1]);
      } else {
         this.bufferedLength = 0;
         this.padRemainder = 16;
         if (this.mode == MODE_ECB) {
            this.engine.init(src);
            this.cipherState.reset();
         } else {
            if (this.mode == MODE_CTR) {
               this.decrypting = false;
            }

            if (params != null) {
               if (params instanceof IvParameterSpec) {
                  this.engine.init(src, (IvParameterSpec)params);
                  this.cipherState.reset();
               } else {
                  throw new InvalidAlgorithmParameterException(strings[3]);
               }
            } else if (sr == null) {
               this.engine.init(src);
               this.cipherState.reset();
            } else {
               byte[] ivBytes = new byte[16];
               sr.nextBytes(ivBytes);
               IvParameterSpec iv = new IvParameterSpec(ivBytes);
               this.engine.init(src, iv);
               this.cipherState.reset();
            }

         }
      }
   }

   /**
    * Pulls an IvParameterSpec out of AlgorithmParameters and delegates to the spec overload. Null
    * params become a null spec, which gets that overload's null-spec rules.
    */
   protected void engineInit(int opmode, Key src, AlgorithmParameters params, SecureRandom sr) throws InvalidKeyException, InvalidAlgorithmParameterException {
      IvParameterSpec iv = null;
      if (params != null) {
         try {
            iv = params.getParameterSpec(IvParameterSpec.class);
         } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException(strings[3]);
         }
      }

      this.engineInit(opmode, src, iv, sr);
   }

   /**
    * Allocates by engineGetOutputSize, which can overcount because it includes padding and
    * held-back bytes, then trims to the count actually written. If the inner call throws
    * ShortBufferException, null is returned.
    */
   protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
      byte[] newOutput = null;
      int outputLen = this.engineGetOutputSize(inputLen);
      byte[] output = new byte[outputLen];

      try {
         int len = this.engineUpdate(input, inputOffset, inputLen, output, 0);
         if (len == outputLen) {
            newOutput = output;
         } else {
            newOutput = new byte[len];
            System.arraycopy(output, 0, newOutput, 0, len);
         }
      } catch (ShortBufferException ignored) {
      }

      return newOutput;
   }

   /**
    * Processes as many whole units of blockSize as it can while keeping the bytes final needs.
    * Encrypting 40 new bytes with nothing buffered processes 32 and buffers 8. PKCS5 decryption
    * also holds back 16 bytes: 40 - 16 = 24 rounds to 16 processed and 24 buffered. CTS holds back
    * 17: 23 rounds to 16 processed.
    */
   protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
      int numBytes = this.bufferedLength + inputLen - this.lookAhead;
      if (this.padding != null && this.decrypting) {
         numBytes -= 16;
      }

      // A zero or negative count means nothing is processed, and all input is buffered.
      numBytes = numBytes > 0 ? numBytes - numBytes % this.blockSize : 0;
      // The size check comes before any state change, so a caller can retry with a larger output
      // after the exception.
      if (output != null && output.length - outputOffset >= numBytes) {
         if (numBytes != 0) {
            byte[] cipherInput = new byte[numBytes];
            // Buffered bytes come first. If numBytes is smaller than bufferedLength, only numBytes
            // come from the buffer, and none come from the new input.
            int fromInput = numBytes - this.bufferedLength;
            int fromBuffer = this.bufferedLength;
            if (fromInput < 0) {
               fromInput = 0;
               fromBuffer = numBytes;
            }

            if (this.bufferedLength != 0) {
               System.arraycopy(this.buffer, 0, cipherInput, 0, fromBuffer);
            }

            if (fromInput > 0) {
               System.arraycopy(input, inputOffset, cipherInput, fromBuffer, fromInput);
            }

            try {
               if (this.decrypting) {
                  this.engine.decrypt(cipherInput, 0, numBytes, output, outputOffset);
               } else {
                  this.engine.encrypt(cipherInput, 0, numBytes, output, outputOffset);
               }
            } catch (IllegalBlockSizeException ignored) {
            }

            // In feedback modes padRemainder moves with each processed chunk: from 16, processing
            // 24 gives 24 - 16 = 8, 8 % 16 = 8, and 16 - 8 = 8.
            if (this.blockSize != 16) {
               if (numBytes < this.padRemainder) {
                  this.padRemainder -= numBytes;
               } else {
                  this.padRemainder = numBytes - this.padRemainder;
                  this.padRemainder %= 16;
                  this.padRemainder = 16 - this.padRemainder;
               }
            }

            // Moves past the consumed input and output, and shifts the unused buffered bytes to
            // the front of buffer.
            inputLen -= fromInput;
            inputOffset += fromInput;
            outputOffset += numBytes;
            this.bufferedLength -= fromBuffer;
            if (this.bufferedLength > 0) {
               System.arraycopy(this.buffer, fromBuffer, this.buffer, 0, this.bufferedLength);
            }
         }

         // The rest of the input is appended after the buffered bytes; together they must fit in
         // buffer's 32 bytes.
         if (inputLen > 0) {
            System.arraycopy(input, inputOffset, this.buffer, this.bufferedLength, inputLen);
         }

         this.bufferedLength += inputLen;
         return numBytes < 0 ? 0 : numBytes;
      } else {
         throw new ShortBufferException(strings[38] + numBytes + strings[37]);
      }
   }

   /**
    * Sized by engineGetOutputSize, then trimmed when unpadding or fewer bytes make the result
    * shorter; a zero-length result skips the copy.
    */
   protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
      byte[] newOutput = null;
      int outputLen = this.engineGetOutputSize(inputLen);
      byte[] output = new byte[outputLen];

      try {
         int len = this.engineDoFinal(input, inputOffset, inputLen, output, 0);
         if (len < outputLen) {
            newOutput = new byte[len];
            if (len != 0) {
               System.arraycopy(output, 0, newOutput, 0, len);
            }
         } else {
            newOutput = output;
         }
      } catch (ShortBufferException ignored) {
      }

      return newOutput;
   }

   /**
    * Ends the message: it joins buffered and new input, pads or unpads, runs the engine's final
    * step, then resets the buffer, padRemainder and the feedback engine so the instance can take
    * another message.
    */
   protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
      int totalLen = this.bufferedLength + inputLen;
      int outputLen = totalLen;
      int padLen = 0;
      // Feedback modes update padRemainder as update does and use it as the pad length: from 16, a
      // total of 20 gives a remainder of 4, so padLen is 12, and encryption outputs 32 bytes.
      if (this.blockSize != 16) {
         if (totalLen < this.padRemainder) {
            this.padRemainder -= totalLen;
         } else {
            this.padRemainder = totalLen - this.padRemainder;
            this.padRemainder %= 16;
            this.padRemainder = 16 - this.padRemainder;
         }

         padLen = this.padRemainder;
      } else if (this.padding != null) {
         padLen = this.padding.padLength(totalLen);
      }

      // Padded decryption in a feedback mode must end on a 16-byte boundary; otherwise it fails
      // before any output is written.
      if (this.padRemainder > 0 && this.padRemainder != 16 && this.padding != null && this.decrypting) {
         throw new IllegalBlockSizeException(strings[30]);
      } else {
         if (!this.decrypting && this.padding != null) {
            outputLen += padLen;
         }

         // For padded decryption the length check waits until unpadding shows the real length.
         if (output != null && (output.length - outputOffset >= outputLen || this.decrypting && this.padding != null)) {
            byte[] unpaddedOutput = null;
            int finalLen;
            // Without padding, the result goes straight into output. Padded decryption first
            // decrypts into a temporary array of totalLen so the padding can be stripped.
            if (this.padding == null || this.decrypting) {
               unpaddedOutput = output;
               finalLen = outputOffset;
               if (this.padding != null) {
                  unpaddedOutput = new byte[totalLen];
                  finalLen = 0;
               }

               if (this.bufferedLength == 0) {
                  finalLen = this.cryptBlocks(input, inputOffset, unpaddedOutput, finalLen, inputLen);
               } else {
                  // Buffered bytes go in front of the new input in one array, because cryptBlocks
                  // takes a single source.
                  byte[] finalOut = new byte[totalLen];
                  System.arraycopy(this.buffer, 0, finalOut, 0, this.bufferedLength);
                  if (inputLen != 0) {
                     System.arraycopy(input, inputOffset, finalOut, this.bufferedLength, inputLen);
                  }

                  finalLen = this.cryptBlocks(finalOut, 0, unpaddedOutput, finalLen, totalLen);
               }
            } else {
               // Padded encryption builds the plaintext plus padLen padding bytes in one array,
               // then encrypts all of outputLen into output.
               unpaddedOutput = new byte[outputLen];
               if (this.bufferedLength != 0) {
                  System.arraycopy(this.buffer, 0, unpaddedOutput, 0, this.bufferedLength);
               }

               if (inputLen != 0) {
                  System.arraycopy(input, inputOffset, unpaddedOutput, this.bufferedLength, inputLen);
               }

               this.padding.padWithLen(unpaddedOutput, totalLen, padLen);
               finalLen = this.cryptBlocks(unpaddedOutput, 0, output, outputOffset, outputLen);
            }

            if (this.decrypting && this.padding != null) {
               // unpad returns the length without padding, or a negative value when the padding
               // bytes do not check out.
               finalLen = this.padding.unpad(unpaddedOutput, 0, finalLen);
               if (finalLen < 0) {
                  throw new BadPaddingException(strings[32]);
               }

               // Only the unpadded bytes must fit, so the output may be smaller than the decrypted
               // length.
               if (output.length - outputOffset < finalLen) {
                  throw new ShortBufferException(strings[29] + (output.length - outputOffset) + strings[31] + finalLen + strings[33]);
               }

               for(int i = 0; i < finalLen; ++i) {
                  output[outputOffset + i] = unpaddedOutput[i];
               }
            }

            // The reset happens only on success; after an exception, the buffered bytes and
            // padRemainder stay as they were.
            this.bufferedLength = 0;
            this.padRemainder = 16;
            if (this.mode != MODE_ECB) {
               ((FeedbackCipher)this.engine).reset();
            }

            return finalLen;
         } else {
            throw new ShortBufferException(strings[29] + (output.length - outputOffset) + strings[31] + outputLen + strings[33]);
         }
      }
   }

   /**
    * Runs the engine's final step over one contiguous range and returns inputLen as the count
    * written. Null or empty input returns 0 without calling the engine. ECB, CBC and PCBC need a
    * multiple of blockSize; CFB, OFB, CTR and CTS take any length.
    */
   private int cryptBlocks(byte[] input, int inputOffset, byte[] output, int outputOffset, int inputLen) throws IllegalBlockSizeException {
      if (input != null && inputLen != 0) {
         if (this.mode != MODE_CFB && this.mode != MODE_OFB && this.mode != MODE_CTR && this.mode != MODE_CTS && inputLen % this.blockSize != 0) {
            if (this.padding != null) {
               // The message differs only by whether padding was configured; both report the
               // required block size.
               throw new IllegalBlockSizeException(strings[23] + this.blockSize + strings[24]);
            } else {
               throw new IllegalBlockSizeException(strings[22] + this.blockSize + strings[24]);
            }
         } else {
            if (this.decrypting) {
               this.engine.decryptFinal(input, inputOffset, inputLen, output, outputOffset);
            } else {
               this.engine.encryptFinal(input, inputOffset, inputLen, output, outputOffset);
            }

            return inputLen;
         }
      } else {
         return 0;
      }
   }

   /**
    * Encrypts the key's encoding in one doFinal. A null or empty encoding is refused. A
    * BadPaddingException is discarded, and null is returned.
    */
   protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
      byte[] keyBytes = null;

      try {
         byte[] encoded = key.getEncoded();
         if (encoded == null || encoded.length == 0) {
            throw new InvalidKeyException(strings[14]);
         }

         keyBytes = this.engineDoFinal(encoded, 0, encoded.length);
      } catch (BadPaddingException ignored) {
      }

      return keyBytes;
   }

   /**
    * Decrypts the wrapped bytes in one doFinal and rebuilds a key of the requested type through
    * ConstructKeys. Padding and block-size failures are reported as InvalidKeyException, and a
    * type outside the three key types returns null.
    */
   protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int type) throws InvalidKeyException, NoSuchAlgorithmException {
      Key key = null;

      byte[] encodedKey;
      try {
         encodedKey = this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
      } catch (BadPaddingException e) {
         throw new InvalidKeyException();
      } catch (IllegalBlockSizeException e) {
         throw new InvalidKeyException();
      }

      switch(type) {
      case Cipher.PUBLIC_KEY:
         key = ConstructKeys.generatePublicKey(encodedKey, algorithm);
         break;
      case Cipher.PRIVATE_KEY:
         key = ConstructKeys.generatePrivateKey(encodedKey, algorithm);
         break;
      case Cipher.SECRET_KEY:
         key = ConstructKeys.generateSecretKey(encodedKey, algorithm);
      }

      return key;
   }

   /**
    * Reports the key size in bits from its encoding length, so a 32-byte encoding gives 256;
    * lengths that CipherState.isValidKeySize rejects throw with the byte count in the message.
    */
   protected int engineGetKeySize(Key key) throws InvalidKeyException {
      byte[] encodedKey = key.getEncoded();
      if (CipherState.isValidKeySize(encodedKey.length)) {
         return encodedKey.length * 8;
      } else {
         throw new InvalidKeyException(strings[34] + encodedKey.length + strings[24]);
      }
   }

   // decodes the message table, one entry per pass
   static {
      // Each loop pass decodes one entry and stores it at the current index. The stage value then
      // chooses the next index, so the 39 slots fill in order from 0 to 38.
      String[] s = new String[39];
      String[] target = s;
      int index = 0;
      String encoded = "";
      int stage = -1;

      while(true) {
         char[] chars = encoded.toCharArray();
         int length = chars.length;

         // Each character is XORed with a key that repeats every five positions, chosen by pos %
         // 5.
         for(int pos = 0; length > pos; ++pos) {
            char key;
            switch(pos % 5) {
            case 0:
               key = 106;
               break;
            case 1:
               key = 89;
               break;
            case 2:
               key = '!';
               break;
            case 3:
               key = '%';
               break;
            default:
               key = 75;
            }

            chars[pos] = (char)(chars[pos] ^ key);
         }

         // Interning lets equal entries share one String instance.
         String decoded = (new String(chars)).intern();
         switch(stage) {
         case 0:
            target[index] = decoded;
            target = s;
            index = 2;
            encoded = "";
            stage = 1;
            continue;
         case 1:
            target[index] = decoded;
            target = s;
            index = 3;
            encoded = "";
            stage = 2;
            continue;
         case 2:
            target[index] = decoded;
            target = s;
            index = 4;
            encoded = "";
            stage = 3;
            continue;
         case 3:
            target[index] = decoded;
            target = s;
            index = 5;
            encoded = "";
            stage = 4;
            continue;
         case 4:
            target[index] = decoded;
            target = s;
            index = 6;
            encoded = "";
            stage = 5;
            continue;
         case 5:
            target[index] = decoded;
            target = s;
            index = 7;
            encoded = "";
            stage = 6;
            continue;
         case 6:
            target[index] = decoded;
            target = s;
            index = 8;
            encoded = "";
            stage = 7;
            continue;
         case 7:
            target[index] = decoded;
            target = s;
            index = 9;
            encoded = "";
            stage = 8;
            continue;
         case 8:
            target[index] = decoded;
            target = s;
            index = 10;
            encoded = "";
            stage = 9;
            continue;
         case 9:
            target[index] = decoded;
            target = s;
            index = 11;
            encoded = "";
            stage = 10;
            continue;
         case 10:
            target[index] = decoded;
            target = s;
            index = 12;
            encoded = "";
            stage = 11;
            continue;
         case 11:
            target[index] = decoded;
            target = s;
            index = 13;
            encoded = "";
            stage = 12;
            continue;
         case 12:
            target[index] = decoded;
            target = s;
            index = 14;
            encoded = "";
            stage = 13;
            continue;
         case 13:
            target[index] = decoded;
            target = s;
            index = 15;
            encoded = "";
            stage = 14;
            continue;
         case 14:
            target[index] = decoded;
            target = s;
            index = 16;
            encoded = "";
            stage = 15;
            continue;
         case 15:
            target[index] = decoded;
            target = s;
            index = 17;
            encoded = "";
            stage = 16;
            continue;
         case 16:
            target[index] = decoded;
            target = s;
            index = 18;
            encoded = "";
            stage = 17;
            continue;
         case 17:
            target[index] = decoded;
            target = s;
            index = 19;
            encoded = "";
            stage = 18;
            continue;
         case 18:
            target[index] = decoded;
            target = s;
            index = 20;
            encoded = "";
            stage = 19;
            continue;
         case 19:
            target[index] = decoded;
            target = s;
            index = 21;
            encoded = "";
            stage = 20;
            continue;
         case 20:
            target[index] = decoded;
            target = s;
            index = 22;
            encoded = "";
            stage = 21;
            continue;
         case 21:
            target[index] = decoded;
            target = s;
            index = 23;
            encoded = "";
            stage = 22;
            continue;
         case 22:
            target[index] = decoded;
            target = s;
            index = 24;
            encoded = "";
            stage = 23;
            continue;
         case 23:
            target[index] = decoded;
            target = s;
            index = 25;
            encoded = "";
            stage = 24;
            continue;
         case 24:
            target[index] = decoded;
            target = s;
            index = 26;
            encoded = "";
            stage = 25;
            continue;
         case 25:
            target[index] = decoded;
            target = s;
            index = 27;
            encoded = "";
            stage = 26;
            continue;
         case 26:
            target[index] = decoded;
            target = s;
            index = 28;
            encoded = "";
            stage = 27;
            continue;
         case 27:
            target[index] = decoded;
            target = s;
            index = 29;
            encoded = "";
            stage = 28;
            continue;
         case 28:
            target[index] = decoded;
            target = s;
            index = 30;
            encoded = "";
            stage = 29;
            continue;
         case 29:
            target[index] = decoded;
            target = s;
            index = 31;
            encoded = "";
            stage = 30;
            continue;
         case 30:
            target[index] = decoded;
            target = s;
            index = 32;
            encoded = "";
            stage = 31;
            continue;
         case 31:
            target[index] = decoded;
            target = s;
            index = 33;
            encoded = "";
            stage = 32;
            continue;
         case 32:
            target[index] = decoded;
            target = s;
            index = 34;
            encoded = "";
            stage = 33;
            continue;
         case 33:
            target[index] = decoded;
            target = s;
            index = 35;
            encoded = "";
            stage = 34;
            continue;
         case 34:
            target[index] = decoded;
            target = s;
            index = 36;
            encoded = "";
            stage = 35;
            continue;
         case 35:
            target[index] = decoded;
            target = s;
            index = 37;
            encoded = "";
            stage = 36;
            continue;
         case 36:
            target[index] = decoded;
            target = s;
            index = 38;
            encoded = "";
            stage = 37;
            continue;
         // The last stage fills index 38, publishes the finished array to strings and leaves the
         // switch.
         case 37:
            target[index] = decoded;
            strings = s;
            break;
         // Stage starts at -1, so the first pass lands here, fills index 0 and moves on to index
         // 1.
         default:
            target[index] = decoded;
            target = s;
            index = 1;
            encoded = "";
            stage = 0;
            continue;
         }

         // Reached only after the last stage, because every other case continues the loop.
         break;
      }
   }
}
