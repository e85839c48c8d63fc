/*
 * Lists the three AES key lengths in bytes, smallest first.
 */
package com.ibm.crypto.provider;

/**
 * The AES key sizes in bytes, ascending.
 */
interface AesKeySizes {

    int[] AES_KEYSIZES = { 16, 24, 32 };
}
