package com.ibm.crypto.provider;

/**
 * Marker type of the DES and DESede ciphers.
 */
interface CipherEngine {
}
