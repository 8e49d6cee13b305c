package com.alnemex.android.growth

/**
 * A config envelope whose signature and payload passed [GrowthRuntimeConfigVerifier]. It holds the
 * exact signed bytes, so the cache and the high-water store can compare envelopes byte for byte.
 */
internal class VerifiedGrowthRuntimeConfig(
    val envelopeBytes: ByteArray,
    val payloadBytes: ByteArray,
    val keyId: String,
    val payload: GrowthRuntimePayload,
    val matchedTarget: GrowthRuntimeTarget,
) {
    /** The signed expiry is exclusive, as in the verifier. */
    fun isUsableAt(nowMillis: Long): Boolean = nowMillis > 0L && nowMillis < payload.expiresAtMillis

    /**
     * The signed gates, or all off once the config is no longer usable, when the context leaves
     * the matched target or audience, or when the local bucket is outside the signed rollout.
     */
    fun effectiveSnapshot(
        context: GrowthRuntimeEvaluationContext,
        nowEpochMillis: Long,
    ): GrowthGateSnapshot = when {
        !isUsableAt(nowEpochMillis) -> GrowthGateSnapshot.allOff
        context.audience != payload.audience || !matchedTarget.matches(context) -> GrowthGateSnapshot.allOff
        context.localRolloutBucketBasisPoints >= payload.rolloutBasisPoints -> GrowthGateSnapshot.allOff
        else -> payload.gates
    }
}
