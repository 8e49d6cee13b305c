/*
 * Sealed set of outcomes for direct-invite product operations. Most are payload-free singletons.
 * SenderActive carries the live invite link and its expiry. VerifiedPreview carries the wallet and
 * record binding it was checked against. HandoffRetryable reuses a VerifiedPreview as its resume
 * capability, so resuming goes through the same authorizes check.
 */
package com.alnemex.android.growth

import com.alnemex.android.wallet.ActiveWalletGuardHandle

internal sealed interface DirectInviteProductResult {
    data object GatePaused : DirectInviteProductResult
    data object SecurityError : DirectInviteProductResult
    data object RecoveryRequired : DirectInviteProductResult
    data object Conflict : DirectInviteProductResult
    data object TerminalExpired : DirectInviteProductResult
    data object TerminalRevoked : DirectInviteProductResult
    data object TerminalConsumed : DirectInviteProductResult
    data object Revoked : DirectInviteProductResult
    data object Quota : DirectInviteProductResult
    data object RateLimited : DirectInviteProductResult
    data object Unavailable : DirectInviteProductResult
    data object HandoffPending : DirectInviteProductResult
    data object Completed : DirectInviteProductResult

    class HandoffRetryable(
        val resumeCapability: VerifiedPreview
    ) : DirectInviteProductResult

    /**
     * recipientLabel defaults to null and both flags default to false, so a caller that sets only
     * the id, URL and expiry gets a plain active invite.
     */
    class SenderActive(
        val recordId: String,
        val url: String,
        val expiresAtMillis: Long,
        val cleanupOnly: Boolean = false,
        val recipientLabel: String? = null,
        val needsRecovery: Boolean = false,
    ) : DirectInviteProductResult

    /**
     * The binding fields are private, so only authorizes reads them. Provenance is compared by
     * reference, so only a preview built with the VERIFIED_PREVIEW_PROVENANCE instance itself can
     * pass, never one holding a merely equal object. The wallet values must match both the live
     * handle and the record. A record with no stored inspect response always fails, because a
     * non-null hash never equals null.
     */
    class VerifiedPreview(
        val recordId: String,
        val ownerAddress: String,
        val ownerDisplayName: String,
        private val walletBindingHash: String,
        private val walletRevision: Long,
        private val walletSessionEpochHash: String,
        private val recordRevision: Long,
        private val inspectResponseSha256: String,
        private val provenance: Any
    ) : DirectInviteProductResult {
        /**
         * True only for a preview minted by the orchestrator that still matches the
         * active wallet session and the stored record's revision, inspect response and phase.
         */
        internal fun authorizes(
            handle: ActiveWalletGuardHandle,
            record: DirectInviteRecoveryV3Record
        ): Boolean =
            provenance === VERIFIED_PREVIEW_PROVENANCE &&
                recordId == record.recordId &&
                walletBindingHash == handle.walletBindingHash &&
                walletRevision == handle.walletRevision &&
                walletSessionEpochHash == handle.walletSessionEpochHash &&
                walletBindingHash == record.walletBindingHash &&
                walletRevision == record.walletRevision &&
                walletSessionEpochHash == record.walletSessionEpochHash &&
                recordRevision == record.recordRevision &&
                inspectResponseSha256 == record.authenticatedResponses.inspect?.wireSha256 &&
                record.flowPhase in resumablePreviewPhases
    }
}
