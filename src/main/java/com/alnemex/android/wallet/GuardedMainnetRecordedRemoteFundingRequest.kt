/*
 * Holds one recorded remote funding request: its revision, directive, timing values, high-water
 * generation, signing key id and three digests.
 */
package com.alnemex.android.wallet

class GuardedMainnetRecordedRemoteFundingRequest(
    val revision: Long,
    val directive: GuardedMainnetRemoteFundingDirective,
    val issuedAtMillis: Long,
    val expiresAtMillis: Long,
    val observedAtMillis: Long,
    val highWaterGeneration: Long,
    scopeDigest: ByteArray,
    envelopeDigest: ByteArray,
    val signingKeyId: String,
    signerPublicKeyDigest: ByteArray,
) {
    /**
     * Each digest is copied when the object is built and again by every getter, so neither the
     * caller's argument array nor a returned array can change the stored bytes.
     */
    private val storedEnvelopeDigest = envelopeDigest.copyOf()
    private val storedScopeDigest = scopeDigest.copyOf()
    private val storedSignerPublicKeyDigest = signerPublicKeyDigest.copyOf()

    val envelopeDigest: ByteArray get() = storedEnvelopeDigest.copyOf()
    val scopeDigest: ByteArray get() = storedScopeDigest.copyOf()
    val signerPublicKeyDigest: ByteArray get() = storedSignerPublicKeyDigest.copyOf()
}
