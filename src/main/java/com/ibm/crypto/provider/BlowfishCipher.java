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

public final class BlowfishCipher extends CipherSpi implements
		KeyAgreementSupport {

	// indicates if we're encrypting (false) or decrypting (true)
	private boolean decrypting;

	// buffers input if input is not large enough to process.
	private byte[] buffer = null;

	private int blockSize; // bytes processed per step

	private int bufferedLength; // amount of buffered input bytes

	private int tailBytes; // input bytes held back by update

	private int padRemaining = 8; // bytes left to complete the current 8-byte block

	private Padding padding; // null implies no padding

	private CipherMode engine;

	private int modeId;

	// constants used to determine mode
	private static final int MODE_ECB = 0;

	private static final int MODE_CBC = 1;

	private static final int MODE_CFB = 2;

	private static final int MODE_OFB = 3;

	private static final int MODE_PCBC = 4;

	private static final int MODE_CTR = 5;

	private static final int MODE_CTS = 6;

	private CipherMode blockCipher;

	/**
	 * Creates a BlowfishCipher that uses the default mode (ECB) and default
	 * padding (PKCS5)
	 */
	public BlowfishCipher() {
		// Verify that the calling module is authorized to create a
		// BlowfishCipher object.
		if (!IBMJCE.verifyClass(getClass()))
			throw new SecurityException(lookupStrings[23]);

		try {
			initCore();
			buffer = new byte[16];
			blockSize = 8;
			modeId = MODE_ECB;
			ECBMode eng = new ECBMode();
			eng.init(blockCipher);
			engine = eng;
			padding = new Pkcs5Padding();
		} catch (NoSuchAlgorithmException nsae) {
		}
	}

	/**
	 * Creates a BlowfishCipher using the specified algorithm and padding
	 * scheme.
	 * 
	 * @exception NoSuchPaddingException
	 *                if the specified padding is not supported.
	 * @exception NoSuchAlgorithmException
	 *                if the specified mode is not supported.
	 */
	public BlowfishCipher(String mode, String padding)
			throws NoSuchAlgorithmException, NoSuchPaddingException {
		// Verify that the calling module is authorized to create a
		// BlowfishCipher object.
		if (!IBMJCE.verifyClass(getClass()))
			throw new SecurityException(lookupStrings[23]);

		initCore();
		buffer = new byte[16];
		blockSize = 8;
		if (mode.equalsIgnoreCase(lookupStrings[24])) {
			modeId = MODE_ECB;
			ECBMode eng = new ECBMode();
			eng.init(blockCipher);
			engine = eng;
		} else {
			engineSetMode(mode);
		}

		if (padding.equalsIgnoreCase(lookupStrings[2])) {
			this.padding = new Pkcs5Padding();
		} else {
			engineSetPadding(padding);
		}
	}

	private void initCore() {
		blockCipher = new BlowfishCore();
	}

	/**
	 * Sets the mode of this BlowfishCipher
	 * 
	 * @param mode
	 *            the name of the mode.
	 * @exception NoSuchAlgorithmException
	 *                if the requested mode is invalid or not supported.
	 */
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (mode == null)
			throw new NoSuchAlgorithmException(lookupStrings[32]);
		String modeTmp = mode.toUpperCase(Locale.ENGLISH);
		if (modeTmp.equals(lookupStrings[24])) {
			return;
		} else if (modeTmp.equals(lookupStrings[34])) {
			modeId = MODE_CBC;
			CBCMode eng = new CBCMode();
			eng.init(blockCipher);
			engine = eng;
		} else if (modeTmp.equals(lookupStrings[1])) {
			modeId = MODE_CTS;
			engine = new CtsMode(blockCipher);
			tailBytes = 9;
			padding = null;
		} else if (modeTmp.startsWith(lookupStrings[33])) {
			modeId = MODE_CFB;
			blockSize = parseFeedbackBytes(mode, lookupStrings[33].length(), 8);
			CFBMode eng = new CFBMode(blockSize);
			eng.init(blockCipher);
			engine = eng;
		} else if (modeTmp.startsWith(lookupStrings[30])) {
			modeId = MODE_OFB;
			blockSize = parseFeedbackBytes(mode, lookupStrings[30].length(), 8);
			OFBMode eng = new OFBMode(blockSize);
			eng.init(blockCipher);
			engine = eng;
		} else if (modeTmp.equals(lookupStrings[35])) {
			modeId = MODE_PCBC;
			PCBCMode eng = new PCBCMode();
			eng.init(blockCipher);
			engine = eng;
		} else if (modeTmp.equals(lookupStrings[5])) {
			modeId = MODE_CTR;
			CtrMode eng = new CtrMode();
			eng.init(blockCipher);
			engine = eng;
		} else
			throw new NoSuchAlgorithmException(lookupStrings[36] + mode
					+ lookupStrings[31]);
	}

	// parse out bit number and calculate byte size
	private static int parseFeedbackBytes(String mode, int i, int defaultVal)
			throws NoSuchAlgorithmException {
		int value = defaultVal;
		if (mode.length() > i) {
			try {
				int val = Integer.valueOf(mode.substring(i)).intValue();
				value = val >> 3;
				if (val % 8 != 0 || value > defaultVal)
					throw new NoSuchAlgorithmException(lookupStrings[9]
							+ mode);
			} catch (NumberFormatException nsae) {
				throw new NoSuchAlgorithmException(lookupStrings[10]
						+ mode + lookupStrings[4]);
			}
		}
		return value;
	}

	/**
	 * Sets the padding of this BlowfishCipher.
	 * 
	 * @param padding
	 *            the name of the padding scheme to use
	 * @exception NoSuchPaddingException
	 *                if the requested padding is unsupported
	 */
	protected void engineSetPadding(String padding)
			throws NoSuchPaddingException {
		if (padding == null)
			throw new NoSuchPaddingException(lookupStrings[6]);
		else if (padding.equalsIgnoreCase(lookupStrings[7])) {
			this.padding = null;
		} else if (padding.equalsIgnoreCase(lookupStrings[3])) {
			this.padding = new AnsiX923Padding(8);
		} else if (padding.equalsIgnoreCase(lookupStrings[2])) {
			if (engine != null
					&& (modeId == MODE_CTR || modeId == MODE_CTS)) {
				this.padding = null;
				throw new NoSuchPaddingException((modeId == MODE_CTR ? lookupStrings[5]
						: lookupStrings[1])
						+ lookupStrings[0]);
			}
		} else {
			throw new NoSuchPaddingException(lookupStrings[8]
					+ padding + lookupStrings[4]);
		}
	}

	/**
	 * Returns the block size in bytes.
	 * 
	 * @return the block size in bytes, or 0 if the underlying cipher is not a
	 *         block cipher.
	 */
	protected int engineGetBlockSize() {
		return 8;
	}

	/**
	 * Returns the length in bytes that an output buffer would need to be in
	 * order to hold the result of the next update or doFinal operation, given
	 * the input length inputLen (in bytes). The actual output length of the
	 * next update or doFinal call may be smaller than the length returned by
	 * this method.
	 * 
	 * @param inputLen
	 *            the input length in bytes
	 * @return the requires output buffer size in bytes.
	 */
	protected int engineGetOutputSize(int inputLen) {
		int len = bufferedLength + inputLen;

		if (padding == null)
			return len;
		else if (decrypting)
			return len;

		if (blockSize != 8) {
			if (len < padRemaining)
				return padRemaining;
			else
				return len + 8 - (len - padRemaining) % 8;
		} else {
			return len + padding.padLength(len);
		}
	}

	/**
	 * Returns the initialization vector (IV) used to initialize the cipher. For
	 * ECB mode, null is always returned.
	 * 
	 * @return the initialization vector (IV) used to initialize the cipher.
	 */
	protected byte[] engineGetIV() {
		return (modeId == MODE_ECB) ? null
				: ((FeedbackCipher) engine).getIV();
	}

	/**
	 * Returns the parameters used with this cipher. For ECB mode, null is
	 * always returned.
	 * 
	 * @return the parameters used with this cipher, or null.
	 * @see AlgorithmParameterSpec
	 */
	protected AlgorithmParameters engineGetParameters() {
		if (modeId == MODE_ECB)
			return null;
		byte[] iv = engineGetIV();
		if (iv == null)
			return null;

		IvParameterSpec spec = new IvParameterSpec(iv);
		AlgorithmParameters params;
		try {
			params = AlgorithmParameters.getInstance(lookupStrings[16],
					lookupStrings[17]);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(lookupStrings[15]);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(lookupStrings[15]);
		}

		try {
			params.init(spec);
		} catch (InvalidParameterSpecException e) {
			throw new RuntimeException(lookupStrings[14]);
		}
		return params;
	}

	/**
	 * Initializes this cipher with a key and a source of randomness. The
	 * default parameter specification is used.
	 * <p>
	 * 
	 * For ECB mode, the default parameters are no parameters. For all other
	 * modes, the default parameters are an IV spec generated using
	 * <b> random </b>, or a new SecureRandom if it is null.
	 * 
	 * @param opmode
	 *            the operation mode of this cipher
	 * @param key
	 *            the key for initialization
	 * @param random
	 *            the source of randomness
	 * @exception InvalidKeyException
	 *                if the key is null, or if decrypting in a mode that
	 *                needs an IV
	 */
	protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
			if (modeId != MODE_ECB) {
				throw new InvalidKeyException(lookupStrings[12]);
			}
			decrypting = true;
		} else {
			decrypting = false;
		}

		if (key == null)
			throw new InvalidKeyException(lookupStrings[11]);
		bufferedLength = 0;
		padRemaining = 8;
		if (modeId == MODE_ECB) {
			engine.init(key);
		} else {
			if (modeId == MODE_CTR)
				decrypting = false;
			// get appropriate random instance
			SecureRandom tmpRan = (random == null) ? new SecureRandom()
					: random;
			byte[] iv = new byte[8];
			tmpRan.nextBytes(iv);
			IvParameterSpec params = new IvParameterSpec(iv);
			try {
				engine.init(key, params);
			} catch (InvalidAlgorithmParameterException ig) {
			}
		}
	}

	/**
	 * For ECB mode, the parameters are ignored. For all other modes, if no
	 * parameters are given, an IV spec is generated from <b> random </b>, if
	 * it is not null.
	 * 
	 * @param opmode
	 *            the operation mode of this cipher
	 * @param key
	 *            the key for initialization
	 * @param params
	 *            the parameters for this cipher
	 * @param random
	 *            the source of randomness
	 * @exception InvalidKeyException
	 *                if the given key is inappropriate for this cipher
	 * @exception InvalidAlgorithmParameterException
	 *                if the given parameters are inappropriate for this cipher
	 */
	protected void engineInit(int opmode, Key key,
			AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
			if (modeId != MODE_ECB && params == null)
				throw new InvalidAlgorithmParameterException(
						lookupStrings[12]);
			decrypting = true;
		} else {
			decrypting = false;
		}

		if (key == null) {
			throw new InvalidKeyException(lookupStrings[11]);
		}

		bufferedLength = 0;
		padRemaining = 8;
		if (modeId == MODE_ECB) {
			engine.init(key);
		} else {
			if (modeId == MODE_CTR)
				decrypting = false;
			// get params or generate random
			if (params != null) {
				if (params instanceof IvParameterSpec) {
					IvParameterSpec ivSpec = (IvParameterSpec) params;
					engine.init(key, ivSpec);
				} else {
					throw new InvalidAlgorithmParameterException(
							lookupStrings[13]);
				}
			} else {
				if (random == null) {
					engine.init(key);
				} else {
					// IV from the given random
					byte[] iv = new byte[8];
					random.nextBytes(iv);
					IvParameterSpec ivSpec = new IvParameterSpec(iv);
					engine.init(key, ivSpec);
				}
			}
		}
	}

	/**
	 * The IV is taken from <b> params </b>, if given; otherwise the cipher is
	 * initialized as with no parameter specification.
	 * 
	 * @param opmode
	 *            the operation mode of this cipher
	 * @param key
	 *            the key for initialization
	 * @param params
	 *            the parameters for this cipher
	 * @param random
	 *            the source of randomness
	 * @exception InvalidKeyException
	 *                if the given key is inappropriate for this cipher
	 * @exception InvalidAlgorithmParameterException
	 *                if the given parameters are inappropriate for this cipher
	 */
	protected void engineInit(int opmode, Key key,
			AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		IvParameterSpec spec = null;
		if (params != null) {
			try {
				spec = params.getParameterSpec(IvParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(
						lookupStrings[13]);
			}
		}
		engineInit(opmode, key, spec, random);
	}

	/**
	 * Continues a multiple-part encryption or decryption operation (depending
	 * on how this cipher was initialized), processing another data part.
	 * <p>
	 * 
	 * The bytes in the <b> input </b> buffer are processed, and the result is
	 * stored in a new buffer.
	 * 
	 * @param input
	 *            the input buffer
	 * @return the new buffer with the enciphered/deciphered results
	 */
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		byte[] output = null;
		try {
			byte[] buf = new byte[engineGetOutputSize(inputLen)];
			// shrink the result if fewer bytes were produced
			int ret = engineUpdate(input, inputOffset, inputLen, buf, 0);
			if (ret != buf.length) {
				byte[] shrunkOut = new byte[ret];
				System.arraycopy(buf, 0, shrunkOut, 0, ret);
				output = shrunkOut;
			} else {
				output = buf;
			}
		} catch (ShortBufferException sbe) {
		}

		return output;
	}

	/**
	 * Continues a multiple-part encryption or decryption operation (depending
	 * on how this cipher was initialized), processing another data part.
	 * <p>
	 * 
	 * The first <b> inputLen </b> bytes in the <b> input </b> buffer, starting
	 * at <b> inputOffset </b>, are processed, and the result is stored in the
	 * <b> output </b> buffer, starting at <b> outputOffset </b>.
	 * 
	 * @param input
	 *            the input buffer
	 * @param inputOffset
	 *            the offset in <b> input </b> where the input starts
	 * @param inputLen
	 *            the input length
	 * @param output
	 *            the buffer for the result
	 * @param outputOffset
	 *            the offset in <b> output </b> where the result is stored
	 * @exception ShortBufferException
	 *                if the given output buffer is too small to hold the result
	 */
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException {
		int encryptSize = bufferedLength + inputLen - tailBytes;

		if (padding != null && decrypting)
			encryptSize -= 8;

		if (encryptSize > 0)
			encryptSize = encryptSize - encryptSize % blockSize;
		else
			encryptSize = 0;

		if (output == null || output.length - outputOffset < encryptSize) {
			throw new ShortBufferException(lookupStrings[25]
					+ encryptSize + lookupStrings[26]);
		}

		if (encryptSize != 0) {
			byte[] block = new byte[encryptSize];

			// leading bytes come from the buffer, the rest from input
			int fromInput = encryptSize - bufferedLength;
			int fromBuffer = bufferedLength;
			if (fromInput < 0) {
				fromInput = 0;
				fromBuffer = encryptSize;
			}
			if (bufferedLength != 0)
				System.arraycopy(buffer, 0, block, 0, fromBuffer);
			if (fromInput > 0)
				System.arraycopy(input, inputOffset, block, fromBuffer, fromInput);

			try {
				if (decrypting)
					engine.decrypt(block, 0, encryptSize, output,
							outputOffset);
				else
					engine.encrypt(block, 0, encryptSize, output,
							outputOffset);
			} catch (IllegalBlockSizeException ig) {
			}
			if (blockSize != 8) {
				if (encryptSize < padRemaining)
					padRemaining -= encryptSize;
				else
					padRemaining = 8 - (encryptSize - padRemaining) % 8;
			}
			inputLen -= fromInput;
			inputOffset += fromInput;
			outputOffset += encryptSize;
			bufferedLength -= fromBuffer;
			if (bufferedLength > 0) {
				// shift remaining buffer (if any) to the left
				System.arraycopy(buffer, fromBuffer, buffer, 0,
						bufferedLength);
			}
		}

		// buffer remaining bytes (if any) in buffer
		if (inputLen > 0)
			System.arraycopy(input, inputOffset, buffer, bufferedLength,
					inputLen);
		bufferedLength += inputLen;

		if (encryptSize < 0)
			encryptSize = 0;

		return encryptSize;
	}

	/**
	 * Encrypts or decrypts data in a single-part operation, or finishes a
	 * multiple-part operation. The data is encrypted or decrypted, depending on
	 * how this cipher was initialized.
	 * <p>
	 * 
	 * The bytes in the <b> input </b> buffer, and any input bytes that may
	 * have been buffered during a previous <b> update </b> operation, are
	 * processed, with padding (if requested) being applied. The result is
	 * stored in a new buffer.
	 * <p>
	 * 
	 * The buffered input is cleared after this call.
	 * 
	 * @param input
	 *            the input buffer
	 * @return the new buffer with the result.
	 * @exception IllegalBlockSizeException
	 *                if the input length (the length of <b> input </b> plus
	 *                buffered input length) must be a multiple of the block
	 *                size (in the case of a block cipher) and it isn't.
	 * @exception BadPaddingException
	 *                if decrypting and the padding bytes are not correct.
	 */
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		byte[] output = null;
		try {
			byte[] buf = new byte[engineGetOutputSize(inputLen)];
			// shrink the result if fewer bytes were produced
			int ret = engineDoFinal(input, inputOffset, inputLen, buf, 0);
			if (ret < buf.length) {
				byte[] newOutput = new byte[ret];
				if (ret != 0)
					System.arraycopy(buf, 0, newOutput, 0, ret);
				output = newOutput;
			} else {
				output = buf;
			}
		} catch (ShortBufferException sbe) {
		}

		return output;
	}

	/**
	 * Encrypts or decrypts data in a single-part operation, or finishes the
	 * previous multiple-part operation (resulting from calls to update). The
	 * data is encrypted or decrypted, depending on how this cipher was
	 * initialized. The first <b> inputLen </b> bytes in the <b> input </b>
	 * buffer, starting at <b> inputOffset </b>, are processed, and the result
	 * is stored in the <b> output </b> buffer, starting at
	 * <b> outputOffset </b>.
	 * <p>
	 * 
	 * The buffered input is cleared after this call.
	 * 
	 * @param input
	 *            the input buffer
	 * @param inputOffset
	 *            the offset in <b> input </b> where the input starts
	 * @param inputLen
	 *            the input length
	 * @param output
	 *            the buffer for the result
	 * @param outputOffset
	 *            the offset in <b> output </b> where the result is stored
	 * @return the number of bytes stored in <b> output </b>
	 * @exception IllegalBlockSizeException
	 *                if the input length (the length of <b> input </b> plus
	 *                buffered input length) must be a multiple of the block
	 *                size (in the case of a block cipher) and it isn't.
	 * @exception ShortBufferException
	 *                if the given output buffer is too small to hold the result
	 * @exception BadPaddingException
	 *                if decrypting and the padding bytes are not correct.
	 */
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
			int outputOffset) throws IllegalBlockSizeException,
			ShortBufferException, BadPaddingException {
		// Note: inputLen may be zero, if entire update is from buffer
		int len = bufferedLength + inputLen;
		int left = len;
		int paddedLen = 0;
		if (blockSize != 8) {
			if (len < padRemaining)
				padRemaining -= len;
			else
				padRemaining = 8 - (len - padRemaining) % 8;
			paddedLen = padRemaining;
		} else {
			if (padding != null) {
				paddedLen = padding.padLength(len);
			}
		}

		// a partial final block cannot be unpadded
		if (padRemaining > 0 && padRemaining != 8 && padding != null
				&& decrypting) {
			throw new IllegalBlockSizeException(lookupStrings[21]);
		}

		if (!decrypting && padding != null) {
			left += paddedLen;
		}

		if (output == null || (output.length - outputOffset < left)
				&& !(decrypting && padding != null)) {
			throw new ShortBufferException(lookupStrings[20]
					+ (output.length - outputOffset) + lookupStrings[19]
					+ left + lookupStrings[22]);
		}

		if (padding != null && !decrypting) {
			// pad prior to encryption step
			byte[] fin = new byte[left];
			if (bufferedLength != 0)
				System.arraycopy(buffer, 0, fin, 0, bufferedLength);
			if (inputLen != 0)
				System.arraycopy(input, inputOffset, fin,
						bufferedLength, inputLen);
			padding.padWithLen(fin, len, paddedLen);
			// process
			left = processBlocks(fin, 0, output, outputOffset, left);
		} else {
			// unpadded output or process decrypted data
			byte[] tempOutput = output;
			int tempOffset = outputOffset;
			if (padding != null) {
				// unpadded prelim
				tempOutput = new byte[len];
				tempOffset = 0;
			}
			// encrypt/decrypt
			if (bufferedLength == 0) {
				left = processBlocks(input, inputOffset, tempOutput,
						tempOffset, inputLen);
			} else {
				// copy all input into one buffer
				byte[] fin = new byte[len];
				System.arraycopy(buffer, 0, fin, 0, bufferedLength);
				if (inputLen != 0)
					System.arraycopy(input, inputOffset, fin,
							bufferedLength, inputLen);
				left = processBlocks(fin, 0, tempOutput, tempOffset, len);
			}

			if (decrypting && padding != null) {
				// unpad
				int start = padding.unpad(tempOutput, 0, left);
				if (start >= 0) {
					left = start;
				} else {
					throw new BadPaddingException(lookupStrings[18]);
				}
				// out should not be null
				if (output.length - outputOffset < left) {
					throw new ShortBufferException(lookupStrings[20]
							+ (output.length - outputOffset)
							+ lookupStrings[19] + left
							+ lookupStrings[22]);
				}
				for (int i = 0; i < left; i++)
					output[outputOffset + i] = tempOutput[i];
			}
		}

		// reset our state
		bufferedLength = 0;
		padRemaining = 8;
		if (modeId != MODE_ECB)
			((FeedbackCipher) engine).reset();

		return left;
	}

	// helper function for encrypting/decrypting blocks of data
	private int processBlocks(byte[] in, int inOfs, byte[] out, int outOfs,
			int inLen) throws IllegalBlockSizeException {
		if (in != null && inLen != 0) {
			if (modeId == MODE_CFB || modeId == MODE_OFB
					|| modeId == MODE_CTR || modeId == MODE_CTS)
				; // partial lengths are OK
			else if (inLen % blockSize != 0) {
				if (padding != null) {
					throw new IllegalBlockSizeException(
							lookupStrings[28] + blockSize
									+ lookupStrings[27]);
				} else {
					throw new IllegalBlockSizeException(
							lookupStrings[29] + blockSize
									+ lookupStrings[27]);
				}
			}
			if (decrypting) {
				engine.decryptFinal(in, inOfs, inLen, out, outOfs);
			} else {
				engine.encryptFinal(in, inOfs, inLen, out, outOfs);
			}
			return inLen;
		}
		return 0;
	}

	/**
	 * Returns the key size of the given key object.
	 * 
	 * @param key
	 *            the key object.
	 * @return the key size of the given key object in bits.
	 * @exception InvalidKeyException
	 *                if the given key is inappropriate for this cipher, or its
	 *                key size cannot be determined.
	 */
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		return key.getEncoded().length * 8;
	}

	/**
	 * Wrap a key.
	 * <p>
	 * 
	 * @param key
	 *            the key to be wrapped.
	 * 
	 * @return the wrapped key.
	 * 
	 * @exception IllegalBlockSizeException
	 *                if this cipher is a block cipher, no padding has been
	 *                requested, and the length of the encoding of the key to be
	 *                wrapped is not a multiple of the block size.
	 * 
	 * @exception InvalidKeyException
	 *                if the key has no encoding.
	 */
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
			InvalidKeyException {
		byte[] result = null;
		try {
			byte[] encodedKey = key.getEncoded();
			if ((encodedKey == null) || (encodedKey.length == 0)) {
				throw new InvalidKeyException(lookupStrings[37]);
			}
			result = engineDoFinal(encodedKey, 0, encodedKey.length);
		} catch (BadPaddingException e) {
			// padding is only checked when decrypting
		}
		return result;
	}

	/**
	 * Unwrap a previously wrapped key.
	 * <p>
	 * 
	 * @param wrappedKey
	 *            the key to be unwrapped.
	 * 
	 * @param wrappedKeyAlgorithm
	 *            the algorithm the wrapped key is for.
	 * 
	 * @param wrappedKeyType
	 *            the type of the wrapped key. This is one of
	 *            <code>Cipher.SECRET_KEY</code>,
	 *            <code>Cipher.PRIVATE_KEY</code>, or
	 *            <code>Cipher.PUBLIC_KEY</code>.
	 * 
	 * @return the unwrapped key.
	 * 
	 * @exception InvalidKeyException
	 *                if <code>wrappedKey</code> does not represent a wrapped
	 *                key of type <code>wrappedKeyType</code> for the algorithm
	 *                <code>wrappedKeyAlgorithm</code>.
	 * 
	 * @exception NoSuchAlgorithmException
	 *                if no installed providers can unwrap the key.
	 */
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
			int wrappedKeyType) throws InvalidKeyException,
			NoSuchAlgorithmException {
		Key key = null;
		byte[] encodedKey;
		try {
			encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (BadPaddingException e) {
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException e) {
			throw new InvalidKeyException();
		}

		switch (wrappedKeyType) {
		case Cipher.SECRET_KEY:
			key = ConstructKeys.generateSecretKey(encodedKey,
					wrappedKeyAlgorithm);
			break;
		case Cipher.PRIVATE_KEY:
			key = ConstructKeys.generatePrivateKey(encodedKey,
					wrappedKeyAlgorithm);
			break;
		case Cipher.PUBLIC_KEY:
			key = ConstructKeys.generatePublicKey(encodedKey,
					wrappedKeyAlgorithm);
			break;
		default:
			break;
		}
		return key;
	}


	private static final String lookupStrings[] = new String[38];

	// decodes the message strings used by this class
	static {
		int i = 0;
		String as[] = lookupStrings;
		String s = "";
		int j = -1;
		decode: do {
			char ac[] = s.toCharArray();
			for (int k = 0, l = ac.length; k < l; k++) {
				char c = ac[k];
				char c1;
				switch (k % 5) {
				case 0:
					c1 = '7';
					break;
				case 1:
					c1 = ':';
					break;
				case 2:
					c1 = '\033';
					break;
				case 3:
					c1 = 'b';
					break;
				default:
					c1 = '\002';
					break;
				}
				ac[k] = (char) (c ^ c1);
			}
			as[i] = (new String(ac)).intern();

			switch (j) {
			default:
				s = "";
				i = 1;
				j = 0;
				break;
			case 0:
				s = "";
				i = 2;
				j = 1;
				break;
			case 1:
				s = "";
				i = 3;
				j = 2;
				break;
			case 2:
				s = "";
				i = 4;
				j = 3;
				break;
			case 3:
				s = "";
				i = 5;
				j = 4;
				break;
			case 4:
				s = "";
				i = 6;
				j = 5;
				break;
			case 5:
				s = "";
				i = 7;
				j = 6;
				break;
			case 6:
				s = "";
				i = 8;
				j = 7;
				break;
			case 7:
				s = "";
				i = 9;
				j = 8;
				break;
			case 8:
				s = "";
				i = 10;
				j = 9;
				break;
			case 9:
				s = "";
				i = 11;
				j = 10;
				break;
			case 10:
				s = "";
				i = 12;
				j = 11;
				break;
			case 11:
				s = "";
				i = 13;
				j = 12;
				break;
			case 12:
				s = "";
				i = 14;
				j = 13;
				break;
			case 13:
				s = "";
				i = 15;
				j = 14;
				break;
			case 14:
				s = "";
				i = 16;
				j = 15;
				break;
			case 15:
				s = "";
				i = 17;
				j = 16;
				break;
			case 16:
				s = "";
				i = 18;
				j = 17;
				break;
			case 17:
				s = "";
				i = 19;
				j = 18;
				break;
			case 18:
				s = "";
				i = 20;
				j = 19;
				break;
			case 19:
				s = "";
				i = 21;
				j = 20;
				break;
			case 20:
				s = "";
				i = 22;
				j = 21;
				break;
			case 21:
				s = "";
				i = 23;
				j = 22;
				break;
			case 22:
				s = "";
				i = 24;
				j = 23;
				break;
			case 23:
				s = "";
				i = 25;
				j = 24;
				break;
			case 24:
				s = "";
				i = 26;
				j = 25;
				break;
			case 25:
				s = "";
				i = 27;
				j = 26;
				break;
			case 26:
				s = "";
				i = 28;
				j = 27;
				break;
			case 27:
				s = "";
				i = 29;
				j = 28;
				break;
			case 28:
				s = "";
				i = 30;
				j = 29;
				break;
			case 29:
				s = "";
				i = 31;
				j = 30;
				break;
			case 30:
				s = "";
				i = 32;
				j = 31;
				break;
			case 31:
				s = "";
				i = 33;
				j = 32;
				break;
			case 32:
				s = "";
				i = 34;
				j = 33;
				break;
			case 33:
				s = "";
				i = 35;
				j = 34;
				break;
			case 34:
				s = "";
				i = 36;
				j = 35;
				break;
			case 35:
				s = "";
				i = 37;
				j = 36;
				break;
			case 36:
				break decode;
			}
		} while (true);
	}
}
