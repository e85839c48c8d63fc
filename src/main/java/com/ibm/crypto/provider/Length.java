package com.ibm.crypto.provider;

/**
 * A key that knows its own size.
 */
interface Length {

    /**
     * Returns the size of the key in bits.
     *
     * @return the key size in bits
     * @exception UnsupportedOperationException if the size is not known
     */
    int length();
}
