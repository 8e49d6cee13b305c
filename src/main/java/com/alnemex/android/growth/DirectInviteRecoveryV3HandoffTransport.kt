/*
 * Holds one handoff's transport state: aliases, route observation, exact wires, transaction ids,
 * retry counters and the last result.
 */
package com.alnemex.android.growth

class DirectInviteRecoveryV3HandoffTransport(
    val expectedFullAlias: String,
    val observedFullAlias: String?,
    val routeObservation: DirectInviteRecoveryV3RouteObservation,
    val routeAliasSha256: String,
    val authenticatedContextualSenderBindingHash: String?,
    innerPayload: ByteArray,
    val plaintextWrapper: DirectInviteRecoveryV3ExactWire,
    val outerPayloadWire: DirectInviteRecoveryV3ExactWire,
    val enqueuedAtEpochMs: Long?,
    val expiresAtEpochMs: Long?,
    val preparedTxId: String?,
    val submittedTxId: String?,
    val observedTxId: String?,
    val observedPayloadSha256: String?,
    val dedupeRevision: Long,
    val attemptCount: Long,
    val nextAttemptAtEpochMs: Long?,
    val lastTransportResult: DirectInviteRecoveryV3TransportResult,
) {
    /**
     * The array is copied on construction and again on every read, so neither the caller's array
     * nor a returned one can change the stored bytes.
     */
    private val innerPayload: ByteArray = innerPayload.copyOf()

    fun innerPayload(): ByteArray = innerPayload.copyOf()

    /**
     * Exactly 32768 bytes is within the limit, while 32769 exceeds it.
     */
    val innerPayloadExceedsRuntimeLimit: Boolean
        get() = this.innerPayload.size > 32768
}
