/*
 * Wraps the write coordinator and pending-reveal store for one network. createDraft and execute
 * check canStartWrites before they delegate to the coordinator, and drafts always use the
 * companion's CommunicationIdentity owner selection. Listing recoveries and recovering both
 * re-inspect each handle through the store. They require the route to be on this network and to
 * pass the wallet validator.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork

class WalletKnsV2Runtime(
    private val coordinator: WalletKnsWriteCoordinator,
    private val pendingRevealRecoveryStore: WalletKnsPendingRevealStore,
    private val recoveryRouteValidator: WalletKnsRecoveryRouteValidator,
    private val network: CoreNetwork,
    val canStartWrites: Boolean
) {

    suspend fun createDraft(request: WalletKnsOperationRequest): WalletKnsOperationDraft {
        // Throwing before delegation means a disabled runtime never asks the coordinator to build
        // a draft.
        if (!canStartWrites) throw WalletKnsOperationException(WalletKnsOperationFailure.FeatureDisabled)
        return coordinator.createDraft(request, ownerSelection)
    }

    suspend fun execute(
        draft: WalletKnsOperationDraft,
        consent: WalletKnsOperationConsent,
        deviceAuthenticationSucceeded: Boolean
    ): WalletKnsWriteReceipt {
        // Repeated here so execute is gated no matter how the caller obtained the draft.
        if (!canStartWrites) throw WalletKnsOperationException(WalletKnsOperationFailure.FeatureDisabled)
        return coordinator.execute(draft, consent, deviceAuthenticationSucceeded)
    }

    // Only recoveries on this network whose route belongs to the current wallet are offered.
    suspend fun recoverySummaries(): List<WalletKnsRecoverySummary> =
        pendingRevealRecoveryStore.recoveryCandidates().mapNotNull { candidate ->
            val inspection = pendingRevealRecoveryStore.inspectRecovery(candidate.recoveryHandle)
            // A candidate that fails either check becomes null and is silently dropped. An empty
            // store yields an empty list.
            inspection.takeIf {
                it.route.network == network &&
                    recoveryRouteValidator.walletV2KnsRecoveryRouteBelongsToCurrentWallet(it.route, it.identitySequence)
            }?.let { safe ->
                WalletKnsRecoverySummary(safe.recoveryHandle, safe.state, safe.recoveryExpiresAtMillis)
            }
        }

    suspend fun recover(summary: WalletKnsRecoverySummary): WalletKnsWriteReceipt {
        val inspection = pendingRevealRecoveryStore.inspectRecovery(summary.recoveryHandle)
        // The summary holds only handle, state and expiry, not the route. So the route is
        // re-inspected here rather than trusting whatever summary is passed in.
        if (
            inspection.route.network != network ||
            !recoveryRouteValidator.walletV2KnsRecoveryRouteBelongsToCurrentWallet(inspection.route, inspection.identitySequence)
        ) {
            // A wrong network and a route foreign to this wallet both surface as
            // IdentityUnavailable.
            throw WalletKnsOperationException(WalletKnsOperationFailure.IdentityUnavailable)
        }
        return coordinator.recoverPendingWrite(summary.recoveryHandle)
    }

    companion object {
        val ownerSelection: WalletKnsOwnerSelection = WalletKnsOwnerSelection.CommunicationIdentity

        /**
         * Maps candidates directly to summaries with no network or ownership filtering, unlike the
         * instance method.
         */
        fun recoverySummaries(candidates: List<WalletKnsPendingRevealRecoveryCandidate>): List<WalletKnsRecoverySummary> =
            candidates.map {
                WalletKnsRecoverySummary(
                    recoveryHandle = it.recoveryHandle,
                    state = it.state,
                    recoveryExpiresAtMillis = it.recoveryExpiresAtMillis
                )
            }
    }
}
