package com.ibm.crypto.provider;

/**
 * Marker type of the MARS cipher.
 */
interface CipherCore3 {
}
