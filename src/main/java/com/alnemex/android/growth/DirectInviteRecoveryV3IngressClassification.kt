/*
 * Lists the outcomes the ingress classifier can return: two plain markers, a discovery alias, a
 * retained direct wire, and an intercepted direct wire that carries provenance.
 */
package com.alnemex.android.growth

sealed interface DirectInviteRecoveryV3IngressClassification {
    data object PublicRequestUnchanged : DirectInviteRecoveryV3IngressClassification

    class DiscoveryBucketOnly(val discoveryAlias: String) : DirectInviteRecoveryV3IngressClassification

    class DirectCandidateRetained(val exactOuterWire: DirectInviteRecoveryV3ExactWire) : DirectInviteRecoveryV3IngressClassification

    class DirectIntercepted(exactOuterWire: DirectInviteRecoveryV3ExactWire, private val provenance: Any) : DirectInviteRecoveryV3IngressClassification {
        /**
         * Re-wrapped in a new ExactWire on construction and on each read.
         */
        private val frozenOuter = DirectInviteRecoveryV3ExactWire(exactOuterWire.exactBytes())
        fun exactOuterWire(): DirectInviteRecoveryV3ExactWire = DirectInviteRecoveryV3ExactWire(frozenOuter.exactBytes())
        /**
         * Compares by reference identity against the shared provenance constant, not by equality.
         */
        fun isClassifierProduced(): Boolean = provenance === DIRECT_INVITE_D5_INGRESS_CLASSIFIER_PROVENANCE
    }

    data object NormalFallback : DirectInviteRecoveryV3IngressClassification
}
