/*
 * Implements DES as a JCE CipherSpi: whole blocks go through a pluggable mode engine (ECB, CBC,
 * CFB, OFB, CTR, PCBC or CTS) that wraps one shared DES core, and partial input is buffered
 * between calls. Mode and padding are chosen at construction or through engineSetMode and
 * engineSetPadding. An engineInit overload then clears the buffering state, sets up the engine
 * with a key and an IV if there is one, and fixes the core's direction. engineUpdate emits only
 * whole feedback-sized blocks, while engineDoFinal pads or unpads, processes the rest through
 * cryptBlocks and resets state. Key wrapping and unwrapping reuse engineDoFinal, and messages come
 * from a string table built once in the static initializer.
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
 * Instances carry progress between calls in buffer, buffered and feedbackRemain, so the init,
 * update and doFinal calls of one operation must run in order on the same object.
 */
final public class DESCipher 
    extends CipherSpi
    implements CipherEngine
{

    // Buffer to hold any partial encryption/decryption blocks.
    private byte [] buffer = null;

    // Normal block size.  A value other than 8 means a CFB or OFB mode
    // with a shorter feedback size.
    private int blockSize = 0;              
    /**
     * Count of valid bytes at the start of buffer that are still waiting to be processed;
     * engineDoFinal and every engineInit set it back to zero.
     */
    private int buffered = 0;   // how much is currently buffered.
    /**
     * Stays zero except in CTS mode, where 9 bytes are kept back so the final call still receives
     * the last full block together with any trailing bytes for ciphertext stealing.
     */
    private int holdback = 0;   // how much to withhold for next block (CTS).

    // How many bytes of the current feedback block remain to be filled.
    // Only used when blockSize != 8.
    private int feedbackRemain = 8;

    // Padding scheme in use.
    private Padding padding = null;

    // The mode engine that does the block processing.
    private CipherMode engine = null;

    // Internal indicator of which mode is selected.
    protected int mode;

    // True when decrypting.
    private boolean decrypting = false;

    // Mode identifiers.
    protected final static int modeEcb = 0;
    protected final static int modeCbc = 1;
    protected final static int modeCfb = 2;
    protected final static int modeOfb = 3;
    protected final static int modeCtr = 4;
    protected final static int modePcbc = 5;
    private final static int modeCts = 6;


    // The underlying DES block cipher core.
    protected CipherCore core;

    /**
     * Default constructor builds a DESCipher object which
     * selects ECB mode with the default padding.
     */
    public DESCipher() {
        
        // Refuse to construct unless the provider permits this class.
        if (!IBMJCE.verifyClass(this.getClass())) {
            // Construction stops with a SecurityException, whose message comes from the string
            // table, when the provider's class check fails.
            throw new SecurityException(strings[2]);
        }
        
        try {
            initCore();
            // The 16-byte buffer leaves room for the held-back bytes plus a partial block; for
            // example, a padded decryption can keep 8 reserved bytes plus up to 7 more.
            this.blockSize = 8;
            this.buffer = new byte[16];
            this.mode = DESCipher.modeEcb;
            ECBMode ecb = new ECBMode();
            ecb.init(core);
            this.engine = ecb;
            // With no arguments, the cipher runs ECB with a Pkcs5Padding instance.
            this.padding = new Pkcs5Padding();
        } catch (NoSuchAlgorithmException e) {
        }
    }

    public DESCipher(String mode, String padding)
    throws NoSuchAlgorithmException, NoSuchPaddingException {
         
        // Refuse to construct unless the provider permits this class.
        if (!IBMJCE.verifyClass(this.getClass())) {
            throw new SecurityException(strings[2]);
        }
        
        initCore();
        this.blockSize = 8;
        this.buffer = new byte[16];
        // A name that matches strings[3] sets up ECB here directly; any other name goes to
        // engineSetMode, which throws NoSuchAlgorithmException for names it doesn't know.
        if (mode.equalsIgnoreCase(strings[3])) {
            this.mode = DESCipher.modeEcb;
            ECBMode ecb = new ECBMode();
            ecb.init(core);
            this.engine = ecb;
        } else {
            engineSetMode(mode);
        }
        // A padding that matches strings[4] creates Pkcs5Padding here, so this constructor sets it
        // even after a mode that engineSetPadding would refuse; other names go to
        // engineSetPadding.
        if (padding.equalsIgnoreCase(strings[4])) {
            this.padding = new Pkcs5Padding();
        } else {
            engineSetPadding(padding);
        }
    }

    /**
     * Creates the DES core.
     */
    protected void initCore() {
        // This method is protected and not final, so a subclass can install a different core
        // before any mode engine is built on top of it.
        this.core = new CipherCore();
    }

    protected void engineSetMode(String smode)
    throws NoSuchAlgorithmException {
        if (smode == null) {
            throw new NoSuchAlgorithmException(strings[36]);
        }
        // Upper-casing with Locale.ENGLISH keeps the comparisons independent of the default
        // locale, where case mapping of letters such as i can differ.
        String upperMode = smode.toUpperCase(Locale.ENGLISH);
        // A match on strings[3] returns at once, so the engine, block size and padding already in
        // place stay unchanged.
        if (upperMode.equals(strings[3])) {
            return;
        }
        if (upperMode.equals(strings[31])) {
            this.mode = modeCbc;
            CBCMode cbc = new CBCMode();
            cbc.init(core);
            this.engine = cbc;
        } else if (upperMode.equals(strings[10])) {
            this.mode = modeCts;
            this.engine = new CtsMode(core);
            // Choosing CTS drops the padding object, because ciphertext stealing handles a short
            // final block by itself.
            this.holdback = 9;
            this.padding = null;
        } else if (upperMode.startsWith(strings[34])) {
            this.mode = modeCfb;
            this.blockSize = parseFeedbackBytes(smode, strings[34].length(), 8); 
            CFBMode cfb = new CFBMode(this.blockSize);
            cfb.init(core);
            this.engine = cfb;
        } else if (upperMode.startsWith(strings[35])) {
            this.mode = modeOfb;
            this.blockSize = parseFeedbackBytes(smode, strings[35].length(), 8);
            OFBMode ofb = new OFBMode(this.blockSize);
            ofb.init(core);
            this.engine = ofb;
        } else if (upperMode.equals(strings[33])) {
            this.mode = modeCtr;
            CtrMode ctr = new CtrMode();
            ctr.init(core);
            this.engine = ctr;
        } else if (upperMode.equals(strings[9])) {
            this.mode = modePcbc;
            PCBCMode pcbc = new PCBCMode();
            pcbc.init(core);
            this.engine = pcbc;
        } else {
            throw new NoSuchAlgorithmException(strings[32] + smode
                                               + strings[30]);
        }
    }

    /**
     * Returns the feedback size in bytes. With nothing after the prefix the result is max; a
     * suffix of 16 gives 2, while 12 fails the multiple-of-8 test and 128 fails because 16 exceeds
     * max.
     */
    private static int parseFeedbackBytes(String smode, int prefix, int max)
    throws NoSuchAlgorithmException {
        // default to the full block when no bit count follows the prefix.
        int fb = max; 
        if (smode.length() > prefix) {
            int bitfb = 0;
            try {
                // The original string is parsed rather than its upper-cased copy, which makes no
                // difference for digits; a suffix that is not a number is reported as
                // NoSuchAlgorithmException.
                bitfb = Integer.valueOf(smode.substring(prefix));
                fb = bitfb >> 3;
            } catch (NumberFormatException e) {
                throw new NoSuchAlgorithmException(strings[27] + smode + strings[5]);
            }
            if (bitfb % 8 != 0 || fb > max) {
                throw new NoSuchAlgorithmException(strings[28] + smode);
            }
        }
        return fb;   
    } 

    protected void engineSetPadding(String spadding)
    throws NoSuchPaddingException {
        if (spadding == null)
            throw new NoSuchPaddingException(strings[11]);
        // strings[6] turns padding off and strings[12] selects AnsiX923Padding for 8-byte blocks.
        // For strings[4] no new object is created, so whatever padding is already set stays in
        // place.
        if (spadding.equalsIgnoreCase(strings[6])) {
            this.padding = null;
        } else if (spadding.equalsIgnoreCase(strings[12])) {
            this.padding = new AnsiX923Padding(8);
        } else if (spadding.equalsIgnoreCase(strings[4])) {
            // In PCBC or CTS mode this name clears the padding and throws, and the message names
            // the current mode.
            if (this.engine != null && (this.mode == modePcbc || this.mode
                                         == modeCts)) {
                this.padding = null;
                throw new NoSuchPaddingException((this.mode == modePcbc ?
                                                  strings[9] : strings[10])
                                                 + strings[8]);
            }
        } else {
            throw new NoSuchPaddingException(strings[7] + spadding
                                             + strings[5]);
        }
    }

    /**
     * The result is 8 in every mode, including CFB or OFB with a shorter feedback size.
     */
    protected int engineGetBlockSize() {
        return 8;
    }

    /**
     * Decryption and unpadded operation report buffered plus new bytes; padded encryption adds the
     * padding length. Example with 2-byte CFB feedback, feedbackRemain 8 and 13 available bytes:
     * 13 + 8 - (5 % 8) = 16.
     */
    protected int engineGetOutputSize(int inputLen) {
        int available = this.buffered + inputLen;
        if (this.padding == null)
            return available;
        if (this.decrypting)
            return available;

        if (this.blockSize != 8) {
            if (available < this.feedbackRemain) {
                return this.feedbackRemain;
            } else {
                return available + 8 - (available
                                          - this.feedbackRemain) % 8;
            }
        }

        return available + this.padding.padLength(available);
    }

    /**
     * Every engine other than ECB is cast to FeedbackCipher, so each non-ECB mode engine has to
     * implement that interface.
     */
    protected byte[] engineGetIV() {
        if (this.mode == modeEcb)
            return null;
        return ((FeedbackCipher) this.engine).getIV();
    }

    /**
     * The IV is wrapped in an IvParameterSpec and loaded into AlgorithmParameters for algorithm
     * strings[21] from provider strings[20]; a lookup or init failure becomes a RuntimeException.
     */
    protected java.security.AlgorithmParameters engineGetParameters() {

        if (this.mode == modeEcb)
            return null;
        byte[] iv = engineGetIV();
        if (iv == null)
            return null;
        IvParameterSpec ps = new IvParameterSpec(iv);

        AlgorithmParameters ap = null;
        try {
            ap = AlgorithmParameters.getInstance(strings[21],
                                                 strings[20]);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(strings[18]);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(strings[18]);
        }
        try {
            ap.init(ps);
        } catch (InvalidParameterSpecException e) { 
            throw new RuntimeException(strings[19]);
        }

        return ap;
    }

    /**
     * Without parameters, decrypting or unwrapping is allowed only in ECB, because every other
     * mode would need the IV used to encrypt, and this overload can only make a new one.
     */
    protected void engineInit(int opcode, Key key,
                              java.security.SecureRandom random)
    throws InvalidKeyException {
        if (opcode == Cipher.DECRYPT_MODE
                || opcode == Cipher.UNWRAP_MODE) {
            if (this.mode == modeEcb) {
                this.decrypting = true;
            } else {
                throw new InvalidKeyException(strings[17]);
            }
        } else
            this.decrypting = false;

        if (key == null)
            throw new NullPointerException();

        // Re-initialising throws away any partial data and feedback position left by an earlier
        // operation.
        this.buffered = 0;
        this.feedbackRemain = 8;

        if (this.mode == modeEcb) {
            this.engine.init(key);
            this.core.setDirection(!this.decrypting);
        } else {
            // CTR always runs the core in the encrypt direction, because decryption XORs the same
            // encrypted counter stream.
            if (this.mode == modeCtr) {
                this.decrypting = false;
            }

            // generate a fresh IV.
            byte[] iv = new byte[8];
            // The generated IV is only available afterwards through engineGetIV or
            // engineGetParameters, so the caller must fetch it to decrypt later.
            java.security.SecureRandom sr = random;
            if (sr == null)
                sr = new java.security.SecureRandom();
            sr.nextBytes(iv);

            IvParameterSpec ps;
            ps = new IvParameterSpec(iv);
            try {
                this.engine.init(key, ps);
                this.core.setDirection(!this.decrypting);
            } catch (InvalidAlgorithmParameterException iape) {
                // not expected with a generated IV.
            }
        }
    }

    /**
     * Decryption is accepted with parameters in any mode, but without them only in ECB, so the
     * branches below that run without params handle encryption or ECB decryption only.
     */
    protected void engineInit(int opcode, Key key,
                              AlgorithmParameterSpec params,
                              java.security.SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (opcode == Cipher.DECRYPT_MODE
                || opcode == Cipher.UNWRAP_MODE) {
            if (this.mode == modeEcb || params != null) {
                this.decrypting = true;
            } else {
                throw new InvalidAlgorithmParameterException(strings[17]);
            }
        } else
            this.decrypting = false;

        if (key == null)
            throw new NullPointerException();

        this.buffered = 0;
        this.feedbackRemain = 8;

        if (this.mode == modeEcb) {
            this.engine.init(key);
            this.core.setDirection(!this.decrypting);
        } else {

            if (this.mode == modeCtr)
                this.decrypting = false;

            // CFB and OFB always run the core in the encrypt direction.
            if (params != null) {
                // IvParameterSpec is the only accepted spec; any other spec type is rejected
                // before the engine is touched.
                if (params instanceof IvParameterSpec) {
                    this.engine.init(key, (IvParameterSpec) params);
                } else {
                    throw new InvalidAlgorithmParameterException(strings[16]);
                }
                if (this.mode != modeCfb && this.mode != modeOfb)
                    this.core.setDirection(!this.decrypting);
                else
                    this.core.setDirection(true);
            } else if (random == null) {
                this.engine.init(key);
                if (this.mode != modeCfb && this.mode != modeOfb)
                    this.core.setDirection(!this.decrypting);
                else
                    this.core.setDirection(true);
            } else {
                // generate the IV from the caller's random source.
                byte[] iv = new byte[8];
                random.nextBytes(iv);
                IvParameterSpec ps;
                ps = new IvParameterSpec(iv);
                this.engine.init(key, ps);
                if (this.mode != modeCfb && this.mode != modeOfb)
                    this.core.setDirection(!this.decrypting);
                else
                    this.core.setDirection(true);
            }
        }
    }

    protected void engineInit(int opcode, Key key,
                              java.security.AlgorithmParameters params,
                              java.security.SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException {

        IvParameterSpec ps = null;
        if (params != null) {
            try {
                // The IV spec is pulled out of the AlgorithmParameters and passed to the spec
                // overload; null params arrive there as a null spec, so that overload's rules for
                // missing IVs apply.
                ps = params.getParameterSpec(IvParameterSpec.class);
            } catch (InvalidParameterSpecException ipse) {
                throw new InvalidAlgorithmParameterException(strings[16]);
            }
        }
        engineInit(opcode, key, ps, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        byte[] retval = null;
        try {
            // engineGetOutputSize can be larger than what an update actually emits, because it
            // counts bytes that stay buffered. The result is trimmed to the real count, and it is
            // null if the inner call throws ShortBufferException.
            byte[] out = new byte[engineGetOutputSize(inputLen)];
            int actual = engineUpdate(input, inputOffset, inputLen, out, 0);
            if (actual == out.length)
                retval = out;
            else {
                retval = new byte[actual];
                System.arraycopy(out, 0, retval, 0, actual);
            }
        } catch (ShortBufferException e) {
        }
        return retval;
    }

    /**
     * Processes only whole feedback-sized blocks. Example in CBC with no holdback: 5 buffered
     * bytes and 12 new ones give avail 17 and needed 16, using 5 buffered and 11 new bytes, and
     * the last 1 byte is kept.
     */
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                               byte[] output, int outputOffset)
    throws ShortBufferException {

        int avail = this.buffered + inputLen - this.holdback;
        // If padding, always hold back an extra 8 bytes if decrypting.
        if (this.padding != null && this.decrypting)
            avail -= 8;
        int needed = 0;
        if (avail > 0) {
            // only whole blocks are processed here.
            needed = avail - (avail % this.blockSize);
        }
        // ensure we have an appropriately-sized output array.
        if (output == null || output.length - outputOffset < needed)
            throw new ShortBufferException(strings[1] + needed + strings[0]);

        if (needed != 0) {
            byte[] inputField = new byte[needed];
            // reassemble the input field out of leftover-bytes + input param.
            int usedFromInput = needed - this.buffered;
            int usedFromBuffer = this.buffered;
            // When the reserve makes needed smaller than what is buffered, only part of the buffer
            // is used. Example: 15 buffered and 2 new bytes while unpadding give avail 9 and
            // needed 8, all 8 from the buffer, leaving 7 that are shifted forward and then joined
            // by the 2 new bytes.
            if (usedFromInput < 0) {
                usedFromInput = 0;
                usedFromBuffer = needed;
            }
            if (this.buffered != 0)
                System.arraycopy(this.buffer, 0, inputField, 0, usedFromBuffer);

            if (usedFromInput > 0)
                System.arraycopy(input, inputOffset, inputField, 
                                 usedFromBuffer, usedFromInput);

            try {
                if (this.decrypting)
                    this.engine.decrypt(inputField, 0, needed,
                                        output, outputOffset);
                else
                    this.engine.encrypt(inputField, 0, needed, output,
                                        outputOffset);
            } catch (IllegalBlockSizeException e) {
            }

            // With a short feedback size, feedbackRemain follows the position within the current
            // 8-byte span. Example with 2-byte feedback: 6 bytes take it from 8 to 2, then 4 more
            // give 8 - ((4 - 2) % 8) = 6.
            if (this.blockSize != 8) {
                if (needed < this.feedbackRemain) {
                    this.feedbackRemain -= needed;
                } else {
                    this.feedbackRemain = 8 - ((needed
                                                  - this.feedbackRemain) % 8);
                }
            }
            inputLen -= usedFromInput;      // bytes to copy to buffer.
            inputOffset += usedFromInput;   // relocate the pointer
            outputOffset += needed;
            // After this step, buffered counts only the unused tail of the buffer, which the next
            // line moves to index 0 so the new input can be appended after it.
            this.buffered -= usedFromBuffer;  // bytes to remove from buffer.
            // if we were able to leave some waste in the buffer, shift it out.
            if (this.buffered > 0) {
                System.arraycopy(this.buffer, usedFromBuffer,
                                 this.buffer, 0, this.buffered);
            }
        }
        // Input bytes not taken into a block are appended to the buffer for the next update or the
        // final call.
        if (inputLen > 0)
            System.arraycopy(input, inputOffset, this.buffer,
                             this.buffered, inputLen);
        this.buffered += inputLen;

        return (needed < 0) ? 0 : needed;
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException {
        byte[] retval = null;
        try {
            // Unpadding can leave fewer bytes than the estimate, so the result is copied into an
            // array of exactly that length; it is null if ShortBufferException is thrown.
            byte[] out = new byte[engineGetOutputSize(inputLen)];
            int actual = engineDoFinal(input, inputOffset, inputLen,
                                       out, 0);
            if (actual < out.length) {
                retval = new byte[actual];
                if (actual != 0)
                    System.arraycopy(out, 0, retval, 0, actual);
            } else {
                retval = out;
            }
        } catch (ShortBufferException e) {
        }
        return retval;
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
                                byte[] output, int outputOffset)
    throws IllegalBlockSizeException, ShortBufferException,
           BadPaddingException {

        int leftover = this.buffered + inputLen;
        int needed = leftover;
        int padLen = 0;
        // With a short feedback size, the feedback position moves past the final bytes, and the
        // padding fills the rest of that 8-byte span. Example: feedbackRemain 8 and 5 leftover
        // bytes give 3 bytes of padding; exactly 8 leftover bytes give 8.
        if (this.blockSize != 8) {
            // advance the feedback position past the remaining bytes.
            if (leftover < this.feedbackRemain) {
                this.feedbackRemain -= leftover;
            } else {
                this.feedbackRemain = 8 - ((leftover
                                            - this.feedbackRemain) % 8);
            }
            padLen = this.feedbackRemain;
        } else if (this.padding != null)
            padLen = this.padding.padLength(leftover);

        // feedbackRemain differs from 8 only with a short feedback size, so this check applies
        // only to padded CFB or OFB decryption whose total input does not end on an 8-byte
        // boundary.
        if (this.feedbackRemain > 0 && this.feedbackRemain != 8
                && this.padding != null && this.decrypting) {
            // padded input must end on a full 8 byte block when decrypting.
            throw new IllegalBlockSizeException(strings[26]);
        }

        if (!this.decrypting && this.padding != null)
            needed += padLen;

        // When decrypting with padding, the final length is only known after
        // unpadding, so the output size is checked again later.
        if (output == null || (output.length - outputOffset < needed) &&
                (!this.decrypting || this.padding == null)) {
            throw new ShortBufferException(strings[25]
                                            + (output.length - outputOffset)
                                            + strings[23] + needed
                                            + strings[22]);
        }

        byte[] inputField = null;
        byte[] temp = null;
        int actual;
        // Encrypting with padding joins the buffer and the input into one array of the padded
        // size, fills the padding at offset leftover, and encrypts it all. Example: 13 leftover
        // bytes plus 3 padding bytes make 16.
        if (this.padding != null && !this.decrypting) {    // add the padding.
            inputField = new byte[needed];
            if (this.buffered != 0)
                System.arraycopy(this.buffer, 0, inputField, 0, this.buffered);
            if (inputLen != 0)
                System.arraycopy(input, inputOffset, inputField,
                                 this.buffered, inputLen);
            this.padding.padWithLen(inputField, leftover, padLen);
            actual = cryptBlocks(inputField, 0, output, outputOffset, needed);
        } else {
            // inputField is a separate array just to accommodate unpadding.
            inputField = output;
            int inputFieldOffset = outputOffset;
            // but if not unpadding, we can use output directly for both arrays.
            if (this.padding != null) {
                // When unpadding, the plaintext goes into a scratch array the size of the input,
                // so the padding bytes never need room in the caller's output.
                inputField = new byte[leftover];
                inputFieldOffset = 0;
            }
            // With nothing buffered the input is processed straight from the caller's array;
            // otherwise temp joins the buffered bytes and the new input.
            if (this.buffered == 0) {
                actual = cryptBlocks(input, inputOffset, inputField,
                                     inputFieldOffset, inputLen);
            } else {
                temp = new byte[leftover];
                System.arraycopy(this.buffer, 0, temp, 0, this.buffered);
                if (inputLen != 0)
                    System.arraycopy(input, inputOffset,
                                     temp, this.buffered, inputLen);
                actual = cryptBlocks(temp, 0, inputField, inputFieldOffset,
                                     leftover);
            }
        }
        if (this.decrypting && this.padding != null) {
            int newActual;
            // unpad returns the length without padding, and a negative result is treated as bad
            // padding.
            if ((newActual = this.padding.unpad(inputField, 0, actual)) < 0) {
                throw new BadPaddingException(strings[24]);
            }
            actual = newActual;
            // The output size is checked again here because the true plaintext length is known
            // only after unpadding.
            if (output.length - outputOffset < actual) {
                throw new ShortBufferException(strings[25]
                                                + (output.length - outputOffset)
                                                + strings[23] + actual
                                                + strings[22]);
            }
            // copy the unpadded result into the output.
            for (int i = 0; i < actual; i++) {
                output[outputOffset + i] = inputField[i];
            }
        }

        // Buffering and feedback position are cleared so the object is ready for the next
        // operation; holdback belongs to the mode and is kept.
        this.buffered = 0;
        this.feedbackRemain = 8;
        // reset the mode engine for the next operation.
        if (this.mode != modeEcb) {
            ((FeedbackCipher) this.engine).reset();  
        }
        return actual;
    }

    /**
     * Returns inputLen, or 0 for null or empty input. Lengths that are not whole blocks pass only
     * in CFB, OFB, CTR and CTS; otherwise, for example 13 bytes in CBC, it throws with a message
     * that depends on whether padding is set.
     */
    private int cryptBlocks(byte[] input, int inputOffset, byte[] output,
                            int outputOffset, int inputLen)
    throws IllegalBlockSizeException {

        if (input == null || inputLen == 0) {
            return 0;
        }
        // Partial blocks are only accepted by the CFB, OFB, CTR and CTS modes.
        if (this.mode == modeCfb || this.mode == modeOfb
                || this.mode == modeCtr || this.mode == modeCts
                || inputLen % this.blockSize == 0) {

            if (this.decrypting)
                this.engine.decryptFinal(input, inputOffset, inputLen,
                                         output, outputOffset);
            else
                this.engine.encryptFinal(input, inputOffset, inputLen,
                                         output, outputOffset);
        } else {
            if (this.padding != null) {
                throw new IllegalBlockSizeException(strings[15]
                                                     + this.blockSize
                                                     + strings[13]);
            } else {
                throw new IllegalBlockSizeException(strings[14]
                                                     + this.blockSize
                                                     + strings[13]);
            }
        }
        return inputLen;
    }

    protected int engineGetKeySize(Key key)
    throws InvalidKeyException {
        // An 8-byte DES key carries 56 effective key bits, because each byte holds one parity bit.
        if (key.getEncoded().length != 8) {
            throw new InvalidKeyException();
        }
        return 56;
    }

    /**
     * Wrapping encrypts the key's encoded form in one final call, so the cipher must have been
     * initialised for encryption or wrapping. A key with no encoding is rejected, and a
     * BadPaddingException leaves the result null.
     */
    protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException {
        byte[] retval = null;
        try {
            byte[] encoded = key.getEncoded();
            if (encoded == null || encoded.length == 0)
                throw new InvalidKeyException(strings[29]);
            retval = engineDoFinal(encoded, 0, encoded.length);
        } catch (BadPaddingException bpe) {
        }
        return retval;
    }

    protected Key engineUnwrap(byte[] wrappedKey, String algorithm,
                               int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] encoded;
        try {
            // Padding or block-size failures while decrypting the wrapped bytes are reported as
            // InvalidKeyException.
            encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (javax.crypto.BadPaddingException bpe) {
            throw new InvalidKeyException();
        } catch (javax.crypto.IllegalBlockSizeException ibse) {
            throw new InvalidKeyException();
        }

        Key result = null;
        // The decrypted bytes are rebuilt by ConstructKeys for the requested key type; any type
        // other than the three listed returns null.
        switch (wrappedKeyType) {
            case Cipher.PUBLIC_KEY :
                result = ConstructKeys.generatePublicKey(encoded, algorithm);
                break;

            case Cipher.PRIVATE_KEY :
                result = ConstructKeys.generatePrivateKey(encoded, algorithm);
                break;

            case Cipher.SECRET_KEY :
                result = ConstructKeys.generateSecretKey(encoded, algorithm);
                break;
        }
        return result;
    }

    /**
     * Message and name table used by index throughout the class; the static initializer below
     * fills it once when the class loads.
     */
    private static final String[] strings;

    static {
        // Each entry is masked with a repeating five-value XOR pattern.
        String[] masked = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "",
        };
        String[] plain = new String[masked.length];
        for (int index = 0; index < masked.length; index++) {
            char[] chars = masked[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                // Each character is XORed with a value picked by its position modulo 5, with the
                // third and fifth positions in each group sharing the same value.
                switch (pos % 5) {
                    case 0:
                        mask = 25;
                        break;
                    case 1:
                        mask = 90;
                        break;
                    case 2:
                        mask = 54;
                        break;
                    case 3:
                        mask = 10;
                        break;
                    default:
                        mask = 54;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            // Interning lets equal table entries share one String instance.
            plain[index] = new String(chars).intern();
        }
        strings = plain;
    }
}
