/*
 * Carries the expected wallet binding for a dedicated barrier release and checks a guard handle
 * against it.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle

class DirectInviteRecoveryV3DedicatedBarrierRequest internal constructor(
    val localContactIdHash: String,
    val inboundDedupeHash: String,
    val expectedWalletBindingHash: String,
    val expectedWalletRevision: Long,
    val expectedWalletSessionEpochHash: String,
    val expectedGeneration: Long,
    // Exact object identity is factory-owned.
    private val provenance: Any,
) {
    /**
     * Compares by reference, so an equal but distinct provenance object reads as not factory
     * produced.
     */
    val isFactoryProduced: Boolean
        get() = provenance === DIRECT_INVITE_D6_DEDICATED_BARRIER_REQUEST_PROVENANCE

    /**
     * A null handle gives false; otherwise the binding hash, revision, session epoch hash and
     * generation must all match.
     */
    fun matches(handle: ActiveWalletGuardHandle?): Boolean =
        handle != null &&
            handle.walletBindingHash == expectedWalletBindingHash &&
            handle.walletRevision == expectedWalletRevision &&
            handle.walletSessionEpochHash == expectedWalletSessionEpochHash &&
            handle.generation == expectedGeneration
}
