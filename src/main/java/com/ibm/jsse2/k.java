/*
 * Wraps a JCE Cipher to encrypt and decrypt record fragments in place, in one of two ways: as
 * block or stream ciphers with padding and an explicit per-record IV, or as GCM with an 8-byte
 * explicit nonce, a 16-byte tag and 13 bytes of additional data. Instances come from the factory
 * a(...), which returns a shared no-op instance for l.t_2. The byte-array and ByteBuffer entry
 * points a and b then dispatch on isGcm. GCM records read the sequence object for their additional
 * data and advance it after each success, so calls on one instance must follow record order. a()
 * ends the cipher's use and releases a P11Key.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.pkcs11.P11Key;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Fields set at construction serve one direction, chosen by the enc flag. blockSize is 0 when the
 * cipher reports a block size of 1. iv holds either the IV or the fixed leading part of the GCM
 * nonce. zeroIvs caches one all-zero IV per size and is created lazily. The no-argument
 * constructor builds the pass-through instance: with a null cipher every entry point returns the
 * input length with the bytes untouched.
 */
final class k { static final k a; private static final Debug debug; private final qb protocolVersion; private final Cipher cipher; private final SecretKey key; private int blockSize; private final boolean g; private SecureRandom random; private AlgorithmParameterSpec iv; private ub sequence; static final int k = 16; private static Hashtable<Integer, IvParameterSpec> zeroIvs; private k() { protocolVersion = qb.o; cipher = null; g = false; key = null; }
 /**
  * Exceptions other than NoSuchAlgorithmException from lookup or init are wrapped into
  * NoSuchAlgorithmException naming the suite. A null random is replaced from lb.f() before it is
  * stored, because the explicit IV and GCM nonce paths call random.nextBytes.
  */
 private k(qb version, l.a_ suite, SecretKey key, IvParameterSpec iv, SecureRandom random, boolean enc) throws NoSuchAlgorithmException { try { this.protocolVersion = version; cipher = lb.a(suite.c); this.key = key; int oMode = enc ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE; g = suite.j; if (random == null) { random = lb.f(); }
 // This applies to decryption with no IV supplied, a nonzero suite.h and a version at or above
 // qb.g. An all-zero IV of suite.h bytes is used, because for these versions b drops the first
 // decrypted block before returning.
 this.random = random; if (iv == null) { if (suite.h != 0) { if (oMode == Cipher.DECRYPT_MODE) { if (version.y >= qb.g.y) { iv = zeroIv(suite.h); }
 }
 }
 }
 // Non-GCM ciphers are initialised once here and then driven with update across records. A GCM
 // cipher gets a placeholder spec with a 128-bit tag here, and each GCM record calls init again
 // with its real nonce before use.
 this.iv = iv; if (!isGcm(cipher)) { cipher.init(oMode, key, iv, random); if (debug != null) { if (Debug.isOn(z[4])) { System.out.println(z[7] + suite.c + z[6] + cipher.getProvider()); }
 }
 } else { byte[] oAadData = new byte[] {}; byte[] oTmpBytes = new byte[] { 1, 1, 1, 1, 1, 1 }; GCMParameterSpec oGcmSpec = new GCMParameterSpec(128, oAadData); cipher.init(oMode, key, oGcmSpec); cipher.updateAAD(oTmpBytes, 0, oTmpBytes.length); }
 // A block size of 1 is stored as 0, which turns off both padding and the explicit IV block in the
 // encrypt and decrypt paths.
 blockSize = cipher.getBlockSize(); if (blockSize == 1) { blockSize = 0; }
 // sequence is created only for GCM at or above qb.g, and every GCM path dereferences it.
 if ((version.y >= qb.g.y) && (isGcm(cipher))) { sequence = new ub(); }
 }
 catch (NoSuchAlgorithmException e) { throw e; }
 catch (Exception e) { throw new NoSuchAlgorithmException(z[27] + suite, e); }
 catch (ExceptionInInitializerError err) { throw new NoSuchAlgorithmException(z[27] + suite, err); }
 }
 /**
  * Suites whose e flag is false are rejected before any cipher lookup.
  */
 static k a(qb version, l.a_ suite, SecretKey key, IvParameterSpec iv, SecureRandom random, boolean enc) throws NoSuchAlgorithmException { if (!suite.e) { throw new NoSuchAlgorithmException(z[30] + suite); }
 // l.t_2 gets the shared instance a, which has no cipher, so its records pass through unchanged.
 if (suite == l.t_2) { return a; }
 return new k(version, suite, key, iv, random, enc); }
 private static IvParameterSpec zeroIv(int blockSize) { if (zeroIvs == null) { zeroIvs = new Hashtable<>(5); }
 // Each size maps to one reused spec of that many zero bytes.
 Integer size = Integer.valueOf(blockSize); IvParameterSpec spec = zeroIvs.get(size); if (spec == null) { spec = new IvParameterSpec(new byte[blockSize]); zeroIvs.put(size, spec); }
 return spec; }
 /**
  * Encrypts oLen bytes at oOffset in place and returns the new length. At or above qb.g, block
  * ciphers first get a random block inserted in front of the data, and padding is added after. The
  * array therefore needs room past oOffset+oLen. Example: 20 bytes with 16-byte blocks become
  * 16+20=36, padded to 48.
  */
 int a(byte[] oBuf, int oOffset, int oLen, byte oContentType) { if (cipher == null) { return oLen; }
 if (isGcm(cipher)) { return encryptGcm(oBuf, oOffset, oLen, oContentType); }
 // The data is shifted right before the random block is copied to the front. Reversing the two
 // copies would overwrite the start of the data.
 try { if (blockSize != 0) { if (protocolVersion.y >= qb.g.y) { byte[] oBytes = new byte[blockSize]; random.nextBytes(oBytes); System.arraycopy(oBuf, oOffset, oBuf, oOffset + oBytes.length, oLen); System.arraycopy(oBytes, 0, oBuf, oOffset, oBytes.length); oLen += oBytes.length; }
 oLen = addPadding(oBuf, oOffset, oLen, blockSize); }
 if (debug != null && Debug.isOn(z[3])) { HexDumpEncoder oEncoder = new HexDumpEncoder(); System.out.println(z[17] + oLen); dump(oEncoder, oBuf, oOffset, oLen); }
 // Encryption uses update in place, not doFinal, so the cipher's state carries across records. A
 // result length other than the input length is treated as a provider error.
 int oFinalOffset = cipher.update(oBuf, oOffset, oLen, oBuf, oOffset); if (oFinalOffset != oLen) { throw new RuntimeException(z[16] + cipher.getProvider().getName()); }
 // A ShortBufferException from the provider is rethrown as ArrayIndexOutOfBoundsException.
 return oFinalOffset; } catch (ShortBufferException e) { throw new ArrayIndexOutOfBoundsException(e.toString()); }
 }
 /**
  * Encrypts position..limit in place, moving the limit out for the explicit IV block and padding,
  * and returns the encrypted length. With no cipher it just consumes the remaining bytes. The
  * parameter is the boxed Byte so that the GCM call below, passing a primitive byte, selects the
  * other overload instead of recursing.
  */
 int a(ByteBuffer oBuf, Byte oContentType) { int oOffset; int oLen = oBuf.remaining(); if (cipher == null) { oBuf.position(oBuf.limit()); return oLen; }
 if (isGcm(cipher)) { return a(oBuf, oContentType.byteValue()); }
 // For array-backed buffers the data is shifted inside the backing array and the limit grows by
 // one block, which needs spare capacity. Otherwise the data is copied out and written back one
 // block later.
 try { oOffset = oBuf.position(); if (blockSize != 0) { if (protocolVersion.y >= qb.g.y) { byte[] oBytes = new byte[blockSize]; random.nextBytes(oBytes); byte[] oTmpBuf = null; int oLimit = oBuf.limit(); if (oBuf.hasArray()) { int oArrayOffset = oBuf.arrayOffset(); oTmpBuf = oBuf.array(); System.arraycopy(oTmpBuf, oOffset + oArrayOffset, oTmpBuf, oOffset + oArrayOffset + oBytes.length, oLimit - oOffset); oBuf.limit(oLimit + oBytes.length); }
 else { oTmpBuf = new byte[oLimit - oOffset]; oBuf.get(oTmpBuf, 0, oLimit - oOffset); oBuf.position(oOffset + oBytes.length); oBuf.limit(oLimit + oBytes.length); oBuf.put(oTmpBuf); }
 // The random block is written at the original position, and the position is reset so padding
 // covers the whole prefixed data.
 oBuf.position(oOffset); oBuf.put(oBytes); oBuf.position(oOffset); }
 // addPadding leaves position and limit at the padded end, so the position is reset to hand update
 // the whole record.
 oLen = addPadding(oBuf, blockSize); oBuf.position(oOffset); }
 // The position is reset after dumping, since the hex dump reads through the buffer.
 if (debug != null && Debug.isOn(z[3])) { HexDumpEncoder oEncoder = new HexDumpEncoder(); System.out.println(z[17] + oLen); dump(oEncoder, oBuf); oBuf.position(oOffset); }
 // The duplicate shares content and starts at the same position, so update reads and writes the
 // same bytes. Both views must end at the same position, otherwise the in-place run is rejected.
 ByteBuffer oPaddedCopy = oBuf.duplicate(); int oFinalOffset = cipher.update(oPaddedCopy, oBuf); if (oBuf.position() != oPaddedCopy.position()) { throw new RuntimeException(z[19]); }
 if (oFinalOffset != oLen) { throw new RuntimeException(z[16] + cipher.getProvider().getName()); }
 // A ShortBufferException is wrapped in a RuntimeException that keeps it as the cause.
 return oFinalOffset; } catch (ShortBufferException e) { RuntimeException oEx = new RuntimeException(e.toString()); oEx.initCause(e); throw oEx; }
 }
 /**
  * GCM encryption of position..limit. A fresh random 8-byte explicit nonce is joined to the fixed
  * IV. The additional data covers the current sequence value, type, version and plaintext length.
  * The bytes written back are nonce, ciphertext and 16-byte tag. Example: 100 plaintext bytes
  * produce 8+100+16=124 bytes, and the limit moves to position+124, so capacity must allow 24 more
  * bytes.
  */
 int a(ByteBuffer oBuf, byte oContentType) { int oOffset = oBuf.position(); int oLen = oBuf.remaining(); int oLimit = oBuf.limit(); byte[] oExplicitNonce = new byte[8]; random.nextBytes(oExplicitNonce); byte[] oAAD = additionalData(sequence.a(), oContentType, oLen); byte[] oIv = gcmNonce(((IvParameterSpec) this.iv).getIV(), oExplicitNonce); byte[] oFragmentCopy = new byte[oLimit - oOffset]; for (int i = 0; i < oFragmentCopy.length; i++) { oFragmentCopy[i] = oBuf.get(oOffset + i); }
 if (debug != null) { if (Debug.isOn(z[3])) { HexDumpEncoder oHexDump = new HexDumpEncoder(); System.out.println(z[11]); System.out.println(z[14]); dump(oHexDump, oIv); System.out.println(z[12]); dump(oHexDump, oAAD); System.out.println(z[13] + oLen); dump(oHexDump, oFragmentCopy); }
 }
 // The cipher is re-initialised for each record because each record has a new nonce. Any failure
 // becomes a RuntimeException.
 byte[] oEncryptedFragment = new byte[oLimit - oOffset + 16]; GCMParameterSpec oGcmSpec = new GCMParameterSpec(128, oIv); try { cipher.init(Cipher.ENCRYPT_MODE, key, oGcmSpec); cipher.updateAAD(oAAD, 0, oAAD.length); cipher.doFinal(oFragmentCopy, 0, oFragmentCopy.length, oEncryptedFragment, 0); if (debug != null) { if (Debug.isOn(z[3])) { HexDumpEncoder oHexDump = new HexDumpEncoder(); System.out.println(z[15]); dump(oHexDump, oEncryptedFragment); }
 }
 } catch (Exception e) { throw new RuntimeException(z[10] + e.getMessage()); }
 // sequence advances only after a successful encryption. Position and limit both end at the end of
 // the written record.
 int oGcmFragmentLen = oEncryptedFragment.length + oExplicitNonce.length; byte[] oTmpBuf = new byte[oGcmFragmentLen]; System.arraycopy(oExplicitNonce, 0, oTmpBuf, 0, oExplicitNonce.length); System.arraycopy(oEncryptedFragment, 0, oTmpBuf, oExplicitNonce.length, oEncryptedFragment.length); sequence.b(); int oFinalOffset = oOffset + oGcmFragmentLen; oBuf.limit(oFinalOffset); oBuf.position(oOffset); oBuf.put(oTmpBuf, 0, oGcmFragmentLen); oBuf.position(oFinalOffset); return oGcmFragmentLen; }
 /**
  * Decrypts a non-GCM fragment in place and returns the plaintext length after removing padding
  * and, at or above qb.g, the leading explicit IV block. Example: a 48-byte record with 16-byte
  * blocks whose last byte is 11 loses 12 padding bytes to 36, then 16 more to leave 20.
  */
 int b(byte[] oFragment, int oOffset, int oLen, byte oContentType) throws BadPaddingException { if (cipher == null) { return oLen; }
 if (isGcm(cipher)) { return decryptGcm(oFragment, oOffset, oLen, oContentType); }
 // As in encryption, update must return exactly oLen.
 try { int oProcessed = cipher.update(oFragment, oOffset, oLen, oFragment, oOffset); if (oProcessed != oLen) { throw new RuntimeException(z[16] + cipher.getProvider().getName()); }
 if (debug != null) { if (Debug.isOn(z[3])) { dump(new HexDumpEncoder(), oFragment, oOffset, oProcessed); }
 }
 // Fewer than one block left after unpadding cannot hold the explicit IV, so it is reported as bad
 // padding.
 if (blockSize != 0) { oProcessed = removePadding(oFragment, oOffset, oProcessed, blockSize, protocolVersion); if (protocolVersion.y >= qb.g.y) { if (oProcessed < blockSize) { throw new BadPaddingException(z[18]); }
 // The plaintext is shifted left over the dropped first block so it starts at oOffset.
 System.arraycopy(oFragment, oOffset + blockSize, oFragment, oOffset, oProcessed - blockSize); oProcessed -= blockSize; }
 }
 return oProcessed; } catch (ShortBufferException e) { throw new ArrayIndexOutOfBoundsException(e.toString()); }
 }
 /**
  * On return the plaintext starts at the original position, and the limit and position both sit at
  * its end.
  */
 int b(ByteBuffer oBuf, byte oContentType) throws BadPaddingException { int oOffset; int oLen = oBuf.remaining(); if (cipher == null) { oBuf.position(oBuf.limit()); return oLen; }
 if (isGcm(cipher)) { return decryptGcm(oBuf, oContentType); }
 // Decrypts in place through a duplicate, as in the encrypt path.
 try { oOffset = oBuf.position(); ByteBuffer oClone = oBuf.duplicate(); int oProcessed = cipher.update(oClone, oBuf); if (oProcessed != oLen) { throw new RuntimeException(z[16] + cipher.getProvider().getName()); }
 // The position is reset before dumping because update moved it to the end.
 if (debug != null) { if (Debug.isOn(z[3])) { HexDumpEncoder oHexDump = new HexDumpEncoder(); oBuf.position(oOffset); dump(oHexDump, oBuf); }
 }
 // removePadding reads from the position, so the position is reset to the record start first.
 if (blockSize != 0) { oBuf.position(oOffset); oProcessed = removePadding(oBuf, blockSize, protocolVersion); if (protocolVersion.y >= qb.g.y) { if (oProcessed < blockSize) { throw new BadPaddingException(z[18]); }
 // The array-backed branch shifts within the backing array using the limit left by removePadding.
 // The other branch copies the rest out and writes it back at the start.
 byte[] oTmpBuf = null; int oLimit = oBuf.limit(); if (oBuf.hasArray()) { int oArrayOffset = oBuf.arrayOffset(); oTmpBuf = oBuf.array(); System.arraycopy(oTmpBuf, oOffset + oArrayOffset + blockSize, oTmpBuf, oOffset + oArrayOffset, oLimit - oOffset - blockSize); oBuf.limit(oLimit - blockSize); }
 else { oTmpBuf = new byte[oLimit - oOffset - blockSize]; oBuf.position(oOffset + blockSize); oBuf.get(oTmpBuf); oBuf.position(oOffset); oBuf.put(oTmpBuf); oBuf.limit(oLimit - blockSize); }
 // The position ends at the limit, matching the no-cipher case.
 oBuf.position(oBuf.limit()); }
 }
 return oProcessed; } catch (ShortBufferException e) { RuntimeException oEx = new RuntimeException(e.toString()); oEx.initCause(e); throw oEx; }
 }
 /**
  * Pads to the next block multiple that leaves room for at least one byte. Every pad byte,
  * including the final one, holds the pad count minus one. Example: 15 bytes in 16-byte blocks
  * gain one byte of 0, while 16 bytes gain sixteen bytes of 15, for 32.
  */
 private static int addPadding(byte[] oFragment, int oOffset, int oLen, int oBlockSize) { int oNewLength = oLen + 1; if (oNewLength % oBlockSize != 0) { oNewLength += oBlockSize - 1; oNewLength -= oNewLength % oBlockSize; }
 // Throws IllegalArgumentException when the array is too short for the padded length.
 byte oPaddingLength = (byte) (oNewLength - oLen); if (oFragment.length < oOffset + oNewLength) { throw new IllegalArgumentException(z[24]); }
 int oOffsetLen = oOffset + oLen; for (int i = 0; i < oPaddingLength; i++) { oFragment[oOffsetLen++] = (byte) (oPaddingLength - 1); }
 return oNewLength; }
 /**
  * Same padding computed from position and remaining. The limit is extended first to fit the
  * padding, which needs capacity, and absolute puts leave the position untouched until the end.
  */
 private static int addPadding(ByteBuffer oBuf, int oBlockSize) { int oLen = oBuf.remaining(); int oOffset = oBuf.position(); int oNewLength = oLen + 1; if (oNewLength % oBlockSize != 0) { oNewLength += oBlockSize - 1; oNewLength -= oNewLength % oBlockSize; }
 byte oPaddingLength = (byte) (oNewLength - oLen); oBuf.limit(oOffset + oNewLength); int oOffsetLen = oOffset + oLen; for (int i = 0; i < oPaddingLength; i++) { oBuf.put(oOffsetLen++, (byte) (oPaddingLength - 1)); }
 // Position and limit both end just after the padding.
 oBuf.position(oOffsetLen); oBuf.limit(oOffsetLen); return oNewLength; }
 /**
  * Reads the last byte as pad length p and drops p+1 bytes; a negative result fails. At or above
  * qb.f, each of the p bytes before it must equal p. Below that version, p only must not exceed
  * the block size. Example: 32 bytes ending in 11 leave 20.
  */
 private static int removePadding(byte[] oFragment, int oOffset, int oLen, int oBlockSize, qb oVersion) throws BadPaddingException { int oLength = oOffset + oLen - 1; int oPadding = oFragment[oLength] & 255; int oNewLength = oLen - (oPadding + 1); if (oNewLength < 0) { throw new BadPaddingException(z[22] + oPadding); }
 // The first differing byte throws, and its value is included in the message.
 if (oVersion.y >= qb.f.y) { for (int j = 1; j <= oPadding; j++) { int oValue = oFragment[oLength - j] & 255; if (oValue != oPadding) { throw new BadPaddingException(z[21] + oValue); }
 }
 }
 else if (oPadding > oBlockSize) { throw new BadPaddingException(z[23] + oPadding); }
 return oNewLength; }
 /**
  * ByteBuffer form working on position..limit. At or above qb.f it writes 0 over the pad-length
  * byte in the buffer before checking the pad bytes.
  */
 private static int removePadding(ByteBuffer oBuf, int oBlockSize, qb oVersion) throws BadPaddingException { int oLen = oBuf.remaining(); int oOffset = oBuf.position(); int oLength = oOffset + oLen - 1; int oPadding = oBuf.get(oLength) & 255; int oNewLength = oLen - (oPadding + 1); if (oNewLength < 0) { throw new BadPaddingException(z[22] + oPadding); }
 if (oVersion.y >= qb.f.y) { oBuf.put(oLength, (byte) 0); for (int j = 1; j <= oPadding; j++) { int oValue = oBuf.get(oLength - j) & 255; if (oValue != oPadding) { throw new BadPaddingException(z[21] + oValue); }
 }
 }
 else if (oPadding > oBlockSize) { throw new BadPaddingException(z[23] + oPadding); }
 // Position and limit both end at the end of the unpadded data.
 oBuf.position(oOffset + oNewLength); oBuf.limit(oOffset + oNewLength); return oNewLength; }
 /**
  * Finishes the cipher on one input and returns null instead of throwing on any failure.
  */
 byte[] a(byte[] oEncFragment) { try { return cipher.doFinal(oEncFragment); } catch (Exception e) { return null; }
 }
 /**
  * Calls doFinal on the cipher, then releases a P11Key with rm. Any exception is ignored.
  */
 void a() { try { if (cipher != null) { cipher.doFinal(); }
 if (key != null) { if (key instanceof P11Key) { if (debug != null) { if (Debug.isOn(z[4])) { System.out.println(z[25]); }
 }
 ((P11Key) key).rm(); }
 }
 } catch (Exception ex) { }
 }
 /**
  * Returns the suite's j flag captured at construction.
  */
 boolean b() { return g; }
 /**
  * Byte-array GCM encryption. The input is copied first because the output overwrites it: nonce,
  * ciphertext and tag, 24 bytes longer. The array therefore needs that room past oOffset+oLen, and
  * the method returns oLen+24.
  */
 private int encryptGcm(byte[] oFragment, int oOffset, int oLen, byte oContentType) { byte[] oInputCopy = new byte[oLen]; System.arraycopy(oFragment, oOffset, oInputCopy, 0, oLen); byte[] oExplicitNonce = new byte[8]; random.nextBytes(oExplicitNonce); byte[] oAAD = additionalData(sequence.a(), oContentType, oLen); byte[] oIV = gcmNonce(((IvParameterSpec) this.iv).getIV(), oExplicitNonce); if (debug != null) { if (Debug.isOn(z[3])) { HexDumpEncoder oHexDump = new HexDumpEncoder(); System.out.println(z[11]); System.out.println(z[14]); dump(oHexDump, oIV); System.out.println(z[12]); dump(oHexDump, oAAD); System.out.println(z[13] + oLen); dump(oHexDump, oInputCopy); }
 }
 // The output array holds the ciphertext plus the 16-byte tag that doFinal appends.
 byte[] oEncryptedFragment = new byte[oLen + 16]; GCMParameterSpec oGcmSpec = new GCMParameterSpec(128, oIV); try { cipher.init(Cipher.ENCRYPT_MODE, key, oGcmSpec); if (debug != null) { if (Debug.isOn(z[4])) { System.out.println(z[7] + cipher.getAlgorithm() + z[6] + cipher.getProvider()); }
 }
 cipher.updateAAD(oAAD, 0, oAAD.length); cipher.doFinal(oInputCopy, 0, oLen, oEncryptedFragment, 0); } catch (Exception e) { throw new RuntimeException(z[10] + e.getMessage()); }
 // The assembled record is written back over the input starting at oOffset.
 int oGcmFragmentLen = oLen + 16 + oExplicitNonce.length; byte[] oTmpBuf = new byte[oGcmFragmentLen]; System.arraycopy(oExplicitNonce, 0, oTmpBuf, 0, oExplicitNonce.length); System.arraycopy(oEncryptedFragment, 0, oTmpBuf, oExplicitNonce.length, oEncryptedFragment.length); System.arraycopy(oTmpBuf, 0, oFragment, oOffset, oTmpBuf.length); if (debug != null) { if (Debug.isOn(z[3])) { HexDumpEncoder oHexDump = new HexDumpEncoder(); System.out.println(z[26] + oEncryptedFragment.length); dump(oHexDump, oEncryptedFragment); }
 }
 // sequence advances only after the record is written.
 sequence.b(); return oGcmFragmentLen; }
 /**
  * ByteBuffer GCM decryption of position..limit. The first 8 bytes are the explicit nonce and the
  * last 16 the tag, so fewer than 24 bytes are rejected before any work.
  */
 private int decryptGcm(ByteBuffer oBuf, byte oContentType) { int oOffset = oBuf.position(); int oLimit = oBuf.limit(); if (oLimit - oOffset < 8 + 16) { throw new RuntimeException("GCM record too short: " + (oLimit - oOffset)); }
 byte[] oExplicitNonce = new byte[8]; for (int i = 0; i < oExplicitNonce.length; i++) { oExplicitNonce[i] = oBuf.get(oOffset + i); }
 // The additional data uses the plaintext length, the total minus 24, matching what the sender
 // authenticated. Example: a 124-byte record gives 100 plaintext bytes.
 byte[] oIv = gcmNonce(((IvParameterSpec) this.iv).getIV(), oExplicitNonce); int oCiphertextLength = (oLimit - oOffset) - 8 - 16; byte[] oAAD = additionalData(sequence.a(), oContentType, oCiphertextLength); byte[] oEncryptedBuf = new byte[oCiphertextLength + 16]; byte[] oRecovered = new byte[oCiphertextLength]; for (int i = 0; i < oEncryptedBuf.length; i++) { oEncryptedBuf[i] = oBuf.get(oOffset + 8 + i); }
 try { GCMParameterSpec oGcmSpec = new GCMParameterSpec(128, oIv); cipher.init(Cipher.DECRYPT_MODE, key, oGcmSpec); if (debug != null) { if (Debug.isOn(z[4])) { System.out.println(z[7] + cipher.getAlgorithm() + z[6] + cipher.getProvider()); }
 }
 // A failed tag check surfaces from doFinal and is rethrown as a RuntimeException, leaving the
 // buffer and sequence unchanged.
 cipher.updateAAD(oAAD, 0, oAAD.length); cipher.doFinal(oEncryptedBuf, 0, oEncryptedBuf.length, oRecovered, 0); } catch (Exception e) { throw new RuntimeException(z[1] + e.getMessage()); }
 if (debug != null) { if (Debug.isOn(z[3])) { HexDumpEncoder oHexDump = new HexDumpEncoder(); System.out.println(z[2]); System.out.println(z[9]); dump(oHexDump, oIv); System.out.println(z[0]); dump(oHexDump, oAAD); System.out.println(z[5] + oRecovered.length); dump(oHexDump, oRecovered); }
 }
 // Only absolute gets were used, so put writes the plaintext at the original position. The limit
 // then trims off the nonce and tag, and the sequence advances.
 oBuf.put(oRecovered, 0, oCiphertextLength); oBuf.limit(oOffset + oCiphertextLength); sequence.b(); return oCiphertextLength; }
 /**
  * Byte-array GCM decryption. A record shorter than nonce plus tag fails with BadPaddingException,
  * while a failed tag check fails later as a RuntimeException. The plaintext is written at oOffset
  * and its length, oLen-24, is returned.
  */
 private int decryptGcm(byte[] oFragment, int oOffset, int oLen, byte oContentType) throws BadPaddingException { if (oLen < 8 + 16) { throw new BadPaddingException("GCM record too short: " + oLen); }
 // The input is copied so that writing plaintext back into the same array cannot overwrite unread
 // ciphertext.
 byte[] oInputCopy = new byte[oLen]; System.arraycopy(oFragment, oOffset, oInputCopy, 0, oLen); byte[] oExplicitNonce = new byte[8]; System.arraycopy(oInputCopy, 0, oExplicitNonce, 0, oExplicitNonce.length); byte[] oIv = gcmNonce(((IvParameterSpec) this.iv).getIV(), oExplicitNonce); byte[] oEncryptedBuf = new byte[oInputCopy.length - oExplicitNonce.length]; System.arraycopy(oInputCopy, oExplicitNonce.length, oEncryptedBuf, 0, oEncryptedBuf.length); byte[] oAAD = additionalData(sequence.a(), oContentType, oEncryptedBuf.length - 16); byte[] oRecovered = new byte[oEncryptedBuf.length - 16]; if (debug != null) { if (Debug.isOn(z[3])) { HexDumpEncoder oHexDump = new HexDumpEncoder(); System.out.println(z[2]); System.out.println(z[9]); dump(oHexDump, oIv); System.out.println(z[0]); dump(oHexDump, oAAD); System.out.println(z[8] + oEncryptedBuf.length); dump(oHexDump, oEncryptedBuf); }
 }
 try { GCMParameterSpec oGcmSpec = new GCMParameterSpec(128, oIv); cipher.init(Cipher.DECRYPT_MODE, key, oGcmSpec); if (debug != null) { if (Debug.isOn(z[4])) { System.out.println(z[7] + cipher.getAlgorithm() + z[6] + cipher.getProvider()); }
 }
 cipher.updateAAD(oAAD, 0, oAAD.length); cipher.doFinal(oEncryptedBuf, 0, oEncryptedBuf.length, oRecovered, 0); } catch (Exception e) { throw new RuntimeException(z[1] + e.getMessage()); }
 if (debug != null) { if (Debug.isOn(z[3])) { HexDumpEncoder oHexDump = new HexDumpEncoder(); System.out.println(z[5] + oRecovered.length); dump(oHexDump, oRecovered); }
 }
 // sequence advances only once the plaintext is in place.
 int oGcmLen = oLen - 8 - 16; System.arraycopy(oRecovered, 0, oFragment, oOffset, oRecovered.length); sequence.b(); return oGcmLen; }
 /**
  * GCM is chosen only when the cipher's algorithm name matches a table string, ignoring case. Any
  * other name takes the block or stream path.
  */
 private boolean isGcm(Cipher c) { return c.getAlgorithm().equalsIgnoreCase(z[20]); }
 // Additional authenticated data: sequence number, content type, protocol version bytes and fragment length.
 private byte[] additionalData(byte[] oSequence, byte oContentType, int oLen) { int oAadLen = 13; byte[] oAad = new byte[oAadLen]; System.arraycopy(oSequence, 0, oAad, 0, oSequence.length); oAad[8] = oContentType; oAad[9] = protocolVersion.z; oAad[10] = protocolVersion.A; oAad[oAad.length - 2] = (byte) (oLen >> 8); oAad[oAad.length - 1] = (byte) oLen; return oAad; }
 // GCM nonce: the fixed IV part followed by the 8-byte explicit nonce.
 private byte[] gcmNonce(byte[] oIv, byte[] oExplicitNonce) { int oNonceLen = 12; byte[] oNonce = new byte[oNonceLen]; int oFixedLength = oIv.length; System.arraycopy(oIv, 0, oNonce, 0, oFixedLength); System.arraycopy(oExplicitNonce, 0, oNonce, oFixedLength, 8); return oNonce; }
 /**
  * Prints a hex dump, or a marker string for a null array. Encoding errors are ignored.
  */
 private static void dump(HexDumpEncoder oEnc, byte[] oBuffer) { ByteArrayOutputStream oBaos = new ByteArrayOutputStream(); if (oBuffer == null) { System.out.println(z[29]); }
 else { try { oEnc.encodeBuffer(oBuffer, oBaos); System.out.println(oBaos.toString(z[28])); oBaos.reset(); }
 catch (IOException e) { } }
 }
 /**
  * The slice is copied first so only oLen bytes from oOffset are dumped.
  */
 private static void dump(HexDumpEncoder oEnc, byte[] oBuffer, int oOffset, int oLen) { byte[] oFragment = new byte[oLen]; System.arraycopy(oBuffer, oOffset, oFragment, 0, oLen); dump(oEnc, oFragment); }
 /**
  * A limit of 0 prints the marker. Otherwise the encoder reads the buffer from its position, which
  * callers restore afterwards.
  */
 private static void dump(HexDumpEncoder oEnc, ByteBuffer oBuffer) { ByteArrayOutputStream oBaos = new ByteArrayOutputStream(); if (oBuffer.limit() == 0) { System.out.println(z[29]); }
 else { try { oEnc.encodeBuffer(oBuffer, oBaos); System.out.println(oBaos.toString(z[28])); oBaos.reset(); }
 catch (IOException e) { } }
 }
 // First step of decoding the obfuscated string constants.
 private static char[] z(String encoded) { char[] input = encoded.toCharArray(); int length; do { length = input.length; if (length >= 2) { return input; }
 } while (length == 0); input[0] ^= 0x58; return input; }
 /**
  * XORs each character in place with one of five key values chosen by its index modulo 5, then
  * interns the result. The array passed in is modified.
  */
 private static String z(char[] chars) { char[] buf = chars; int len = buf.length; int idx = 0; boolean initial = true; for (; initial || (len > idx); ) { initial = false; int key = idx; switch (key % 5) { case 0: key = 39; break; case 1: key = 70; break; case 2: key = 63; break; case 3: key = 13; break; default: key = 88; break; }
 int xorVal = key; buf[idx] = (char) (buf[idx] ^ xorVal); idx++; }
 return new String(buf).intern(); }
 /**
  * Table of 31 strings used as z[0] to z[30] for every message, marker and name lookup in this
  * class.
  */
 private static final String[] z;static { String[] strings = new String[31]; strings[0] = z(z("")); strings[1] = z(z("")); strings[2] = z(z("")); strings[3] = z(z("")); strings[4] = z(z("")); strings[5] = z(z("")); strings[6] = z(z("")); strings[7] = z(z("")); strings[8] = z(z("")); strings[9] = z(z("")); strings[10] = z(z(""));
 strings[11] = z(z("")); strings[12] = z(z("")); strings[13] = z(z("")); strings[14] = z(z("")); strings[15] = z(z("")); strings[16] = z(z("")); strings[17] = z(z("")); strings[18] = z(z("")); strings[19] = z(z("")); strings[20] = z(z(""));
 strings[21] = z(z("")); strings[22] = z(z("")); strings[23] = z(z("")); strings[24] = z(z("")); strings[25] = z(z("")); strings[26] = z(z("")); strings[27] = z(z("")); strings[28] = z(z("")); strings[29] = z(z("")); strings[30] = z(z(""));
 // a is the shared instance with no cipher, returned for l.t_2. debug keeps what Debug.getInstance
 // returns, and every print checks it for null first.
 z = strings; a = new k(); debug = Debug.getInstance(z(z(""))); }
 }
