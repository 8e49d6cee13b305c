/*
 * Holds a verified guarded mainnet configuration with its raw envelope, payload, digest and
 * signer-key digest bytes. Byte arrays are copied on construction and on every read, so neither
 * the caller's arrays nor returned copies can change the stored state.
 */
package com.alnemex.android.wallet

class VerifiedGuardedMainnetConfig(
    envelopeBytes: ByteArray,
    payloadBytes: ByteArray,
    payloadDigest: ByteArray,
    val keyId: String,
    signerPublicKeyDigest: ByteArray,
    val payload: GuardedMainnetConfigPayload,
    val matchedTarget: GuardedMainnetConfigTarget,
) {
    private val storedEnvelopeBytes = envelopeBytes.copyOf()
    private val storedPayloadBytes = payloadBytes.copyOf()
    private val storedPayloadDigest = payloadDigest.copyOf()
    private val storedSignerPublicKeyDigest = signerPublicKeyDigest.copyOf()

    val envelopeBytes: ByteArray get() = storedEnvelopeBytes.copyOf()

    val payloadBytes: ByteArray get() = storedPayloadBytes.copyOf()

    val payloadDigest: ByteArray get() = storedPayloadDigest.copyOf()

    val signerPublicKeyDigest: ByteArray get() = storedSignerPublicKeyDigest.copyOf()

    val revision: Long get() = payload.revision

    /**
     * Read from payload.policy on each access.
     */
    val requestsNewFundingEnabled: Boolean get() = payload.policy.newFundingEnabled
}
