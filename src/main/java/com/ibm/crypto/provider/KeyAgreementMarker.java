package com.ibm.crypto.provider;

/**
 * Marker type of the key agreements.
 */
interface KeyAgreementMarker {
}
