package com.ibm.crypto.provider;

/**
 * Marker type of the AES/GCM ciphers.
 */
interface GCMConstants {
}
