package com.ibm.crypto.provider;

/**
 * Marker type of the Blowfish cipher.
 */
interface KeyAgreementSupport {
}
