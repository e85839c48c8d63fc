/*
 * Computes the 16-byte MD5 digest as a MessageDigestSpi. Input collects in a 64-byte buffer. Each
 * time the buffer fills, transformBlocks folds it into the four chaining registers in state[0..3]
 * and adds its length to the byte count in state[4]. engineDigest calls transformBlocks once more
 * with the partial buffer and an output array; that call pads, appends the bit length and writes
 * the registers out little-endian. init then resets everything so the object can take a new
 * message.
 */
package com.ibm.crypto.provider;

import java.security.DigestException;
import java.security.MessageDigestSpi;

/**
 * This class implements the MD5 message digest.
 *
 */
public final class MD5 extends MessageDigestSpi implements Cloneable 
{ 
    /**
     * state[0..3] are the chaining registers. state[4] counts the bytes already folded in, which
     * the final length step adds to the buffered tail.
     */
    private int state[];
    /**
     * Holds at most one block of input not yet transformed; the first bufferedCount bytes are
     * valid.
     */
    private byte buffer[]; 
    private int bufferedCount; 
    /**
     * Equals blockLength - bufferedCount once each update finishes.
     */
    private int bufferRemaining; 
    private static final int digestLength = 16; 
    private static final int blockLength = 64; 
    /**
     * Message texts for the two DigestException cases in engineDigest, filled by the static
     * initializer at the end of the class.
     */
    private static final String[] strings;

/**
 * Creates a MD5 digest object with empty initial buffer and state.
 * 
 */
public MD5() {
    // Five slots: the four registers plus the byte count.
    state = new int[5];
    init();
}
/**
 * Creates a digest object with the state and buffer copied
 * from an original.
 * 
 */
private MD5(MD5 md5) {
    // this() allocates state and buffer, which are then replaced by copies so the two digests
    // share no arrays.
    this();
    state = md5.state.clone();
    buffer = md5.buffer.clone();
    bufferedCount = md5.bufferedCount;
    bufferRemaining = md5.bufferRemaining;
}
/* 
 * Initializes the digest registers and buffer.
 */
public void init() {
    // MD5's standard initial register values; the byte count restarts at zero.
    state[0] = 0x67452301;
    state[1] = 0xefcdab89;
    state[2] = 0x98badcfe;
    state[3] = 0x10325476;
    state[4] = 0; 

    buffer = new byte[blockLength]; 
    bufferedCount = 0; 
    bufferRemaining = blockLength;  
}

protected void engineReset() {
    init();
}

protected int engineGetDigestLength() {
    return digestLength; 
}   

/**
 * A single byte takes the array path so that all buffering happens in one place.
 */
protected synchronized void engineUpdate(byte input) {
    byte onebyte[] = new byte[1];
    onebyte[0] = input;
    engineUpdate(onebyte, 0, 1);
}
/**
 * Buffers len bytes of input starting at offset and transforms
 * every block that gets filled.
 */
protected synchronized void engineUpdate(byte[] input, int offset, int len) {
    int copyCount = 0; 

    // Free room in the buffer before this call, taken from bufferedCount.
    bufferRemaining = blockLength - bufferedCount; 
    
    while (copyCount < len) { 
        // If the remaining input fills the block, it is topped up and transformed. Example: with
        // 10 bytes buffered and 100 arriving, 54 complete the block, which is transformed, and the
        // other 46 stay buffered with 18 bytes free.
        if (bufferRemaining <= (len -copyCount)) { 
            System.arraycopy(input, copyCount+offset, 
                             buffer, bufferedCount, bufferRemaining); 
            // The full 64-byte block is passed with no digest array, so only the registers and the
            // byte count change.
            transformBlocks(buffer, 0, buffer.length, null, 0); 
            copyCount += bufferRemaining; 
            bufferedCount = 0; 
            bufferRemaining = blockLength; 
        } 
        else { 
            // The rest fits without filling the block, so it is only buffered and the loop ends.
            System.arraycopy(input, copyCount+offset, 
                             buffer, bufferedCount, len-copyCount); 
            bufferedCount += len-copyCount; 
            bufferRemaining = blockLength - bufferedCount; 
            copyCount = len; 
        } 
    } 
}
protected byte[] engineDigest() { 
    // The buffered tail, always under 64 bytes, is padded and finished into this array by
    // transformBlocks, which leaves state untouched on this path.
    byte[] digest = new byte[digestLength]; 

    /* FINISH DIGEST */ 
    transformBlocks(buffer, 0, bufferedCount, digest, 0); 

    // Resets so the next message starts clean.
    init(); 

    return digest; 
} 
protected int engineDigest(byte buf[], int offset, int len) throws DigestException { 
    // The digest is finished into a local array first and copied only after both size checks pass.
    byte[]  digest = new byte[digestLength];
    /* FINISH DIGEST */ 
    transformBlocks(buffer, 0, bufferedCount, digest, 0); 

    // The caller's stated length and the actual room from offset to the end of the array must each
    // hold 16 bytes.
    if (len < digestLength) {
        throw new DigestException(strings[1]);
    } else if (buf.length-offset < digestLength) {
        throw new DigestException(strings[0]);
    }
    System.arraycopy(digest, 0, buf, offset, digestLength);
    init(); 

    return digestLength; 
} 

/**
 * Copies the register and buffer arrays so the clone and this digest can be updated independently,
 * for example to digest a prefix and then keep going.
 */
public Object clone() { 
    MD5 copy = null; 
    try { 
        copy = (MD5) super.clone(); 
        copy.state = state.clone(); 
        copy.buffer = buffer.clone(); 
        copy.bufferedCount = bufferedCount; 
        copy.bufferRemaining = bufferRemaining; 
        return copy; 
    } catch (CloneNotSupportedException e) { 
        return copy; 
    } 
} 

/**
 * The MD5 round functions "roundX" used in transformBlocks().
 */
private static final int roundF(int state0, int state1, int state2, int state3, int x,
                      int shift, int addend) {
    // One step of the first round. The bitwise choice of b between c and d, the message word and
    // the constant are added to a; the sum is rotated left by shift and b is added. The new value
    // is returned rather than stored, so the caller decides which register it replaces.
    int x1;

    x1=(x + addend) + ((state1 & state2) | ((~state1) & state3));

    state0+=x1;
    // Rotate left; the shifts used are 4 to 23, so 32-shift is always a valid shift count.
    state0=(state0<<shift) | (state0>>>(32-shift));
    return state0+state1;
}

private static final int roundG(int state0, int state1, int state2, int state3, int x,
                      int shift, int addend) {
    int x1;

    // Second-round step: each bit of d selects b where it is 1 and c where it is 0.
    x1=(x + addend) + ((state1 & state3) | (state2 & (~state3)));
    state0+=x1;
    state0=(state0<<shift) | (state0>>>(32-shift));
    return state0+state1;
}

private static final int roundH(int state0, int state1, int state2, int state3, int x,
                      int shift, int addend) {
    int x1;
    // Third-round step: the parity of the three registers.
    x1=(x+addend) + (state1 ^ state2 ^ state3);
    state0+=x1;
    state0=(state0<<shift) | (state0>>>(32-shift));
    return state0+state1;
}

private static final int roundI(int state0, int state1, int state2, int state3, int x,
                      int shift, int addend) {
    int x1;
    // Fourth-round step: c XOR (b OR NOT d).
    x1=(x+addend) +  (state2 ^ (state1 | (~state3)));
    state0+=x1;
    state0=(state0<<shift) | (state0>>>(32-shift));
    return state0+state1;
}

/**
 * Transforms the given blocks. Without a digest array the registers
 * are updated; with one, padding and the message length are appended
 * and the final digest is written to it.
 *
 * No array bounds checking is made.
 *
 */
void transformBlocks(byte[] block, int offset, int totalLen, byte[] digest, int digestOffset) {
    // Works on local copies of the registers and stores them only on the update path, so a
    // finishing call leaves state as it was. totalLen is in bytes.
    int newstate0, newstate1, newstate2, newstate3;
    int state0, state1, state2, state3;
    int x[] = new int[16];
    // Count of whole 32-bit words; a trailing 1 to 3 bytes are read only when finishing.
    int blockLen = totalLen >> 2;
    int count = 0; 
    boolean doLen = false;
    boolean doSetupFinal = false;

    state0 = state[0];  
    state1 = state[1];  
    state2 = state[2];  
    state3 = state[3];

    // Each pass uses up to 16 words. When finishing, one or two extra passes carry the padding and
    // the length.
    while (!doLen) {

        // Words are read little-endian, four bytes at a time.
        for (count=0; count<16 && blockLen>0; blockLen--, count++, offset+=4) { 
            x[count] = readWord(block, offset); 
        } 

        // Fewer than 16 words means the input ran out inside this block.
        if (count < 16) { 
/* out of full blocks: stop unless the digest is being finished */
            if (digest == null) {
                // On the update path only whole 64-byte blocks are passed, so the second pass
                // lands here with count 0 and stops.
                break;
            }
            /* append the '1' bit only once */
            if (!doSetupFinal) {
                // The 0x80 marker byte follows the last message byte. On a word boundary it starts
                // a new word; otherwise it sits just above the 1 to 3 leftover bytes. Example: a
                // 5-byte tail gives one full word, then a word holding byte 4 in its low byte and
                // 0x80 in its second byte.
                if (totalLen % 4 == 0) {
                    x[count++] = 0x00000080;
                } else {
                    x[count++] = readPartialWord(block, offset, totalLen % 4) |
                                 (0x00000080 << ((totalLen % 4) * 8));
                }
                /* if on the borderline, clear the rest of the block */
                if (count == 15) {
                    x[15] = 0;
                }
                doSetupFinal = true;
            } 
            /* append the message length once there is room for it */
            if (count <= 14) {

/* first clear the rest of the block */
                for (/* count implicitly set */; count < 14; count++) {
                    x[count] = 0;
                }

                if (state != null) {
                    // Bytes folded in by earlier updates are added to the buffered tail to give
                    // the whole message length.
                    totalLen += state[4];
                }
                // The bit count goes in low word first: bytes shifted left by 3 for the low 32
                // bits, and the top 3 bits of the byte count shifted down by 29 for the high word.
                // Example: 10 bytes give 80 and 0.
                x[14] = totalLen << 3;
                x[15] = totalLen >>> 29;
                doLen = true;
            }
        }

/* Round 1 */
       newstate0=roundF(state0, state1, state2, state3, x[0], 7, 0xd76aa478);
       newstate3=roundF(state3, newstate0, state1, state2, x[1],12, 0xe8c7b756);
       newstate2=roundF(state2, newstate3, newstate0, state1, x[2],17, 0x242070db);
       newstate1=roundF(state1, newstate2, newstate3, newstate0, x[3],22, 0xc1bdceee);
       newstate0=roundF(newstate0, newstate1, newstate2, newstate3, x[4],7, 0xf57c0faf);
       newstate3=roundF(newstate3, newstate0, newstate1, newstate2, x[5],12, 0x4787c62a);
       newstate2=roundF(newstate2, newstate3, newstate0, newstate1, x[6],17, 0xa8304613);
       newstate1=roundF(newstate1, newstate2, newstate3, newstate0, x[7],22, 0xfd469501);
       newstate0=roundF(newstate0, newstate1, newstate2, newstate3, x[8],7, 0x698098d8);
       newstate3=roundF(newstate3, newstate0, newstate1, newstate2, x[9],12, 0x8b44f7af);
       newstate2=roundF(newstate2, newstate3, newstate0, newstate1, x[10],17, 0xffff5bb1);
       newstate1=roundF(newstate1, newstate2, newstate3, newstate0, x[11],22, 0x895cd7be);
       newstate0=roundF(newstate0, newstate1, newstate2, newstate3, x[12],7, 0x6b901122);
       newstate3=roundF(newstate3, newstate0, newstate1, newstate2, x[13],12, 0xfd987193);
       newstate2=roundF(newstate2, newstate3, newstate0, newstate1, x[14],17, 0xa679438e);
       newstate1=roundF(newstate1, newstate2, newstate3, newstate0, x[15],22, 0x49b40821);

      /* Round 2 */
       newstate0=roundG(newstate0, newstate1, newstate2, newstate3, x[1],5, 0xf61e2562);
       newstate3=roundG(newstate3, newstate0, newstate1, newstate2, x[6],9, 0xc040b340);
       newstate2=roundG(newstate2, newstate3, newstate0, newstate1, x[11],14, 0x265e5a51);
       newstate1=roundG(newstate1, newstate2, newstate3, newstate0, x[0],20, 0xe9b6c7aa);
       newstate0=roundG(newstate0, newstate1, newstate2, newstate3, x[5],5, 0xd62f105d);
       newstate3=roundG(newstate3, newstate0, newstate1, newstate2, x[10],9, 0x02441453);
       newstate2=roundG(newstate2, newstate3, newstate0, newstate1, x[15],14, 0xd8a1e681);
       newstate1=roundG(newstate1, newstate2, newstate3, newstate0, x[4],20, 0xe7d3fbc8);
       newstate0=roundG(newstate0, newstate1, newstate2, newstate3, x[9],5, 0x21e1cde6);
       newstate3=roundG(newstate3, newstate0, newstate1, newstate2, x[14],9, 0xc33707d6);
       newstate2=roundG(newstate2, newstate3, newstate0, newstate1, x[3],14,  0xf4d50d87);
       newstate1=roundG(newstate1, newstate2, newstate3, newstate0, x[8],20, 0x455a14ed);
       newstate0=roundG(newstate0, newstate1, newstate2, newstate3, x[13],5, 0xa9e3e905);
       newstate3=roundG(newstate3, newstate0, newstate1, newstate2, x[2],9, 0xfcefa3f8);
       newstate2=roundG(newstate2, newstate3, newstate0, newstate1, x[7],14, 0x676f02d9);
       newstate1=roundG(newstate1, newstate2, newstate3, newstate0, x[12],20, 0x8d2a4c8a);

      /* Round 3 */
       newstate0=roundH(newstate0, newstate1, newstate2, newstate3, x[5],4,  0xfffa3942);
       newstate3=roundH(newstate3, newstate0, newstate1, newstate2, x[8],11, 0x8771f681);
       newstate2=roundH(newstate2, newstate3, newstate0, newstate1, x[11],16, 0x6d9d6122);
       newstate1=roundH(newstate1, newstate2, newstate3, newstate0, x[14],23, 0xfde5380c);
       newstate0=roundH(newstate0, newstate1, newstate2, newstate3, x[1],4, 0xa4beea44);
       newstate3=roundH(newstate3, newstate0, newstate1, newstate2, x[4],11, 0x4bdecfa9);
       newstate2=roundH(newstate2, newstate3, newstate0, newstate1, x[7],16, 0xf6bb4b60);
       newstate1=roundH(newstate1, newstate2, newstate3, newstate0, x[10],23, 0xbebfbc70);
       newstate0=roundH(newstate0, newstate1, newstate2, newstate3, x[13],4, 0x289b7ec6);
       newstate3=roundH(newstate3, newstate0, newstate1, newstate2, x[0],11, 0xeaa127fa);
       newstate2=roundH(newstate2, newstate3, newstate0, newstate1, x[3],16, 0xd4ef3085);
       newstate1=roundH(newstate1, newstate2, newstate3, newstate0, x[6],23, 0x04881d05);
       newstate0=roundH(newstate0, newstate1, newstate2, newstate3, x[9],4, 0xd9d4d039);
       newstate3=roundH(newstate3, newstate0, newstate1, newstate2, x[12],11, 0xe6db99e5);
       newstate2=roundH(newstate2, newstate3, newstate0, newstate1, x[15],16, 0x1fa27cf8);
       newstate1=roundH(newstate1, newstate2, newstate3, newstate0, x[2],23, 0xc4ac5665);

      /* Round 4 */
       newstate0=roundI(newstate0, newstate1, newstate2, newstate3, x[0],6, 0xf4292244);
       newstate3=roundI(newstate3, newstate0, newstate1, newstate2, x[7],10,0x432aff97);
       newstate2=roundI(newstate2, newstate3, newstate0, newstate1, x[14],15, 0xab9423a7);
       newstate1=roundI(newstate1, newstate2, newstate3, newstate0, x[5],21,0xfc93a039);
       newstate0=roundI(newstate0, newstate1, newstate2, newstate3, x[12],6,0x655b59c3);
       newstate3=roundI(newstate3, newstate0, newstate1, newstate2, x[3],10,0x8f0ccc92);
       newstate2=roundI(newstate2, newstate3, newstate0, newstate1, x[10],15,0xffeff47d);
       newstate1=roundI(newstate1, newstate2, newstate3, newstate0, x[1],21,0x85845dd1);
       newstate0=roundI(newstate0, newstate1, newstate2, newstate3, x[8],6, 0x6fa87e4f);
       newstate3=roundI(newstate3, newstate0, newstate1, newstate2, x[15],10, 0xfe2ce6e0);
       newstate2=roundI(newstate2, newstate3, newstate0, newstate1, x[6],15, 0xa3014314);
       newstate1=roundI(newstate1, newstate2, newstate3, newstate0, x[13],21, 0x4E0811A1);
       newstate0=roundI(newstate0, newstate1, newstate2, newstate3, x[4],6,  0xf7537e82);
       newstate3=roundI(newstate3, newstate0, newstate1, newstate2, x[11],10,0xbd3af235);
       newstate2=roundI(newstate2, newstate3, newstate0, newstate1, x[2],15,0x2ad7d2bb);
       newstate1=roundI(newstate1, newstate2, newstate3, newstate0, x[9],21, 0xeb86d391);
        // Feed-forward: the round output is added to the registers from before this block, and the
        // sums chain into the next pass.
        state0 = state0 + newstate0; 
        state1 = state1 + newstate1; 
        state2 = state2 + newstate2; 
        state3 = state3 + newstate3; 
    } 

    // On the update path the registers and byte count are stored. On the finishing path the
    // registers are written little-endian as the 16 digest bytes, and state is left for init to
    // reset.
    if (digest == null) {
        state[0] = state0;
        state[1] = state1;
        state[2] = state2;
        state[3] = state3;
        state[4] = totalLen + state[4];
    } else {
        writeWord(state0,digest,digestOffset,4);
        writeWord(state1,digest,digestOffset+4,4);
        writeWord(state2,digest,digestOffset+8,4);
        writeWord(state3,digest,digestOffset+12,4);
    }
}

/**
 * Packs up to 3 bytes little-endian into the low end of a word; the caller places the marker above
 * them.
 */
static int readPartialWord(byte b[], int offset, int len) {
    int x = 0;
    for (int i=0;i<len;i++) {
        x|=(b[offset+i]&0xFF)<<(i*8);
    }
    return x;
}

/**
 * Little-endian: the byte at offset is the least significant.
 */
private static int readWord(byte b[], int offset) {
    return (b[offset] & 0xFF)              | ((b[offset+1] & 0xFF) << 8) |
          ((b[offset+2] & 0xFF) << 16) | ((b[offset+3] & 0xFF) << 24);
}

/**
 * Writes the low len bytes of x, least significant first.
 */
private static void writeWord(int x, byte b[], int offset, int len) {
    for (int i=0;i<len;i++) {
        b[offset+i]= (byte) (x >>> (i*8));
    }
}

    // fills the string table
    static {
        // The loop fills slot 0 on its first pass and moves i to 0; on the second pass it fills
        // slot 1, publishes the array to strings and leaves.
        String[] s = new String[2];
        String t = "";
        int i = -1;

        decode:
        while(true) {
            switch (i) {
                default:
                    s[0] = t;
                    t = "";
                    i = 0;
                    break;
                case 0:
                    s[1] = t;
                    strings = s;
                    break decode;
            }
        }
    }
}
