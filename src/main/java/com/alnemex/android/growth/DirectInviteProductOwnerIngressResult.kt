package com.alnemex.android.growth

/**
 * Outcome of routing an observed transaction through owner ingress. Only Persisted names the
 * recovery record it wrote.
 */
internal sealed interface DirectInviteProductOwnerIngressResult {
    data object NotIntercepted : DirectInviteProductOwnerIngressResult
    data object ConsumedPending : DirectInviteProductOwnerIngressResult
    data object SecurityTerminal : DirectInviteProductOwnerIngressResult
    data class Persisted(val recordId: String) : DirectInviteProductOwnerIngressResult
}
