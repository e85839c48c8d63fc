/*
 * Adapts a 16-byte block cipher engine to the CipherSpi contract by picking a mode object from a
 * mode name and sending all data through it. The constructors build the engine and a mode, ECB
 * unless another name is given. engineInit then keys that mode, sets the direction and, outside
 * ECB, supplies an IV. engineUpdate and engineDoFinal stream the data. Between calls, leftover
 * input waits in buffer, with bufferedLength as its fill; engineDoFinal flushes it, clears it and
 * calls reset on any non-ECB mode. Mode names, padding names and exception texts come from the
 * strings table that the static initializer fills.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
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
 * MARS, a secret-key block cipher.
 */

public final class Mars extends CipherSpi
implements CipherCore3
{
  /**
   * Input carried between engineUpdate calls, always starting at index 0. After each successful
   * update it holds fewer than blockSize bytes, which fits in these 32 bytes.
   */
  private byte[] buffer = null;
  /**
   * Unit in which engineUpdate releases data. It is 16 for ECB, CBC and CTR, and for CFB and OFB
   * it is the feedback size in bytes parsed from the mode name; engineGetBlockSize still reports
   * 16.
   */
  private int blockSize = 0;
  /**
   * Count of valid bytes at the front of buffer; engineInit and engineDoFinal set it back to 0.
   */
  private int bufferedLength = 0;
  private int holdback = 0;
  private Padding padding = null;
  private CipherMode mode = null;
  /**
   * One of the MODE_ constants; it picks the branches taken in init, final and cryptBlocks.
   */
  private int modeIndex;
  private boolean decrypting = false;
  private static final int MODE_ECB       = 0;
  private static final int MODE_CBC       = 1;
  private static final int MODE_CFB       = 2;
  private static final int MODE_OFB       = 3;
  private static final int MODE_CTR       = 4;
  private static final int MODE_CTS       = 5;
  private static final int MODE_RESERVED  = 6;

  /**
   * Raw engine that each mode object wraps; it is built once per instance and shared by whichever
   * mode is installed.
   */
  private CipherMode blockCipher;

  public Mars()
  {
    // verifyClass must accept this class, or construction fails before any state is set up.
    if (!IBMJCE.verifyClass(getClass())) throw new SecurityException(strings[1]);
    try {
      initBlockCipher();

      blockSize = 16;

      buffer = new byte[32];

      modeIndex = MODE_ECB;
      ECBMode ecbMode = new ECBMode();
      ecbMode.init(blockCipher);
      mode = ecbMode;
    } 
    catch (NoSuchAlgorithmException e) {
    } 
  }

  /**
   * Installs ECB directly for the default mode name, because engineSetMode returns without change
   * for that name; then engineSetPadding rejects every padding name but one.
   */
  public Mars(String modeName, String paddingName)
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    if (!IBMJCE.verifyClass(getClass())) throw new SecurityException(strings[1]);

    initBlockCipher();

    blockSize = 16;

    buffer = new byte[32];
        
    if (modeName.equalsIgnoreCase(strings[0])) {
      modeIndex = MODE_ECB;
      ECBMode ecbMode = new ECBMode();
      ecbMode.init(blockCipher);
      mode = ecbMode;
    } 
    else {
      this.engineSetMode(modeName);
    }

    this.engineSetPadding(paddingName);
  }

  private void initBlockCipher() throws NoSuchAlgorithmException
  {
    blockCipher = new BlockCipherEngine();
  }

  public void engineSetMode(String mode) throws NoSuchAlgorithmException
  {
    if (mode == null) throw new NoSuchAlgorithmException (strings[9]);

    String caseModeString = mode.toUpperCase(Locale.ENGLISH);

    // Returning keeps whatever mode is installed; the constructors install ECB before any call
    // reaches here.
    if (caseModeString.equals(strings[0])) return; // already default!

    if (caseModeString.equals(strings[6])) {
      modeIndex = MODE_CBC;
      CBCMode cbcmode = new CBCMode();
      cbcmode.init(blockCipher);
      this.mode = cbcmode;
    } 
    else if (caseModeString.startsWith(strings[7])) {
      modeIndex = MODE_CFB;
      // A numeric suffix after the CFB prefix sets the feedback size; for example a suffix of 64
      // gives blockSize 8, and no suffix gives 16.
      blockSize = parseFeedbackBytes(mode, strings[7].length(), 16);

      CFBMode cfbmode = new CFBMode(blockSize);
      cfbmode.init(blockCipher);
      this.mode = cfbmode;
    } 
    else if (caseModeString.startsWith(strings[8])) {
      modeIndex = MODE_OFB;
      blockSize = parseFeedbackBytes(mode, strings[8].length(), 16);
      
      OFBMode ofbmode = new OFBMode(blockSize);
      ofbmode.init(blockCipher);
      this.mode = ofbmode;
    } 
    else if (caseModeString.equals(strings[11])) {
      modeIndex = MODE_CTR;
      CtrMode ctrmode = new CtrMode(); 
      ctrmode.init(blockCipher);
      this.mode = ctrmode;
    } 
    else if (caseModeString.equals(strings[13])) {
      modeIndex = MODE_CTS;
      CtrMode ctsmode = new CtrMode();
      ctsmode.init(blockCipher);
      this.mode = ctsmode;
    } 
    else {
      throw new NoSuchAlgorithmException(strings[10] + mode + strings[12]);
    }
  }

  /**
   * Turns the bit count that follows offset in modeString into bytes, or returns the third
   * argument unchanged when nothing follows the prefix; both callers pass 16.
   */
  private static int parseFeedbackBytes(String modeString, int offset, int bits)
    throws NoSuchAlgorithmException {
    if (modeString.length() > offset) {
      String bitsString = modeString.substring(offset);

      int byteCount;
      try {
        // Shifting right by 3 divides by 8 and truncates, so the next check is needed to reject
        // counts that are not whole bytes.
        byteCount = (Integer.valueOf(bitsString).intValue()) >> 3;
      } catch (NumberFormatException e) {
        throw new NoSuchAlgorithmException(strings[22] + modeString + strings[21]);
      }
      // Rejects, for example, a suffix of 100 (100 % 8 = 4) and one of 256 (32 bytes > 16); a
      // suffix of 128 gives 16.
      if ((((Integer.valueOf(bitsString).intValue()) % 8) != 0) || (byteCount > bits)) {
        throw new NoSuchAlgorithmException(strings[20] + modeString);
      }
        
      return byteCount;
    }
    else {
      return bits;
    }
  }
    
  /**
   * Accepts exactly one padding name, case-insensitively, and changes no state, so the padding
   * field stays null.
   */
  public void engineSetPadding(String paddingName) throws NoSuchPaddingException
  {
    if (paddingName.equalsIgnoreCase(strings[24])) {
      return;
    } 
    else {
      throw new NoSuchPaddingException(strings[23]);
    }
  }

  protected int engineGetBlockSize()
  {
    return (16);
  }

  /**
   * Matches exactly what engineDoFinal writes, since cryptBlocks outputs as many bytes as it
   * receives; for example 5 buffered plus 20 new gives 25.
   */
  protected int engineGetOutputSize(int inputLen)
  {
    return this.bufferedLength + inputLen;
  }
        
  protected byte[] engineGetIV()
  {
    // Every non-ECB mode object is a FeedbackCipher, so the cast holds whenever modeIndex is not
    // ECB.
    return modeIndex == MODE_ECB ? null : ((FeedbackCipher)mode).getIV();
  }

  protected AlgorithmParameters engineGetParameters()
  {
    if (modeIndex == MODE_ECB) {
      return null;
    } 
    else {
      byte[] iv = this.engineGetIV();
      if (iv == null) {
        return null;
      } 
      else {
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        AlgorithmParameters params;
        try {
          // Algorithm and provider names come from the strings table; a failed lookup or init
          // becomes an unchecked RuntimeException.
          params = AlgorithmParameters.getInstance(strings[16], strings[18]);
        } 
        catch (NoSuchAlgorithmException e) {
          throw new RuntimeException(strings[19]);
        } 
        catch (NoSuchProviderException e) {
          throw new RuntimeException(strings[19]);
        } 

        try {
          params.init(ivSpec);
        } 
        catch (InvalidParameterSpecException e) {
          throw new RuntimeException(strings[17]);
        } 

        return params;
      } 
    } 
  }

  protected void engineInit(int opmode, Key key, java.security.SecureRandom random)
    throws InvalidKeyException {
    // Decryption and unwrapping need the IV used for encryption, and this form takes none, so here
    // they work only in ECB.
    if (opmode != Cipher.DECRYPT_MODE && opmode != Cipher.UNWRAP_MODE) {
      this.decrypting = false;
    } 
    else {
      if (modeIndex != MODE_ECB) {
        throw new InvalidKeyException(strings[26]);
      }

      this.decrypting = true;
    }

    if (key == null) {
      throw new InvalidKeyException(strings[27]);
    }             
    else {
      // Drops any bytes buffered from an earlier message before the mode is keyed again.
      this.bufferedLength = 0;
      if (modeIndex == MODE_ECB) {
        this.mode.init(key);
      } 
      else {
        if (modeIndex == MODE_CTS)
          this.decrypting = false;

        // Outside ECB, encryption gets a fresh random 16-byte IV, read back later through
        // engineGetIV or engineGetParameters.
        byte[] ivBytes = new byte[16];
        if (random == null) {
          random = new java.security.SecureRandom();
        } 
        
        random.nextBytes(ivBytes);
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        try {
          this.mode.init(key, ivSpec);
        } 
        catch (InvalidAlgorithmParameterException e) {  /* ignore */ }
      } 
    } 
  }
    
  protected void engineInit(int opmode, Key key,
                            AlgorithmParameterSpec params, java.security.SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (opmode != Cipher.DECRYPT_MODE && opmode != Cipher.UNWRAP_MODE) {
      this.decrypting = false;
    } 
    else {
      // Outside ECB, decryption must be given the IV; ECB decryption may pass null params.
      if (modeIndex != MODE_ECB && params == null) {
        throw new InvalidAlgorithmParameterException(strings[26]);
      }

      this.decrypting = true;
    }

    if (key == null) { 
      throw new InvalidKeyException(strings[27]);
    }
    else {
      this.bufferedLength = 0;
      if (modeIndex == MODE_ECB) {
        this.mode.init(key);
      } 
      else {
        if (modeIndex == MODE_CTS) this.decrypting = false;

        if (params != null) {
          // Only an IvParameterSpec is accepted; any other spec type throws
          // InvalidAlgorithmParameterException.
          if (params instanceof IvParameterSpec) {
            IvParameterSpec ivSpec = (IvParameterSpec)params;
            this.mode.init(key, ivSpec);
          }
          else
            throw new InvalidAlgorithmParameterException(strings[5]);
        }
        else {
          // With neither params nor a random source, the mode is keyed without an IV and the IV
          // choice is left to the mode's own init(key).
          if (random == null)
            this.mode.init(key);
          else {
            byte[] ivBytes = new byte[16];
            random.nextBytes(ivBytes);
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            this.mode.init(key, ivSpec);
          }
        }
      } 
    } 
  }

  protected void engineInit(int opmode, Key key,
                            AlgorithmParameters params, java.security.SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // Unpacks the IV from AlgorithmParameters and delegates; null params pass a null spec, which
    // outside ECB makes decryption throw.
    IvParameterSpec ivSpec = null;
    if (params != null) {
      try {
        ivSpec = params.getParameterSpec(IvParameterSpec.class);
      }
      catch (InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException(strings[5]);
      }
    }
    engineInit(opmode, key, ivSpec, random);
  }

  protected byte[] engineUpdate(byte[] in, int inoff, int inlen)
  {
    byte[] ret = null;
    try {
      // Sized by engineGetOutputSize, so the four-argument update always has room and
      // ShortBufferException cannot arise here.
      byte[] out = new byte[engineGetOutputSize(inlen)];
      int nout = engineUpdate(in, inoff, inlen, out, 0);
      if (nout == out.length) {
        ret = out;
      }
      else {
        ret = new byte[nout];
        System.arraycopy(out, 0, ret, 0, nout);
      }
    }
    catch (ShortBufferException e) {
      // can never happen
      return ret;
    }
    return ret;
  }

  protected int engineUpdate(byte[] in, int inoff,
                             int inlen, byte[] out, int outoff)
    throws ShortBufferException
  {
    // Bytes available to process now: buffered bytes plus new input.
    int total = this.bufferedLength + inlen - this.holdback;
    if (this.padding != null && this.decrypting) {
      total -= 16;
    } 

    // Rounds down to a multiple of blockSize, for example a total of 25 with blockSize 16 gives
    // 16; a total of zero or less releases nothing.
    int available = total > 0?total - total % this.blockSize:0;
    // The room check runs before any state changes, so a ShortBufferException leaves buffer and
    // cursors untouched.
    if (out != null && available <= out.length - outoff) {
      if (available != 0) {
        byte[] blockData = new byte[available];
        // Buffered bytes go first, then input fills the rest; with 5 buffered and 16 available, 11
        // bytes come from input.
        int fromInput = available - this.bufferedLength;
        int fromBuffer = this.bufferedLength;
        // Happens only when the buffer alone holds more than available; for example 10 buffered
        // with blockSize 8 and no input takes 8 from the buffer and none from input.
        if (fromInput < 0) {
          fromInput = 0;
          fromBuffer = available;
        } 

        if (this.bufferedLength != 0) {
          System.arraycopy(this.buffer, 0, blockData, 0, fromBuffer);
        }

        if (fromInput > 0) {
          System.arraycopy(in, inoff, blockData, fromBuffer, fromInput);
        } 

        try {
          if (this.decrypting) {
            this.mode.decrypt(blockData, 0, available, out, outoff);
          } 
          else {
            this.mode.encrypt(blockData, 0, available, out, outoff);
          } 
        } 
        catch (IllegalBlockSizeException e) {
          ;
        } 

        // Advances past the consumed input and the written output; in the 5 plus 20 example, 9
        // input bytes are left.
        inlen -= fromInput;
        inoff += fromInput;
        outoff += available;
        this.bufferedLength -= fromBuffer;
        // Shifts any unconsumed buffered bytes to index 0 so buffer keeps starting there.
        if (this.bufferedLength > 0) {
          System.arraycopy(this.buffer, fromBuffer, this.buffer, 0, this.bufferedLength);
        }
      } 

      // The remainder, always less than blockSize, waits for the next call; in the example
      // bufferedLength becomes 9.
      if (inlen > 0) {
        System.arraycopy(in, inoff, this.buffer, this.bufferedLength, inlen);
      }
      
      this.bufferedLength += inlen;
      return available < 0?0:available;
    }
    else {
      throw new ShortBufferException(strings[3] + available + strings[4]);
    }
  }

  protected byte[] engineDoFinal(byte[] in, int inoff, int inlen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    byte[] ret = null;
    try {
      byte[] out = new byte[engineGetOutputSize(inlen)];
      int nout = engineDoFinal(in, inoff, inlen, out, 0);

      // cryptBlocks returns 0 for empty input, so the result can be shorter than the allocated
      // size, down to an empty array.
      if (nout < out.length) {
        ret = new byte[nout];
        if (nout != 0)
          System.arraycopy(out, 0, ret, 0, nout);
      } else ret = out;
    }
    catch (ShortBufferException e) {
      // can never happen
      return ret;
    }
    return ret;
  }

  /**
   * Processes buffer and input together as the last piece of the message, and afterwards leaves
   * the instance ready for a new message with the same key.
   */
  protected int engineDoFinal(byte[] in, int inoff, int inlen,
                              byte[] out, int outoff)
    throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
  {
    int total = this.bufferedLength + inlen;
    // Output is as long as the input, so room for every buffered and new byte is required up
    // front.
    if (out != null && total <= out.length - outoff) {
      int outlen = 0;

      if (this.bufferedLength == 0) {
        outlen = this.cryptBlocks(in, inoff, out, outoff, inlen);
      }
      else {
        // Joins the buffered bytes and the new input into one array, because the mode's final call
        // takes a single contiguous input.
        byte[] in2 = new byte[total];
        System.arraycopy(this.buffer, 0, in2, 0, this.bufferedLength);
        if (inlen != 0)
          System.arraycopy(in, inoff, in2, this.bufferedLength, inlen);
        outlen = this.cryptBlocks(in2, 0, out, outoff, total);
      }

      this.bufferedLength = 0;
      // Feedback modes are reset so the next message does not continue from this one's chaining
      // state; ECB has no such state.
      if (modeIndex != MODE_ECB) {
        ((FeedbackCipher)this.mode).reset();
      }
      return outlen;
    }
    else {
      throw new ShortBufferException(strings[2]);
    }
  }

  /**
   * Runs the mode's final encrypt or decrypt over the whole input and returns inlen as the byte
   * count written; null or empty input writes nothing and returns 0.
   */
  private int cryptBlocks(byte[] in, int inoff, byte[] out, int outoff, int inlen)
    throws IllegalBlockSizeException
  {
    if (in != null && inlen != 0) {
      // Only ECB and CBC (and the reserved index) need whole blocks, and blockSize is 16 there;
      // for example ECB with 20 bytes throws, since 20 % 16 = 4. CFB, OFB, CTS and CTR accept any
      // length.
      if (modeIndex != MODE_CFB &&
          modeIndex != MODE_OFB &&
          modeIndex != MODE_CTS) {
        if ((inlen%blockSize != 0) && modeIndex != MODE_CTR) {
          throw new IllegalBlockSizeException(strings[15] + blockSize + strings[14]);
        }
      } 

      if (this.decrypting) {
        this.mode.decryptFinal(in, inoff, inlen, out, outoff);
      } 
      else {
        this.mode.encryptFinal(in, inoff, inlen, out, outoff);
      } 

      return inlen;
    } 
    else {
      return 0;
    } 
  }

  protected int engineGetKeySize(Key key)
    throws InvalidKeyException
  {
    // Key size in bits from the encoded length, for example 24 bytes gives 192.
    return key.getEncoded().length * 8;
  }

  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] keyBytes = null;
    byte[] wrapped = null;
    try {
      keyBytes = key.getEncoded();
      // A key with a null or empty encoding cannot be wrapped. Otherwise its bytes pass through
      // one doFinal, so in ECB or CBC the length must be a multiple of 16.
      if (keyBytes != null && keyBytes.length != 0) {
        wrapped = engineDoFinal(keyBytes, 0, keyBytes.length);
      }
      else {
        throw new InvalidKeyException(strings[25]);
      }
    }
    catch (BadPaddingException e) {
      // should not happen
      return wrapped;
    }
    return wrapped;
  }

  protected Key engineUnwrap(byte[] wrappedKey, String algName, int type)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key result = null;
    byte[] uKey = null;

    try {
      // Padding and length failures while decrypting are reported as InvalidKeyException, the only
      // key error this method declares.
      uKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    }
    catch (BadPaddingException e) {
      throw new InvalidKeyException();
    }
    catch (IllegalBlockSizeException e) {
      throw new InvalidKeyException();
    }

    // The bytes become a public, private or secret key depending on type; any other type value
    // returns null.
    switch (type) {
    case Cipher.PUBLIC_KEY:
      result = ConstructKeys.generatePublicKey(uKey, algName);
      break;
    case Cipher.PRIVATE_KEY:
      result = ConstructKeys.generatePrivateKey(uKey, algName);
      break;
    case Cipher.SECRET_KEY:
      result = ConstructKeys.generateSecretKey(uKey, algName);
      break;
    }

    return result;
  }
    
  private static boolean initialized;
  /**
   * Message and name table read by index throughout the class; it has 28 entries.
   */
  private static final String[] strings;

  // decodes the string table
  static
  {
    // Fills the table in one pass per entry. id is a state counter starting at -1: the default
    // case writes index 0, ids 0 to 25 write indices 1 to 26, and id 26 writes index 27 and leaves
    // the loop.
    strings = new String[28];
    initialized = false;
    String[] spool = strings;
    int spoolIndex = 0;
    String string = "";
    int id = -1;    
    
    decode:
    while (true) {
      char[] work   = string.toCharArray();
      int    len    = work.length;
      int    mod    = 0;

      // mod is computed from the already incremented i, so the character at position i is XORed
      // with key character i % 5 of the five-character repeating key.
      for (int i = 0; i < len; mod = i % 5) {
        work[i] = (char)(work[i] ^ (mod == 0 ? 'p' : (mod == 1 ? '\t' : (mod == 2 ? '\n' : (mod == 3 ? ')' : 'm')))));
        i ++;
      }

      // Interning makes each entry the shared canonical instance of its text.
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
        id = 4;
        string = "";
        spool = strings;
        spoolIndex = 5;
        break;
      case 4:
        spool[spoolIndex] = result;
        id = 5;
        string = "";
        spool = strings;
        spoolIndex = 6;
        break;
      case 5:
        spool[spoolIndex] = result;
        id = 6;
        string = "";
        spool = strings;
        spoolIndex = 7;
        break;
      case 6:
        spool[spoolIndex] = result;
        id = 7;
        string = "";
        spool = strings;
        spoolIndex = 8;
        break;
      case 7:
        spool[spoolIndex] = result;
        id = 8;
        string = "";
        spool = strings;
        spoolIndex = 9;
        break;
      case 8:
        spool[spoolIndex] = result;
        id = 9;
        string = "";
        spool = strings;
        spoolIndex = 10;
        break;
      case 9:
        spool[spoolIndex] = result;
        id = 10;
        string = "";
        spool = strings;
        spoolIndex = 11;
        break;
      case 10:
        spool[spoolIndex] = result;
        id = 11;
        string = "";
        spool = strings;
        spoolIndex = 12;
        break;
      case 11:
        spool[spoolIndex] = result;
        id = 12;
        string = "";
        spool = strings;
        spoolIndex = 13;
        break;
      case 12:
        spool[spoolIndex] = result;
        id = 13;
        string = "";
        spool = strings;
        spoolIndex = 14;
        break;
      case 13:
        spool[spoolIndex] = result;
        id = 14;
        string = "";
        spool = strings;
        spoolIndex = 15;
        break;
      case 14:
        spool[spoolIndex] = result;
        id = 15;
        string = "";
        spool = strings;
        spoolIndex = 16;
        break;
      case 15:
        spool[spoolIndex] = result;
        id = 16;
        string = "";
        spool = strings;
        spoolIndex = 17;
        break;
      case 16:
        spool[spoolIndex] = result;
        id = 17;
        string = "";
        spool = strings;
        spoolIndex = 18;
        break;
      case 17:
        spool[spoolIndex] = result;
        id = 18;
        string = "";
        spool = strings;
        spoolIndex = 19;
        break;
      case 18:
        spool[spoolIndex] = result;
        id = 19;
        string = "";
        spool = strings;
        spoolIndex = 20;
        break;
      case 19:
        spool[spoolIndex] = result;
        id = 20;
        string = "";
        spool = strings;
        spoolIndex = 21;
        break;
      case 20:
        spool[spoolIndex] = result;
        id = 21;
        string = "";
        spool = strings;
        spoolIndex = 22;
        break;
      case 21:
        spool[spoolIndex] = result;
        id = 22;
        string = "";
        spool = strings;
        spoolIndex = 23;
        break;
      case 22:
        spool[spoolIndex] = result;
        id = 23;
        string = "";
        spool = strings;
        spoolIndex = 24;
        break;
      case 23:
        spool[spoolIndex] = result;
        id = 24;
        string = "";
        spool = strings;
        spoolIndex = 25;
        break;
      case 24:
        spool[spoolIndex] = result;
        id = 25;
        string = "";
        spool = strings;
        spoolIndex = 26;
        break;
      case 25:
        spool[spoolIndex] = result;
        id = 26;
        string = "";
        spool = strings;
        spoolIndex = 27;
        break;
      case 26:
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
