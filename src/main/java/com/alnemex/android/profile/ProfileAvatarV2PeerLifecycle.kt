/*
 * Resets stored avatar transport, retry and capability state, either for one peer or for all
 * peers. Each reset is split into a begin and a finish step, so a reset recorded as pending can be
 * finished later by recovery. The capability store records the pending reset first. Then the
 * transport and retry stores are cleared. The reset is marked complete only when every clear
 * succeeds. All of this work runs under one lock. The cached application context lets
 * onContactDeleted act without a caller-supplied context.
 */
package com.alnemex.android.profile

import android.content.Context

object ProfileAvatarV2PeerLifecycle {
    /**
     * Every entry point sets this. Until one has run, onContactDeleted returns without doing
     * anything.
     */
    @Volatile
    private var appContext: Context? = null

    /**
     * Stays true while a restore reset of all peers is unfinished. It is volatile so that
     * isAllTransportResetInProgress can read it without the lock.
     */
    @Volatile
    private var restoreResetInProgress = false

    private val lock = Any()

    fun install(context: Context) {
        val applicationContext = context.applicationContext
        appContext = applicationContext
        // Clearing the flag before recovery means that an all-peer reset recorded as pending is
        // finished here rather than skipped.
        synchronized(lock) {
            restoreResetInProgress = false
            recoverPendingResetsLocked(applicationContext)
        }
    }

    fun recoverPendingResets(context: Context) {
        val applicationContext = context.applicationContext
        appContext = applicationContext
        synchronized(lock) {
            recoverPendingResetsLocked(applicationContext)
        }
    }

    fun onContactDeleted(peerAddress: String) {
        // Returns silently if no context has been cached yet or if no wallet scope is current.
        val context = appContext ?: return
        val walletScope = AlneMexProfileStore(context).currentWalletScopeOrNull() ?: return
        resetPeer(
            context = context,
            walletScope = walletScope,
            peerAddress = peerAddress,
            removeActiveAvatarBinding = true,
            preserveEvidenceWatermark = true
        )
    }

    /**
     * Skips beginPeerReset and never removes the avatar binding. It returns true only if both
     * stores clear and the capability store completes the reset.
     */
    fun finishAuthenticatedCapabilityRevocation(
        context: Context,
        walletScope: String,
        peerAddress: String
    ): Boolean {
        val applicationContext = context.applicationContext
        appContext = applicationContext
        synchronized(lock) {
            return finishPeerResetLocked(
                context = applicationContext,
                reset = ProfileAvatarV2PendingPeerReset(
                    walletScope = walletScope,
                    peerAddress = peerAddress,
                    removeActiveAvatarBinding = false
                )
            )
        }
    }

    internal fun resetPeer(
        context: Context,
        walletScope: String,
        peerAddress: String,
        removeActiveAvatarBinding: Boolean,
        preserveEvidenceWatermark: Boolean
    ): Boolean {
        val applicationContext = context.applicationContext
        appContext = applicationContext
        synchronized(lock) {
            val capabilityStore = ProfileAvatarV2CapabilityStore(applicationContext)
            // When begin fails, nothing is cleared and the call reports false.
            if (!capabilityStore.beginPeerReset(
                    walletScope,
                    peerAddress,
                    removeActiveAvatarBinding,
                    preserveEvidenceWatermark
                )
            ) {
                return false
            }
            return finishPeerResetLocked(
                context = applicationContext,
                reset = ProfileAvatarV2PendingPeerReset(
                    walletScope = walletScope,
                    peerAddress = peerAddress,
                    removeActiveAvatarBinding = removeActiveAvatarBinding
                )
            )
        }
    }

    fun beginAllTransportResetForRestore(context: Context): Boolean {
        val applicationContext = context.applicationContext
        appContext = applicationContext
        synchronized(lock) {
            // The flag stays true after this returns. Until install or
            // resetAllTransportAfterRestore clears it, recovery will not finish the all-peer
            // reset.
            restoreResetInProgress = true
            return beginAllResetLocked(applicationContext)
        }
    }

    fun resetAllTransportAfterRestore(context: Context): Boolean {
        val applicationContext = context.applicationContext
        appContext = applicationContext
        synchronized(lock) {
            restoreResetInProgress = true
            // On either failure the flag stays true, so the pending all-peer reset is left for a
            // later install to finish.
            if (!beginAllResetLocked(applicationContext)) {
                return false
            }
            if (!finishAllResetLocked(applicationContext)) {
                return false
            }
            restoreResetInProgress = false
            return true
        }
    }

    internal fun isAllTransportResetInProgress(): Boolean = restoreResetInProgress

    /**
     * Finishes the all-peer reset first, then each pending peer reset. Results are ignored here,
     * and any reset that fails is not completed.
     */
    private fun recoverPendingResetsLocked(context: Context) {
        val capabilityStore = ProfileAvatarV2CapabilityStore(context)
        if (capabilityStore.isAllPeerAuthorityResetPending() && !restoreResetInProgress) {
            finishAllResetLocked(context)
        }
        capabilityStore.pendingPeerResets().forEach { reset ->
            finishPeerResetLocked(context, reset)
        }
    }

    private fun finishPeerResetLocked(
        context: Context,
        reset: ProfileAvatarV2PendingPeerReset
    ): Boolean {
        val capabilityStore = ProfileAvatarV2CapabilityStore(context)
        val transportClean = ProfileAvatarV2TransportStateStore(context)
            .clearPeer(reset.walletScope, reset.peerAddress)
        val retryClean = ProfileAvatarV2RetryStore(context)
            .clearPeer(reset.walletScope, reset.peerAddress)
        // When removeActiveAvatarBinding is false, the binding counts as clean and the profile
        // store is not touched.
        val bindingClean = !reset.removeActiveAvatarBinding ||
            AlneMexProfileStore(context, reset.walletScope)
                .removeRemoteAvatarBindingForDeletedContact(reset.peerAddress)
        // Both clearPeer calls have already run, so one failing does not stop the other.
        if (!transportClean || !retryClean || !bindingClean) return false
        return capabilityStore.completePeerReset(reset.walletScope, reset.peerAddress)
    }

    private fun beginAllResetLocked(context: Context): Boolean {
        val capabilityStore = ProfileAvatarV2CapabilityStore(context)
        if (!capabilityStore.beginAllPeerAuthorityReset()) return false
        // Both stores are cleared even if the first one fails.
        val transportClean = ProfileAvatarV2TransportStateStore(context).clearAll()
        val retryClean = ProfileAvatarV2RetryStore(context).clearAll()
        return transportClean && retryClean
    }

    private fun finishAllResetLocked(context: Context): Boolean {
        // Clears both stores again, so the finish step relies only on the stored pending flag. It
        // completes only when both clears succeed.
        val transportClean = ProfileAvatarV2TransportStateStore(context).clearAll()
        val retryClean = ProfileAvatarV2RetryStore(context).clearAll()
        if (!transportClean || !retryClean) return false
        return ProfileAvatarV2CapabilityStore(context).completeAllPeerAuthorityReset()
    }
}
