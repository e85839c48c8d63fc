package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

class DESedeKey implements SecretKey {

    static final long serialVersionUID = -7197786037005065777L;

    DESedeKey(byte[] bytes) throws InvalidKeyException {
	this(bytes, 0);
    }

    DESedeKey(byte[] bytes, int offset) throws InvalidKeyException {
	if ((bytes == null) || ((bytes.length - offset) < 24)) {
	    throw new InvalidKeyException(strings[1]);
	}
	key = new byte[24];
	System.arraycopy(bytes, offset, key, 0, 24); /* 8 bytes times 3 */
	DESKeyGenerator.setParityBit(key, 0);
	DESKeyGenerator.setParityBit(key, 8);
	DESKeyGenerator.setParityBit(key, 16);
    }

    /**
     * Returns the standard algorithm name for this key.
     *
     * @return the algorithm name as a String
     */
    public String getAlgorithm() {
	return strings[3];
    }

    /**
     * Returns the name of the format of the key's material.
     *
     * @return the format name of the key as a String
     */
    public String getFormat() {
	return strings[0];
    }

    /**
     * Returns a copy of the raw 24 key bytes.
     *
     * @return the key in its primary encoding format
     */
    public synchronized byte[] getEncoded() {
	return key.clone();
    }

    /**
     * Returns a hash code value for this key.
     * The hash code of a key is
     * <code>
     * sum i = 1 to key.length - 1: i * key[i]
     * </code>
     * mixed with the hash of a fixed string.
     *
     * @return a hash code value for this key
     */
    public int hashCode() {
	int sum = 0;
	for (int i = 1; i < key.length; i++) {
	    sum += (i * key[i]);
	}
	return sum ^ strings[2].hashCode();
    }

    /**
     * Indicates whether some other object is "equal to" this key.
     *
     * @param anObject the entity with which to compare this
     * object.
     *
     * @return true if the given entity is
     * considered equal to this object; false otherwise.
     */
    public boolean equals(Object anObject) {
	if (this == anObject) return(true);
	if (!(anObject instanceof SecretKey)) return(false);

	SecretKey other = (SecretKey)anObject;
	String alg = other.getAlgorithm();
	if (!(alg.equalsIgnoreCase(strings[3]) ||
		alg.equalsIgnoreCase(strings[4]))) return(false);

	byte[] otherKey = other.getEncoded();
	boolean areEqual = Arrays.equals(key, otherKey);
	Arrays.fill(otherKey,(byte)0);
	return(areEqual);
    }

    private void readObject(ObjectInputStream s)
	    throws IOException, ClassNotFoundException {
	s.defaultReadObject();
	// Keep a private copy of the deserialized key bytes
	key = key.clone();
    }

    protected void finalize() {
	if (key != null) {
	    Arrays.fill(key, (byte)0);
	    key = null;
	}
    }

    private byte[] key;


    /**********************************************************************/

    private static final String[] strings = load_strings();

    // Each entry is XOR-masked with a repeating five-value key.
    private static final String[] load_strings() {
        final String encoded[] = {
            "",
            "",
            "",
            "",
            ""
        };
        final int mask[] = { 33, 117, 33, 112, 28 };
        final String decoded[] = new String[encoded.length];
        for (int j = 0; j < encoded.length; j++) {
            char[] chars = encoded[j].toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ mask[k % 5]);
            }
            decoded[j] = new String(chars).intern();
        }
        return decoded;
    }

}
