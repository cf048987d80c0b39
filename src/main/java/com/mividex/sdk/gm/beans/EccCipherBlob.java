package com.mividex.sdk.gm.beans;

/**
 * Carrier of the ECC (SM2) call that takes it; the key library fills or reads it.
 */
public class EccCipherBlob {
}
