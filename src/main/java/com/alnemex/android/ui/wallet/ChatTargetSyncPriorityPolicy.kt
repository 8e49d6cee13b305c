package com.alnemex.android.ui.wallet

/**
 * Keeps a peer-targeted sync ahead of the shared all-peer sync while that
 * peer's completion has not been observed yet.
 */
internal object ChatTargetSyncPriorityPolicy {
    /**
     * True only while a targeted peer exists and its completion is still unobserved.
     */
    fun shouldPreemptBroad(
        hasTargetedPeer: Boolean,
        hasObservedCompletion: Boolean,
    ): Boolean = hasTargetedPeer && !hasObservedCompletion
}
