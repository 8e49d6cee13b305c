/*
 * An oversized payload goes straight to NormalFallback. Otherwise the payload is copied and parsed
 * by strictOuterEnvelope, and its alias picks a direct or public outcome.
 */
package com.alnemex.android.growth

/** Classifies ingress by the exact outer payload wire, falling back to the indexer alias. */
object DirectInviteRecoveryV3IngressClassifier {
    private const val MAXIMUM_INGRESS_BYTES = 131072
    private val discoveryBucket = Regex("^crin_[0-9a-f]{11}$")
    private val FULL_DIRECT_ALIAS = Regex("^crin_[0-9a-f]{16}__kbs1$")

    fun classify(
        indexerAlias: String?,
        exactPayloadWire: ByteArray?,
        transientContextualSender: String?,
    ): DirectInviteRecoveryV3IngressClassification {
        // 131072 bytes is the limit, and a payload of exactly that size still proceeds.
        if (exactPayloadWire != null && exactPayloadWire.size > MAXIMUM_INGRESS_BYTES) {
            return DirectInviteRecoveryV3IngressClassification.NormalFallback
        }
        val frozen = exactPayloadWire?.copyOf()
        val envelope = frozen?.let { strictOuterEnvelope(it) }
        return when {
            // Needs crin_, 16 lowercase hex digits and the __kbs1 suffix. A null sender yields
            // DirectCandidateRetained, and a non-null one yields DirectIntercepted.
            frozen != null && envelope != null && FULL_DIRECT_ALIAS.matches(envelope.alias) -> {
                val wire = DirectInviteRecoveryV3ExactWire(frozen)
                if (transientContextualSender == null) DirectInviteRecoveryV3IngressClassification.DirectCandidateRetained(wire)
                else DirectInviteRecoveryV3IngressClassification.DirectIntercepted(wire, DIRECT_INVITE_D5_INGRESS_CLASSIFIER_PROVENANCE)
            }
            envelope != null && envelope.alias.endsWith("__kbp1") -> DirectInviteRecoveryV3IngressClassification.PublicRequestUnchanged
            // A payload that fails parsing or matches neither alias form never reaches
            // indexerAlias, so the discovery bucket (crin_ plus 11 hex digits) applies only when
            // no payload was given.
            frozen != null -> DirectInviteRecoveryV3IngressClassification.NormalFallback
            indexerAlias != null && discoveryBucket.matches(indexerAlias) -> DirectInviteRecoveryV3IngressClassification.DiscoveryBucketOnly(indexerAlias)
            else -> DirectInviteRecoveryV3IngressClassification.NormalFallback
        }
    }
}
