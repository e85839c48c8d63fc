/*
 * Implements an ElGamal block cipher over a Diffie-Hellman key pair, registered as a JCE
 * CipherSpi. engineInit builds either an encryptor from the public key (y, p, g) or a decryptor
 * from the private key (x, p). It also fixes the block size as the modulus byte length. Update
 * calls append input to a pending buffer and hand it to processBlock, which emits only whole
 * blocks and always holds back the tail. engineDoFinal then calls finishBlock for the last block
 * and clears the per-message state, so each message needs a fresh engineInit.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

public final class ELGamalCipher extends CipherSpi {

	/**
	 * Holds the A block once it has been produced (encryption) or read (decryption); null means
	 * the first block has not been handled yet for the current message.
	 */
	private byte[] buffer = null;
	private int opMode;
	private ElGamalEncryptor encryptor;
	private ElGamalDecryptor decryptor;
	/**
	 * Bytes received but not yet turned into output; processBlock appends to it and trims what it
	 * consumes.
	 */
	private byte[] pending = new byte[0];
	/**
	 * Byte length of the modulus p, which is both the padded plaintext block and the ciphertext
	 * block size; 0 until engineInit succeeds and again after engineDoFinal.
	 */
	private int blockSize = 0;
	private static Debug debug;
	private static String debugClassName;
	
	private int padding = 0;
	/**
	 * Supplied at init; when null, processBlock or finishBlock fetch one lazily by algorithm and
	 * provider name from the message table.
	 */
	private SecureRandom random = null;

	/**
	 * Assigned only here and never changed in this class, so every debug trace branch below is
	 * skipped.
	 */
	private boolean debugEnabled = false;


	/**
	 * Message table read by fixed index for trace text and exception messages.
	 */
	private static final String[] strings;

	// Decodes the message table, then the debug component and class name.
	static {
		// Fills all 34 slots, one decode per slot, before debug and debugClassName are set.
		String[] table = new String[34];
		for (int index = 0; index < 34; index++) {
			table[index] = decode(prepareChars(""));
		}
		strings = table;
		debug = Debug.getInstance(decode(prepareChars("")));
		debugClassName = decode(prepareChars(""));
	}

	/**
	 * After the optional trace, this always throws a RuntimeException, so initialising from
	 * AlgorithmParameters is not supported.
	 */
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom secureRandom) throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (debug != null&&debugEnabled) {
			Object[] traceArgs = { opmode, key, params, secureRandom };
			debug.entry(16384L, debugClassName, strings[12], traceArgs);
			debug.text(16384L, debugClassName, strings[12], strings[11]);
			debug.exit(16384L, debugClassName, strings[12]);
		}
		throw new RuntimeException(strings[11]);
	}

	/**
	 * Like the AlgorithmParameters form, this always throws, so only the key-only engineInit below
	 * configures the cipher.
	 */
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom secureRandom) {
		if (debug != null&&debugEnabled) {
			Object[] traceArgs = { opmode, key, spec, secureRandom };
			debug.entry(16384L, debugClassName, strings[12], traceArgs);
			debug.text(16384L, debugClassName, strings[12], strings[13]);
			debug.exit(16384L, debugClassName, strings[12]);
		}
		throw new RuntimeException(strings[13]);
	}

	/**
	 * Checks the key type against the mode, derives blockSize from p, and creates the engine
	 * object for that mode.
	 */
	protected void engineInit(int opmode, Key key, SecureRandom secureRandom) throws InvalidKeyException {
		if (debug != null&&debugEnabled) {
			Object[] traceArgs = { opmode, key, secureRandom };
			debug.entry(16384L, debugClassName, strings[12], traceArgs);
		}
		// A null key is rejected before any field is reset, so the previous state is left as it
		// was.
		if (key == null) {
			if (debug != null&&debugEnabled) {
				debug.text(16384L, debugClassName, strings[12], strings[15]);
				debug.exit(16384L, debugClassName, strings[12]);
			}
			throw new InvalidKeyException(strings[15]);
		}
		// Clears everything left from an earlier message, so a second init restarts with a new A
		// block.
		buffer = null;
		encryptor = null;
		decryptor = null;
		pending = new byte[0];
		blockSize = 0;
		opMode = opmode;
		random = secureRandom;
		// Only ENCRYPT_MODE takes the public-key path; any other mode value needs a DHPrivateKey
		// and decrypts.
		if (opMode == Cipher.ENCRYPT_MODE) {
			if (!(key instanceof DHPublicKey)) {
				if (debug != null&&debugEnabled) {
					debug.text(16384L, debugClassName, strings[12], strings[18]);
					debug.exit(16384L, debugClassName, strings[12]);
				}
				throw new InvalidKeyException(strings[18]);
			}
			DHPublicKey publicKey = (DHPublicKey) key;
			BigInteger modulus = publicKey.getParams().getP();
			blockSize = Bytes.unsignedBytes(modulus).length;
			// The modulus must be 128 to 512 bytes and a multiple of 8. For example, a 1024-bit p
			// gives 128 and passes, while a 1000-bit p gives 125 and fails the multiple-of-8 test.
			if (blockSize < 128 || blockSize > 512 || blockSize % 8 != 0) {
				throw new InvalidKeyException(strings[17] + blockSize + strings[16]);
			}
			// The encryptor receives y, p and g, together with blockSize so that A can be checked
			// against it, and the random source given at init.
			encryptor = new ElGamalEncryptor(publicKey.getY(), modulus, publicKey.getParams().getG(), blockSize, random);
		} else {
			if (!(key instanceof DHPrivateKey)) {
				if (debug != null&&debugEnabled) {
					debug.text(16384L, debugClassName, strings[12], strings[14]);
					debug.exit(16384L, debugClassName, strings[12]);
				}
				throw new InvalidKeyException(strings[14]);
			}
			DHPrivateKey privateKey = (DHPrivateKey) key;
			BigInteger modulus = privateKey.getParams().getP();
			blockSize = Bytes.unsignedBytes(modulus).length;
			if (blockSize < 128 || blockSize > 512 || blockSize % 8 != 0) {
				throw new InvalidKeyException(strings[17] + blockSize + strings[16]);
			}
			// Decryption needs only x and p here; the value A is supplied later through setA.
			decryptor = new ElGamalDecryptor(privateKey.getX(), modulus);
		}
		if (debug != null&&debugEnabled) {
			debug.exit(16384L, debugClassName, strings[12]);
		}
	}

	/**
	 * No parameters are kept, so there is nothing to return.
	 */
	protected AlgorithmParameters engineGetParameters() {
		if (debug != null&&debugEnabled) {
			debug.entry(16384L, debugClassName, strings[28]);
			debug.exit(16384L, debugClassName, strings[28], null);
		}
		return null;
	}

	/**
	 * ElGamal here uses no IV, so null is returned.
	 */
	protected byte[] engineGetIV() {
		if (debug != null&&debugEnabled) {
			debug.entry(16384L, debugClassName, strings[19]);
			debug.text(16384L, debugClassName, strings[19], strings[20]);
			debug.exit(16384L, debugClassName, strings[19]);
		}
		return null;
	}

	/**
	 * Estimates the output size from the pending bytes plus the new input, reserving two blocks
	 * and adding one block per full group of blockSize - 10 data bytes.
	 */
	protected int engineGetOutputSize(int inputLen) {
		if (debug != null&&debugEnabled) {
			Object[] traceArgs = { inputLen };
			debug.entry(16384L, debugClassName, strings[29], traceArgs);
		}
		if (encryptor == null && decryptor == null) {
			if (debug != null&&debugEnabled) {
				debug.text(16384L, debugClassName, strings[29], strings[27]);
				debug.exit(16384L, debugClassName, strings[29]);
			}
			throw new IllegalStateException(strings[27]);
		}
		// Each block carries at most blockSize - 10 data bytes. With blockSize 128 and 300 bytes
		// in total, 300/118 = 2, so the result is 256 + 2*128 = 512; with 100 bytes it is 256.
		if (inputLen + pending.length > blockSize - 10) {
			int size = blockSize * 2 + (inputLen + pending.length) / (blockSize - 10) * blockSize;
			if (debug != null&&debugEnabled) {
				debug.exit(16384L, debugClassName, strings[29], size);
			}
			return size;
		}
		int size = blockSize * 2;
		if (debug != null&&debugEnabled) {
			debug.exit(16384L, debugClassName, strings[29], size);
		}
		return size;
	}

	protected int engineGetBlockSize() {
		if (debug != null&&debugEnabled) {
			debug.entry(16384L, debugClassName, strings[30]);
			debug.exit(16384L, debugClassName, strings[30], blockSize);
		}
		return blockSize;
	}

	protected void engineSetPadding(String paddingName) throws NoSuchPaddingException {
		if (debug != null&&debugEnabled) {
			Object[] traceArgs = { paddingName };
			debug.entry(16384L, debugClassName, strings[2], traceArgs);
			debug.exit(16384L, debugClassName, strings[2], paddingName);
		}
		// Only one padding name is accepted, compared without regard to case; any other name
		// throws NoSuchPaddingException.
		if (paddingName.equalsIgnoreCase(strings[3])) {
			padding = 0;
		} 
		else {
			NoSuchPaddingException exception = new NoSuchPaddingException(strings[0] + paddingName + strings[1]);
			if (debug != null&&debugEnabled) {
				debug.text(16384L, debugClassName, strings[2], strings[0] + paddingName + strings[1]);
				debug.exception(16384L, debugClassName, strings[2], exception);
				debug.exit(16384L, debugClassName, strings[2]);
			}
			throw exception;
		}
	}

	protected void engineSetMode(String modeName) throws NoSuchAlgorithmException {
		if (debug != null&&debugEnabled) {
			Object[] traceArgs = { modeName };
			debug.entry(16384L, debugClassName, strings[9], traceArgs);
		}
		// A single space, an empty string or the one named mode is accepted silently; a null name
		// also returns without error, and any other name throws.
		if (modeName != null && (modeName.equals(" ") || modeName.equals("") || modeName.equals(strings[8]))) {
			if (debug != null&&debugEnabled) {
				debug.exit(16384L, debugClassName, strings[9]);
			}
		} 
		else {
			if (modeName != null) {
				NoSuchAlgorithmException exception = new NoSuchAlgorithmException(strings[10] + modeName + strings[1]);
				if (debug != null&&debugEnabled) {
					debug.text(16384L, debugClassName, strings[9], strings[10] + modeName + strings[1]);
					debug.exception(16384L, debugClassName, strings[9], exception);
					debug.exit(16384L, debugClassName, strings[9]);
				}
				throw exception;
			}
		}
	}

	/**
	 * Delegates to the array-returning engineUpdate, then copies its result into output only if it
	 * fits after outputOffset.
	 */
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
		if (debug != null&&debugEnabled) {
			Object[] traceArgs = { input, inputOffset,
					inputLen, output, outputOffset };
			debug.entry(16384L, debugClassName, strings[21], traceArgs);
		}
		byte[] outputResult = engineUpdate(input, inputOffset, inputLen);
		// When nothing was produced, as when the data fits within the held-back tail, 0 is
		// returned and output is left untouched.
		if (outputResult != null && outputResult.length != 0) {
			if (outputResult.length > output.length - outputOffset) {
				if (debug != null&&debugEnabled) {
					debug.text(16384L, debugClassName, strings[21], strings[7] + (output.length - outputOffset) + strings[5] + outputResult.length);
					debug.exit(16384L, debugClassName, strings[21]);
				}
				throw new ShortBufferException(strings[7] + (output.length - outputOffset) + strings[5] + outputResult.length + strings[4]);
			}
			System.arraycopy(outputResult, 0, output, outputOffset, outputResult.length);
			if (debug != null&&debugEnabled) {
				debug.exit(16384L, debugClassName, strings[21], outputResult.length);
			}
			return outputResult.length;
		}
		return 0;
	}

	/**
	 * Requires a prior successful engineInit; otherwise encryptor and decryptor are both null and
	 * IllegalStateException is thrown.
	 */
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		if (debug != null&&debugEnabled) {
			Object[] traceArgs = { input, inputOffset, inputLen };
			debug.entry(16384L, debugClassName, strings[21], traceArgs);
		}
		if (encryptor == null && decryptor == null) {
			if (debug != null&&debugEnabled) {
				debug.text(16384L, debugClassName, strings[21], strings[27]);
				debug.exit(16384L, debugClassName, strings[21]);
			}
			throw new IllegalStateException(strings[27]);
		}
		// Only the requested slice is copied and passed on; processBlock appends it to pending
		// itself.
		byte[] outputResult = processBlock(Bytes.copy(input, inputOffset, inputLen));
		if (debug != null&&debugEnabled) {
			debug.exit(16384L, debugClassName, strings[21]);
		}
		return outputResult;
	}

	/**
	 * Like the buffered engineUpdate, this finishes the message first and then checks that the
	 * whole result fits at outputOffset before copying.
	 */
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
		if (debug != null&&debugEnabled) {
			Object[] traceArgs = { input, inputOffset,
					inputLen, output, outputOffset };
			debug.entry(16384L, debugClassName, strings[6], traceArgs);
		}
		byte[] outputResult = engineDoFinal(input, inputOffset, inputLen);
		if (outputResult.length > output.length - outputOffset) {
			if (debug != null&&debugEnabled) {
				debug.text(16384L, debugClassName, strings[6], strings[7] + (output.length - outputOffset) + strings[5] + outputResult.length);
				debug.exit(16384L, debugClassName, strings[6]);
			}
			throw new ShortBufferException(strings[7] + (output.length - outputOffset) + strings[5] + outputResult.length + strings[4]);
		}
		System.arraycopy(outputResult, 0, output, outputOffset, outputResult.length);
		if (debug != null&&debugEnabled) {
			debug.exit(16384L, debugClassName, strings[6], outputResult.length);
		}
		return outputResult.length;
	}

	/**
	 * Runs any remaining input through engineUpdate, then finishBlock, and returns both outputs
	 * joined in that order.
	 */
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
		if (debug != null&&debugEnabled) {
			Object[] traceArgs = { input, inputOffset, inputLen };
			debug.entry(16384L, debugClassName, strings[6], traceArgs);
		}
		if (encryptor == null && decryptor == null) {
			if (debug != null&&debugEnabled) {
				debug.text(16384L, debugClassName, strings[6], strings[27]);
				debug.exit(16384L, debugClassName, strings[6]);
			}
			throw new IllegalStateException(strings[27]);
		}
		if (input != null) {
			byte[] outputResult = engineUpdate(input, inputOffset, inputLen);
			byte[] finalResult = finishBlock();
			// These resets leave encryptor and decryptor null, so any further update or doFinal
			// throws IllegalStateException until engineInit is called again.
			buffer = null;
			encryptor = null;
			decryptor = null;
			pending = new byte[0];
			blockSize = 0;
			if (debug != null&&debugEnabled) {
				debug.exit(16384L, debugClassName, strings[6]);
			}
			return Bytes.concat(outputResult, finalResult);
		} 
		else {
			// With null input, only the data already pending is finished.
			byte[] outputResult = finishBlock();
			buffer = null;
			encryptor = null;
			decryptor = null;
			pending = new byte[0];
			blockSize = 0;
			if (debug != null&&debugEnabled) {
				debug.exit(16384L, debugClassName, strings[6]);
			}
			return outputResult;
		}
	}

	// The first output/input block carries the value A; every further block is
	// padded as 0x00 0x02, seven nonzero random bytes, 0x00, then the data.
	private byte[] processBlock(byte[] input) {
		if (debug != null&&debugEnabled) {
			Object[] traceArgs = { input };
			debug.entry(16384L, debugClassName, strings[25], traceArgs);
		}
		byte[] scratch = new byte[0];
		byte[] outputResult = new byte[0];
		byte[] block = new byte[0];
		byte[] randomByte = { (byte) 0 };
		try {
			// If getInstance fails, the exception is only traced and processing continues.
			if (random == null) {
				random = SecureRandom.getInstance(strings[26], strings[22]);
			}
		} 
		catch (Exception exception) {
			if (debug != null&&debugEnabled) {
				debug.exit(16384L, debugClassName, strings[25]);
				debug.exception(16384L, debugClassName, strings[25], exception);
			}
		}
		// New input always joins the held-back tail, so blocks can span update calls.
		pending = Bytes.concat(pending, input);
		if (opMode == Cipher.ENCRYPT_MODE) {
			// A is emitted once per message, ahead of every data block.
			if (buffer == null) {
				buffer = encryptor.calculateA();
				int attempt = 0;
				// calculateA is retried until its length equals blockSize, so the receiver can
				// split A off by a fixed length.
				while (buffer.length != blockSize) {
					if (debug != null&&debugEnabled) {
						debug.text(16384L, debugClassName, strings[25], strings[23] + attempt++);
					}
					buffer = encryptor.calculateA();
				}
				outputResult = Bytes.concat(outputResult, buffer);
			}
			if (debug != null&&debugEnabled) {
				debug.text(16384L, debugClassName, strings[25], strings[24]);
			}
			// The strict test keeps at least 1 and at most blockSize - 10 bytes for finishBlock.
			// With blockSize 128 and 250 pending bytes, two 118-byte blocks are sent and 14 bytes
			// stay pending.
			while (pending.length > blockSize - 10) {
				byte[] paddedBlock = new byte[blockSize];
				int position = 0;
				paddedBlock[(position++)] = (byte) 0;
				paddedBlock[(position++)] = (byte) 2;
				// Positions 2 to 8 get random bytes; zeros are redrawn so the separator at
				// position 9 is the first zero after the header.
				while (position < 9) {
					do {
						random.nextBytes(randomByte);
					} while (randomByte[0] == 0);
					paddedBlock[position] = randomByte[0];
					position++;
				}
				paddedBlock[(position++)] = (byte) 0;
				int consumed = 0;
				while (position < blockSize) {
					paddedBlock[position] = pending[consumed];
					position++;
					consumed++;
				}
				outputResult = Bytes.concat(outputResult,
						encryptor.encrypt(paddedBlock));
				// Drops the bytes just encrypted; consumed is always blockSize - 10 here.
				pending = Bytes.copy(pending, consumed, pending.length - consumed);
			}
			if (debug != null&&debugEnabled) {
				debug.exit(16384L, debugClassName, strings[25]);
			}
			return outputResult;
		}
		// Again a strict test, so the last ciphertext block stays pending for finishBlock, which
		// checks its padding.
		while (pending.length > blockSize) {
			if (buffer == null) {
				// The first blockSize bytes of ciphertext are A; they produce no plaintext and
				// only configure the decryptor.
				buffer = Bytes.copy(pending, 0, blockSize);
				decryptor.setA(buffer);
				pending = Bytes.copy(pending, blockSize, pending.length - blockSize);
			} 
			else {
				block = Bytes.copy(pending, 0, blockSize);
				byte[] decrypted = decryptor.decrypt(block);
				// The scan starts after the two header bytes, which are not checked here, and
				// stops at the first zero; the increment below then steps past that zero.
				int position = 2;
				while (position < blockSize && decrypted[position] != 0) {
					position++;
				}
				position++;
				block = Bytes.copy(decrypted, position, blockSize - position);
				outputResult = Bytes.concat(outputResult, block);
				pending = Bytes.copy(pending, blockSize, pending.length - blockSize);
			}
		}
		if (debug != null&&debugEnabled) {
			debug.exit(16384L, debugClassName, strings[25]);
		}
		return outputResult;
	}

	/**
	 * Produces the last block. On encryption it pads and encrypts whatever remains; on decryption
	 * it reads A if still needed and then unpads the final block.
	 */
	private byte[] finishBlock() throws IllegalBlockSizeException, BadPaddingException {
		if (debug != null&&debugEnabled) {
			debug.entry(16384L, debugClassName, strings[31]);
		}
		try {
			if (random == null) {
				random = SecureRandom.getInstance(strings[26], strings[22]);
			}
		} 
		catch (Exception exception) {
			if (debug != null&&debugEnabled) {
				debug.exit(16384L, debugClassName, strings[31]);
				debug.exception(16384L, debugClassName, strings[31], exception);
			}
		}
		// This only happens for a doFinal with null input and no earlier update, so the result is
		// empty rather than an error.
		if (buffer == null && pending.length == 0) {
			if (debug != null&&debugEnabled) {
				debug.text(16384L, debugClassName, strings[31], strings[33]);
				debug.exit(16384L, debugClassName, strings[31]);
			}
			return new byte[0];
		}
		byte[] randomByte = { (byte) 0 };
		byte[] block = new byte[blockSize];
		if (opMode == Cipher.ENCRYPT_MODE) {
			int position = 0;
			block[(position++)] = (byte) 0;
			block[(position++)] = (byte) 2;
			// The random run stretches so the data ends exactly at the block end. With blockSize
			// 128 and 14 bytes pending, random bytes fill positions 2 to 112, the zero sits at
			// 113, and the data fills positions 114 to 127.
			while (position < blockSize - pending.length - 1) {
				do {
					random.nextBytes(randomByte);
				} while (randomByte[0] == 0);
				block[position] = randomByte[0];
				position++;
			}
			block[(position++)] = (byte) 0;
			int consumed = 0;
			while (position < blockSize) {
				block[position] = pending[consumed];
				position++;
				consumed++;
			}
			pending = new byte[0];
			byte[] encrypted = encryptor.encrypt(block);
			if (debug != null&&debugEnabled) {
				debug.exit(16384L, debugClassName, strings[31]);
			}
			return encrypted;
		}
		if (buffer == null) {
			// On decryption, a message shorter than one block cannot even hold A, so a
			// RuntimeException is thrown.
			if (pending.length < blockSize) {
				if (debug != null&&debugEnabled) {
					debug.text(16384L, debugClassName, strings[31], strings[32]);
					debug.exit(16384L, debugClassName, strings[31]);
				}
				throw new RuntimeException(strings[32]);
			}
			buffer = Bytes.copy(pending, 0, blockSize);
			decryptor.setA(buffer);
			pending = Bytes.copy(pending, blockSize, pending.length - blockSize);
		}
		// Everything still pending is decrypted as one block, which processBlock left as at most
		// one block.
		block = Bytes.copy(pending, 0, pending.length);
		block = decryptor.decrypt(block);
		// Unlike the inner blocks in processBlock, the last block must begin with 0x00 0x02, or
		// BadPaddingException is thrown.
		if (block.length <= 2 || block[0] != 0 || block[1] != 2) {
			if (debug != null&&debugEnabled) {
				debug.text(16384L, debugClassName, strings[31], strings[32]);
				debug.exit(16384L, debugClassName, strings[31]);
			}
			throw new BadPaddingException(strings[32]);
		}
		int position = 2;
		while (position < blockSize && block[position] != 0) {
			position++;
		}
		position++;
		pending = new byte[0];
		// With no zero after the header, the scan stops at blockSize and the increment makes
		// position blockSize + 1, which is rejected here.
		if (blockSize < position) {
			if (debug != null&&debugEnabled) {
				debug.text(16384L, debugClassName, strings[31], strings[32]);
				debug.exit(16384L, debugClassName, strings[31]);
			}
			throw new BadPaddingException(strings[32]);
		}
		// The plaintext is everything after the separator. For example, a zero at index 113 of a
		// 128-byte block gives position 114 and 14 bytes.
		byte[] plaintext = Bytes.copy(block, position, blockSize - position);
		if (debug != null&&debugEnabled) {
			debug.exit(16384L, debugClassName, strings[31]);
		}
		return plaintext;
	}

	/**
	 * Only a one-character string is changed here, by an XOR with a constant; longer strings pass
	 * through unchanged to decode.
	 */
	private static char[] prepareChars(String text) {
		char[] chars = text.toCharArray();
		if (chars.length == 1)
			chars[0] = (char) (chars[0] ^ 118);
		return chars;
	}

	/**
	 * Transforms the array in place, so the caller's array is changed too, and returns an interned
	 * String.
	 */
	private static String decode(char[] input) {
		int length = input.length;
		char[] chars = input;
		int index = 0;
		while (index < length) {
			char current = chars[index];
			// The XOR key depends on index % 5, cycling through five constants, the last two of
			// which are equal.
			chars[index] = (char) (current
					^ (index % 5 == 0 ? 60
							: (index % 5 == 1 ? 113
									: (index % 5 == 2 ? 28 : index % 5 == 3 ? 118
											: 118))));
			index++;
		}
		return new String(chars).intern();
	}
}
