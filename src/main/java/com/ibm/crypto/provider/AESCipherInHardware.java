/*
 * Implements an AES CipherSpi that buffers caller input and hands the cipher work to a mode engine
 * chosen by name. The constructors and engineSetMode pick the engine, the feedback size in
 * blockSize and the CTS holdback, and engineSetPadding picks the padding object; all engines share
 * one CipherState. engineInit then sets the direction, key and IV and resets that state, and it
 * must run before any update. engineUpdate processes only whole units and keeps the rest in
 * buffer. engineDoFinal adds or strips padding, processes what is left and resets the buffer
 * counters; engineWrap and engineUnwrap both go through engineDoFinal.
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
 * <p>
 * This class implements the AES algorithm in several feedback modes.
 * If no mode is specified, it defaults to ECB mode.
 * </p>
 *
 * <p>
 * The input and output block size is 16 bytes.
 * </p>
 */

public final class AESCipherInHardware extends CipherSpi implements AesKeySizes {

    // The state of the cipher
    private byte[] buffer = null;
    /**
     * Unit that engineUpdate rounds its output down to. It stays 16 except in CFB and OFB, where
     * parseFeedbackBytes sets it from the mode suffix; a suffix of 64 bits gives 8 bytes.
     */
    private int blockSize = 0;
    /**
     * Count of bytes held at the front of buffer from earlier update calls and not yet processed.
     * engineInit and engineDoFinal set it back to 0.
     */
    private int bufferedLength = 0;
    /**
     * Bytes engineUpdate always leaves unprocessed for engineDoFinal. It is 17 only after CTS is
     * selected, so at least one full block plus one byte stays buffered for the final step.
     */
    private int holdback = 0;
    // tracks the number of bytes remaining to round out a 16 byte block
    // used in the final stages of CFB and OFB mode.
    private int padRemaining = 16;
    
    // Only non-null if padding is desired and has been set.
    private Padding padding = null;
    
    // The engine of the selected mode.
    private CipherMode engine = null;
    
    /**
     * Holds one of the mode constants below. It decides IV handling in engineInit, the IV and
     * parameter results, and the length checks in processBlocks.
     */
    private int mode;
    /**
     * Set from the opmode in engineInit and forced back to false for CTR. It chooses between the
     * engine's decrypt and encrypt calls, and between stripping and adding padding.
     */
    private boolean decrypting = false;
    
    // Values of mode; ECB is the default
    private static final int ecbMode=0;
    private static final int cbcMode=1;
    private static final int cfbMode=2;
    private static final int ofbMode=3;
    private static final int pcbcMode=4;
    private static final int ctrMode=5;
    private static final int ctsMode=6;
    
    /**
     * CipherState shared by whichever engine is active; each engine receives it through init.
     * engineInit resets it after each key or IV is loaded into the engine.
     */
    private CipherState state;
        
    // constructor
    public AESCipherInHardware() {
    	// Builds the default setup: ECB with Pkcs5Padding over 16-byte blocks. Construction is
    	// refused with a SecurityException when IBMJCE.verifyClass rejects the runtime class. A
    	// NoSuchAlgorithmException thrown along the way is caught, leaving the fields as they were
    	// set before the throw.
    	if (!IBMJCE.verifyClass(getClass())) throw new SecurityException(strings[0]);
        try {
    		initState();
            blockSize = 16;
            // Carry-over area that holds the bytes engineUpdate could not yet process between
            // calls.
            buffer = new byte[32];


            mode = ecbMode;
                
        	ECBMode cipherMode = new ECBMode();
        	
        	// The engine is bound to the shared state before it is used; engineInit later loads
        	// the key into it.
        	cipherMode.init(state);
        	engine = cipherMode;

            padding = new Pkcs5Padding(16);
        } catch (NoSuchAlgorithmException e) { }
    }
    
    /**
     * Takes a mode name and a padding name. It applies the same verifyClass check as the default
     * constructor and lets the two setter methods reject names they do not know.
     */
    public AESCipherInHardware(String transform, String padding) throws NoSuchAlgorithmException, NoSuchPaddingException {
    	if (!IBMJCE.verifyClass(getClass())) throw new SecurityException(strings[0]);
    	
        initState();
        
        blockSize = 16;
        buffer = new byte[32];

        // The ECB name is handled here because engineSetMode returns on that name without building
        // any engine.
        if (transform.equalsIgnoreCase(strings[26])) {
            mode = ecbMode;
        	
        	ECBMode cipherMode = new ECBMode();
        	cipherMode.init(state);
        	engine = cipherMode;
        } else
          engineSetMode(transform);
        
        // Padding is set after the mode, so engineSetPadding can see a CTR or CTS mode and refuse
        // the padding name those modes reject. For this name a Pkcs5Padding is installed directly,
        // because engineSetPadding creates no object for it.
        if (padding.equalsIgnoreCase(strings[15])) {
            this.padding = new Pkcs5Padding(16);
        } else
            engineSetPadding(padding);     
    }

    /**
     * Must run before any engine is built, since every engine's init is handed this state object.
     */
    private void initState() {
    	state = new CipherState();
    }
    
    
    /**
     * Upper-casing with Locale.ENGLISH keeps name matching independent of the default locale. CFB
     * and OFB are matched by prefix so a bit-count suffix may follow; the other names must match
     * exactly. An unknown name throws NoSuchAlgorithmException.
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (mode == null)
            throw new NoSuchAlgorithmException(strings[31]);

        String upperMode = mode.toUpperCase(Locale.ENGLISH);

        // set the engine for the appropriate mode

        if (upperMode.equals(strings[26]))
            return;
        if (upperMode.equals(strings[37])) {
            this.mode = cbcMode;
            
            CBCMode cipherMode = new CBCMode();
        	cipherMode.init(state);
        	engine = cipherMode;
        } else if (upperMode.equals(strings[18])) {
            // CTS gets a 17-byte holdback so engineDoFinal always receives the tail. Its padding
            // is cleared, so engineDoFinal passes the data straight to the engine.
            this.mode = ctsMode;
            
            engine = new CtsMode(state);
            holdback = 17;
            padding = null;
        } else if (upperMode.startsWith(strings[36])) {
            this.mode = cfbMode;
            
            // The suffix is read from the caller's original string, starting after the prefix
            // length. With no suffix the feedback size stays at 16 bytes.
            blockSize = parseFeedbackBytes(mode, strings[36].length(), 16);
            CFBMode cipherMode = new CFBMode(blockSize);
        	cipherMode.init(state);
        	engine = cipherMode;
        } else if (upperMode.startsWith(strings[35])) {
            this.mode = ofbMode;

            blockSize = parseFeedbackBytes(mode, strings[35].length(), 16);
            OFBMode cipherMode = new OFBMode(blockSize);
        	cipherMode.init(state);
        	engine = cipherMode;
        } else if (upperMode.equals(strings[32])) {
            this.mode = pcbcMode;
            
            PCBCMode cipherMode = new PCBCMode();
        	cipherMode.init(state);
        	engine = cipherMode;
        } else if (upperMode.equals(strings[21])) {
            this.mode = ctrMode;
            
            CtrMode cipherMode = new CtrMode();
        	cipherMode.init(state);
        	engine = cipherMode;
        } else
                 throw new NoSuchAlgorithmException(strings[34] + mode + strings[33]);
    }

    /**
     * Turns a bit count after the mode prefix into a byte count of at most maxSize. Suffix "8"
     * gives 8 bits and 1 byte. "12" fails the multiple-of-8 test. "256" gives 32 bytes, which is
     * over 16 and throws. A non-numeric suffix raises NumberFormatException, which is rethrown as
     * NoSuchAlgorithmException. An empty suffix returns maxSize.
     */
    private static int parseFeedbackBytes(String mode, int start, int maxSize) throws NoSuchAlgorithmException {
        int size = maxSize;
        if (mode.length() > start) {
            try {
            	int bits = Integer.valueOf(mode.substring(start));
            	size = bits>>3;
            	
                if (bits%8 != 0 || size > maxSize) {
                    throw new NoSuchAlgorithmException(strings[28] + mode);
                }
            } catch (NumberFormatException e) {
                throw new NoSuchAlgorithmException(strings[27] + mode + strings[19]);
            }
        }
        return size;
    }


    /**
     * A null name throws. The first name clears padding and the second installs AnsiX923Padding
     * over 16 bytes. Any name not in the table throws NoSuchPaddingException.
     */
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        if (padding == null)
            throw new NoSuchPaddingException(strings[16]);
        
        if (padding.equalsIgnoreCase(strings[14])) {
            this.padding = null;
        }
        else if (padding.equalsIgnoreCase(strings[17])) {
            this.padding = new AnsiX923Padding(16);
        }
        else if (padding.equalsIgnoreCase(strings[15])) {
            // the CTR and CTS modes do not allow padding
            if (engine != null) {
                // Padding is nulled before the throw, so a cipher in CTR or CTS mode ends up
                // unpadded even when this call fails.
                if ((mode == ctrMode) || (mode == ctsMode)) {
                    this.padding = null;
                    throw new NoSuchPaddingException(((mode == ctrMode) ? strings[21] : strings[18]) + strings[20]);
                }
            }
        } else {
            throw new NoSuchPaddingException(strings[13] + padding + strings[19]);
        }
    }
    
    /**
     * Reports 16 even when CFB or OFB uses a smaller feedback unit internally.
     */
    protected int engineGetBlockSize() {
        return 16;
    }
    
    /**
     * Output size is input plus buffered bytes when there is no padding or when decrypting. For a
     * 16-byte block size it also adds padding.padLength of that total. In feedback modes it rounds
     * up against padRemaining instead.
     */
    protected int engineGetOutputSize(int inputLen) {
        int length = inputLen + bufferedLength;
        
        if (padding == null)
            return length;
        else if (decrypting)
            return length;
        else if (blockSize != 16) {
            if (length < this.padRemaining) {
                return this.padRemaining;
            }

            // With padRemaining 16 and length 20 this gives 20 + 16 - (4 % 16) = 32. With
            // padRemaining 11 and length 11 it gives 11 + 16 - 0 = 27.
            return length + 16 - ((length-this.padRemaining) % 16);
        } else
            return length + padding.padLength(length);
    }
    
    /**
     * ECB has no IV. Every other mode relies on its engine being a FeedbackCipher that exposes the
     * IV it was given or generated.
     */
    protected byte[] engineGetIV() {
        if (mode == ecbMode)
            return null;
        else
            return ((FeedbackCipher)engine).getIV();
    }
    
    /**
     * Wraps the current IV in an AlgorithmParameters object looked up by the algorithm and
     * provider names in the table. A failed lookup or init is turned into a RuntimeException, and
     * a null IV gives null.
     */
    protected AlgorithmParameters engineGetParameters() {

        if (mode == ecbMode)
            return null;
        byte[] iv = engineGetIV();
    
        if (iv == null)
            return null;
        IvParameterSpec paramSpec = new IvParameterSpec(iv);
        AlgorithmParameters algParams = null;
        
        try {
            algParams = AlgorithmParameters.getInstance(strings[5], strings[6]);
        } catch (NoSuchAlgorithmException e) {
            throw(new RuntimeException(strings[7]));
        } catch (NoSuchProviderException e) {
            throw(new RuntimeException(strings[7]));
        }
        
        try {
            algParams.init(paramSpec);
        } catch (InvalidParameterSpecException e) {
            throw(new RuntimeException(strings[4]));
        }
        
        return algParams;
    }   


    /**
     * With no parameters, decryption or unwrapping is allowed only in ECB, since no IV is
     * supplied. Encryption in a feedback mode gets a fresh random 16-byte IV, which engineGetIV
     * can then return. The direction is checked before the key, so the missing-IV error comes
     * first.
     */
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        
        if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
            // decrypting in a feedback mode needs an IV, which is not given here
            if (mode != ecbMode)
                throw new InvalidKeyException(strings[2]);

            decrypting = true;
        } else {
            decrypting = false;
        }
        
        if (key == null)
            throw new InvalidKeyException(strings[3]);

        // Clears leftovers from any earlier operation, so they are not mixed into data under the
        // new key.
        bufferedLength = 0;
        this.padRemaining = 16;
        
        // if in ECB mode, no need for IV so we can just init without it
        if (mode == ecbMode){
            engine.init(key);
            // The state is reset only after the engine has taken the key, in the same order on
            // every init path.
            state.reset();
        } else {
            // With decrypting false, CTR decryption is also routed through the engine's encrypt
            // calls in update and final.
            if(mode == ctrMode)
                decrypting = false; // ctr does not have Encrypt/Decrypt mode.
            
            byte[] iv = new byte[16];
            SecureRandom r;
            
            // need to create a random to generate the IV
            if (random == null)
                r = new SecureRandom();
            else
                r = random;
            
            // The IV comes from the caller's SecureRandom when one is given, otherwise from a new
            // default instance.
            r.nextBytes(iv);

            IvParameterSpec ivspec = new IvParameterSpec(iv);

            try {
                engine.init(key, ivspec);
                state.reset();
            } catch (InvalidAlgorithmParameterException e) {
                // do nothing
            }
        }
    }

    
    /**
     * For decryption in a non-ECB mode the parameters are required. When parameters are given they
     * must be an IvParameterSpec. Without parameters, an IV is drawn from random when it is
     * supplied; otherwise the engine is initialised with the key alone.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        
        if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
            if ((mode != ecbMode) && (params == null))
                throw new InvalidAlgorithmParameterException(strings[2]);

            decrypting = true;
        } else {
            decrypting = false;
        }
        
        if (key == null)
            throw new InvalidKeyException(strings[3]);

        bufferedLength = 0;
        padRemaining = 16;
        
        // if in ecb mode then we can just init with no IV
        if (mode == ecbMode) {
            engine.init(key);
            state.reset();
        } else {
            if(mode == ctrMode)
                decrypting = false; // ctr does not have Encrypt/Decrypt mode.

            if (params != null) {
                if (!(params instanceof IvParameterSpec))
                    throw new InvalidAlgorithmParameterException(strings[1]);

                engine.init(key, (IvParameterSpec)params);
                state.reset();
            } else if (random == null) {
            	engine.init(key);
                state.reset();
            } else {
                byte[] iv = new byte[16];
                random.nextBytes(iv);
                IvParameterSpec ivspec = new IvParameterSpec(iv);
                engine.init(key, ivspec);
                state.reset();
            }
        }
    }
    
    /**
     * Pulls an IvParameterSpec out of the AlgorithmParameters and delegates to the spec overload.
     * Null params pass on as a null spec, so that overload's decryption rule applies.
     */
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {

        IvParameterSpec ivparams = null;
        
        if (params != null) {
            try {
                ivparams = params.getParameterSpec(IvParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(strings[1]);
            }
        }

        engineInit(opmode, key, ivparams, random);
    }
    
    /**
     * Sizes a scratch array with engineGetOutputSize, then trims it to the count actually written.
     * Holdback and buffering can make that count smaller. A ShortBufferException is caught, in
     * which case null is returned.
     */
    protected byte[] engineUpdate(byte[] input, int offset, int length) {
        byte[] output = null;
        try {
            byte[] temp = new byte[engineGetOutputSize(length)];
            int bytes = engineUpdate(input, offset, length, temp, 0);

            if (bytes != temp.length) {
                output = new byte[bytes];
                System.arraycopy(temp, 0, output, 0, bytes);
            } else
                output = temp;
        } catch (ShortBufferException e) {
            // This should never happen!
        }
                
        return output;
    }
    
    /**
     * Processes as many whole units as the buffered and new bytes allow and keeps the rest in
     * buffer. Example: 5 buffered, 30 new, encrypting with blockSize 16 gives 35, rounded to 32;
     * 27 bytes come from input and 3 are buffered. Decrypting with padding gives 35 - 16 = 19,
     * rounded to 16, so 19 bytes wait for engineDoFinal.
     */
    protected int engineUpdate(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws ShortBufferException {
        int outLen = length + bufferedLength - holdback;
        // When padding will be stripped, one full block is held back so engineDoFinal has the
        // final padded block to check.
        if ((padding != null) && decrypting)
            outLen -= 16;
        
        if (outLen > 0)
            outLen -= (outLen%blockSize);
        else
            outLen = 0;
        
        // The size check runs before any field changes, so a ShortBufferException leaves the
        // buffered data intact.
        if ((output == null) || ((output.length - outOffset) < outLen))
            throw new ShortBufferException(strings[29] + outLen + strings[30]);
        
        if (outLen != 0) {
            byte[] inbuf = new byte[outLen];
            // Buffered bytes go first, then input fills the rest. If outLen is smaller than
            // bufferedLength, only outLen buffered bytes are used and no input is taken.
            int fromInput=outLen-bufferedLength;
            int fromBuffer=bufferedLength;
            
            if (fromInput < 0){
                fromInput = 0;
                fromBuffer = outLen;
            }
            
            if (bufferedLength != 0)
                System.arraycopy(buffer, 0, inbuf, 0, fromBuffer);
            if (fromInput > 0)
                System.arraycopy(input, inOffset, inbuf, fromBuffer, fromInput);

            try {
                if (decrypting)
                    engine.decrypt(inbuf, 0, outLen, output, outOffset);
                else
                    engine.encrypt(inbuf, 0, outLen, output, outOffset);
            } catch (IllegalBlockSizeException e) {
                // outLen is a multiple of blockSize here
            }
            
            // Tracks how far the stream is from the next 16-byte boundary. From padRemaining 16,
            // outLen 5 leaves 11; a further outLen 20 gives 16 - ((20 - 11) % 16) = 7. Landing
            // exactly on a boundary yields 16, not 0.
            if (blockSize != 16) {
                if (outLen < padRemaining) {
                    padRemaining -= outLen;
                } else {
                    padRemaining = 16-((outLen-padRemaining)%16);
                }
            }

            length -= fromInput;
            inOffset += fromInput;
            outOffset += outLen;

            // Unused buffered bytes are shifted to the front, so buffer always starts with the
            // oldest pending byte.
            bufferedLength -= fromBuffer;
            if(bufferedLength > 0) {
                System.arraycopy(buffer, fromBuffer, buffer, 0, bufferedLength);
            }
        }
        
        // Whatever input was not processed is appended after the remaining buffered bytes.
        if (length > 0) {
            System.arraycopy(input, inOffset, buffer, bufferedLength, length);
        }
                
        
        bufferedLength += length;

        return (outLen<0)?0:outLen;            
    }


    /**
     * Allocates with engineGetOutputSize and trims to the bytes produced; a result of zero bytes
     * gives an empty array. A ShortBufferException is caught and leaves the result null.
     */
    protected byte[] engineDoFinal(byte[] input, int offset, int length) throws IllegalBlockSizeException, BadPaddingException {
        
        byte[] output = null;
        try {
            byte[] temp = new byte[engineGetOutputSize(length)];
            int bytes = engineDoFinal(input, offset, length, temp, 0);

            if (bytes < temp.length) {
                output = new byte[bytes];
                if (bytes != 0)
                    System.arraycopy(temp, 0, output, 0, bytes);
            } else
                output = temp;
            
        } catch (ShortBufferException e) {
            // this should never happen
        }

        return output;
    }
    
    /**
     * Finishes the operation on buffered plus new bytes. When encrypting, it pads, then processes
     * everything. When decrypting with padding, it processes into scratch space, unpads, then
     * copies. The buffer, padRemaining and any feedback engine are reset before returning the byte
     * count.
     */
    protected int engineDoFinal(byte[] input, int offset, int length, byte[] output, int outOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        // if in cfb or ofb mode, the padding length cannot be 0. Therefore,
        // if the data didn't overflow the full block size, then we need to
        // set the padding value to the latest known pad remainder. this value
        // is calculated in the update method. 
        
        int totalLen = bufferedLength + length;
        int outputLen = totalLen;
        
        int padLen = 0;
        
        // Applies the same boundary tracking as engineUpdate to the final total. From padRemaining
        // 16 with totalLen 5, padRemaining becomes 11, so padLen is 11 and 16 bytes are produced.
        if (blockSize != 16) {
            if (totalLen < padRemaining) {
                padRemaining -= totalLen;
            } else {
                padRemaining = 16-((totalLen-padRemaining)%16);
            }
            
            // need to do it this way in the case that padRemaining==16
            padLen = padRemaining;
        } else if (padding != null) {
            padLen = padding.padLength(totalLen);
        }
        
        // padRemaining is changed only when blockSize is not 16, so this check applies to CFB and
        // OFB. Decrypting padded data that does not end on a 16-byte boundary is rejected.
        if ((padRemaining > 0) && (padRemaining != 16) &&
            (padding != null) && decrypting) {
            throw new IllegalBlockSizeException(strings[11]);
        }
            
        
        if (!decrypting && (padding!=null))
            outputLen += padLen;

        // A null output is reported as zero bytes available.
        if (output == null)
            throw new ShortBufferException(strings[8] + 0 + strings[9] + outputLen + strings[10]);

        // if the output length can't handle all the data, then we have a problem...unless we're unpadding
        // the decrypted data which requires an extra buffer, then this is ok.        
        if (((output.length - outOffset) < outputLen) && !(decrypting && (padding!=null))) {
            // The check is skipped when unpadding, because the padded plaintext goes to scratch
            // space first and its real length is known only afterwards.
            throw new ShortBufferException(strings[8] + (output.length - outOffset) + strings[9] + outputLen + strings[10]);
        }

        byte[] unpadded = null; // holds the data before unpadding
        int bytes=0;
        
        // Buffered bytes and input are joined in one array of outputLen bytes. The padding is
        // written in place from totalLen onward, then all of it is processed.
        if ((padding != null) && !decrypting) {
            byte[] temp = new byte[outputLen];
              
            if (bufferedLength != 0)
                System.arraycopy(buffer, 0, temp, 0, bufferedLength);
            if (length != 0)
                System.arraycopy(input, offset, temp, bufferedLength, length);

            padding.padWithLen(temp, totalLen, padLen);

            bytes = processBlocks(temp, 0, output, outOffset, outputLen);
        } else {
            // With no padding the engine writes straight into the caller's output. When decrypting
            // with padding it writes into a scratch array of totalLen bytes.
            unpadded = output;
            int unpaddedOffset = outOffset;
            
            if (padding != null) {
                unpadded = new byte[totalLen];
                unpaddedOffset = 0;
            } 
            // With nothing buffered the input is processed in place, avoiding a copy.
            if (bufferedLength == 0) {
                bytes = processBlocks(input, offset, unpadded, unpaddedOffset, length);
            } else {
                byte[] temp = new byte[totalLen];
                System.arraycopy(buffer, 0, temp, 0, bufferedLength);

                if (length != 0)
                    System.arraycopy(input, offset, temp, bufferedLength, length);
                // Note: length is now totalLen
                bytes=processBlocks(temp, 0, unpadded, unpaddedOffset, totalLen);
            }
        }
                
        if (decrypting && (padding != null)) {
            // unpad returns the plaintext length, and a negative value signals bad padding. The
            // caller's output is checked against that length only here.
            int outlen = padding.unpad(unpadded, 0, bytes);

            if (outlen < 0)
                throw new BadPaddingException(strings[12]);
            
            bytes = outlen;
            
            if ((output.length - outOffset) < bytes) {
                throw new ShortBufferException(strings[8] + (output.length - outOffset) + strings[9] + bytes + strings[10]);
            }

            // copy the decrypted message back into the output byte buffer
            for (int i = 0; i < bytes; i++)
                output[outOffset + i] = unpadded[i];
            
        }
        
        // These resets let the same key be reused for a new operation without calling engineInit
        // again. Non-ECB engines are also reset through FeedbackCipher.
        bufferedLength = 0;
        this.padRemaining = 16;
        if (mode != ecbMode)
            ((FeedbackCipher) engine).reset();
   
        return bytes;
    }
    
    /**
     * Sends one final run of data to the engine's final methods and returns data_len as the output
     * length. Null input or zero length returns 0 without calling the engine. ECB, CBC and PCBC
     * need a multiple of blockSize; CFB, OFB, CTR and CTS accept any length.
     */
    private int processBlocks(byte[] input, int input_offset,
                              byte[] output, int output_offset,
                              int data_len) throws IllegalBlockSizeException {
        if (input == null || data_len == 0)
            return 0;

        if ((mode != cfbMode) && (mode != ofbMode) && (mode != ctrMode) && (mode != ctsMode)) {   
            // The message differs depending on whether padding is set.
            if (data_len%blockSize != 0) {
                // if padding != null, then we get here only if decrypting.
                if (padding != null)
                   throw new IllegalBlockSizeException(strings[23] + blockSize + strings[22]);
                else
                    throw new IllegalBlockSizeException(strings[24] + blockSize + strings[22]);
            }
        }
        
        if (decrypting)
            engine.decryptFinal(input, input_offset, data_len, output, output_offset);
        else
            engine.encryptFinal(input, input_offset, data_len, output, output_offset);
        
        return data_len;
    }

    
    /**
     * Encrypts the key's encoded bytes in one engineDoFinal call, so the cipher must be
     * initialised for encryption or wrapping. A missing or empty encoding throws
     * InvalidKeyException. A BadPaddingException is caught, leaving the result null.
     */
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] output = null;
        
        try {
            byte[] ekey = key.getEncoded();

            if (ekey == null || ekey.length == 0)
                throw new InvalidKeyException(strings[38]);
            else {
                output = engineDoFinal(ekey, 0, ekey.length);
            }
        } catch (BadPaddingException e) {
            // ignored
        }
        
        return output;
    }

    
    /**
     * Decrypts the wrapped bytes with engineDoFinal and rebuilds a key of the requested type
     * through ConstructKeys. Padding and block-size failures become InvalidKeyException with no
     * message. A type other than secret, public or private returns null.
     */
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        Key returnValue = null;
        byte[] decryptedKey = null;
    
        try {
            decryptedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw(new InvalidKeyException());
        } catch (IllegalBlockSizeException e) {
            throw(new InvalidKeyException());
        }
        
        switch (wrappedKeyType) {
            case Cipher.SECRET_KEY: returnValue = ConstructKeys.generateSecretKey(decryptedKey, wrappedKeyAlgorithm);
                                    break;
            case Cipher.PUBLIC_KEY: returnValue = ConstructKeys.generatePublicKey(decryptedKey, wrappedKeyAlgorithm);
                                    break;
            case Cipher.PRIVATE_KEY: returnValue = ConstructKeys.generatePrivateKey(decryptedKey, wrappedKeyAlgorithm);
                                     break;
        }
        
        return returnValue;
    }
    
    /**
     * Returns the key size in bits once CipherState accepts the byte length; a 32-byte encoding
     * gives 256.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        byte[] encKey = key.getEncoded();
    
        if (!CipherState.isValidKeySize(encKey.length)) {
            throw new InvalidKeyException(strings[25] + encKey.length + strings[22]);
        }
            
        // otherwise its okay!
        return encKey.length * 8;
    }
    
    
    /**
     * Table of 39 messages and names indexed throughout this class, filled once by the static
     * initializer below.
     */
    private static final String strings[];    
    static{
    
        // Decodes the masked message table.
        
        String table[] = new String[39];
        // stringBase is only an alias of table, and every case stores through it into table.
        String stringBase[] = table;
        // Starting at -1 selects the default case on the first pass, which fills index 0.
        int entry=-1;
        String subTable="";
        String subString2="";
        decoding:{
          int iter=0;
          int stringSZ=-1;
            
          while(iter < stringBase.length) {          
            
            // Each character is XORed with one of five constants chosen by its position modulo 5.
            // Positions 0, 5, 10 use the first constant, positions 1, 6, 11 the second, and so on.
            char[] arrayAllocation=subTable.toCharArray();
            stringSZ=arrayAllocation.length;

            for(int i=0;stringSZ>i;i++) {
              char character=arrayAllocation[i];
              int ChRe=0;
              switch(i%5) {
                case 0: ChRe=0x7d;
                        break;
                case 1: ChRe=0x6f;
                        break;
                case 2: ChRe=0x3f;
                        break;
                case 3: ChRe=0x69;
                        break;
                default:ChRe=0x31;
              }
              arrayAllocation[i]=(char)(character^ChRe);
            }
            // Interning makes identical entries share one String instance.
            subString2=new String(arrayAllocation).intern();

            // entry n stores at index n + 1 and moves iter to n + 2. Together with the default
            // case this fills indices 0 to 38 in order, each once.
            switch(entry) {
              case 0: stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=2;
                      subTable="";
                      entry=1;
                      break;
              case 1: stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=3;
                      subTable="";
                      entry=2;
                      break;
              case 2: stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=4;
                      subTable="";
                      entry=3;
                      break;
              case 3: stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=5;
                      subTable="";
                      entry=4;
                      break;
              case 4: stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=6;
                      subTable="";
                      entry=5;
                      break;
              case 5: stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=7;
                      subTable="";
                      entry=6;
                      break;
              case 6: stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=8;
                      subTable="";
                      entry=7;
                      break;
              case 7: stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=9;
                      subTable="";
                      entry=8;
                      break;
              case 8: stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=10;
                      subTable="";
                      entry=9;
                      break;
              case 9: stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=11;
                      subTable="";
                      entry=10;
                      break;
              case 10:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=12;
                      subTable="";
                      entry=11;
                      break;
              case 11:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=13;
                      subTable="";
                      entry=12;
                      break;
              case 12:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=14;
                      subTable="";
                      entry=13;
                      break;
              case 13:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=15;
                      subTable="";
                      entry=14;
                      break;
              case 14:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=16;
                      subTable="";
                      entry=15;
                      break;
              case 15:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=17;
                      subTable="";
                      entry=16;
                      break;
              case 16:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=18;
                      subTable="";
                      entry=17;
                      break;
              case 17:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=19;
                      subTable="";
                      entry=18;
                      break;
              case 18:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=20;
                      subTable="";
                      entry=19;
                      break;
              case 19:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=21;
                      subTable="";
                      entry=20;
                      break;
              case 20:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=22;
                      subTable="";
                      entry=21;
                      break;
              case 21:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=23;
                      subTable="";
                      entry=22;
                      break;
              case 22:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=24;
                      subTable="";
                      entry=23;
                      break;
              case 23:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=25;
                      subTable="";
                      entry=24;
                      break;
              case 24:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=26;
                      subTable="";
                      entry=25;
                      break;
              case 25:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=27;
                      subTable="";
                      entry=26;
                      break;
              case 26:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=28;
                      subTable="";
                      entry=27;
                      break;
              case 27:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=29;
                      subTable="";
                      entry=28;
                      break;
              case 28:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=30;
                      subTable="";
                      entry=29;
                      break;
              case 29:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=31;
                      subTable="";
                      entry=30;
                      break;
              case 30:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=32;
                      subTable="";
                      entry=31;
                      break;
              case 31:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=33;
                      subTable="";
                      entry=32;
                      break;
              case 32:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=34;
                      subTable="";
                      entry=33;
                      break;
              case 33:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=35;
                      subTable="";
                      entry=34;
                      break;
              case 34:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=36;
                      subTable="";
                      entry=35;
                      break;
              case 35:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=37;
                      subTable="";
                      entry=36;
                      break;
              case 36:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=38;
                      subTable="";
                      entry=37;
                      break;
              case 37:stringBase[iter++]=subString2;
                      // After index 38 is stored, the labeled break leaves the loop without
                      // relying on the while test.
                      break decoding;
              default:stringBase[iter++]=subString2;
                      stringBase=table;
                      iter=1;
                      subTable="";
                      entry=0;
            }
          }
        }
        // The filled table is published only after every entry is set, so static uses see a
        // complete table.
        strings = table;
    } //clinit
}
