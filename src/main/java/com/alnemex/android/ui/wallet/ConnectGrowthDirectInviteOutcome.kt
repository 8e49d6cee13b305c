/*
 * Saves the claimant's display name, then connects the verified direct-invite preview through the
 * orchestrator. Only a Completed result goes on to clear the claimed pending invite, checked
 * against the expected token and the shared generation counter. The connect result and the clear
 * outcome come back together, so the caller can act on each.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.DirectInviteProductOrchestrator
import com.alnemex.android.growth.DirectInviteProductResult
import com.alnemex.android.growth.GrowthDirectInstallReferrerCoordinator
import com.alnemex.android.growth.GrowthDirectInviteProfileService
import com.alnemex.android.growth.GrowthGateSnapshotProvider
import com.alnemex.android.growth.GrowthPendingInviteCasResult
import com.alnemex.android.growth.GrowthPendingInviteStore
import com.alnemex.android.growth.GrowthPendingOperationToken
import com.alnemex.android.wallet.WalletSummary

import java.util.concurrent.atomic.AtomicLong

internal suspend fun connectGrowthDirectInviteOutcome(
    service: GrowthDirectInviteProfileService,
    summary: WalletSummary,
    normalizedProfileName: String,
    directInviteOrchestrator: DirectInviteProductOrchestrator,
    verified: DirectInviteProductResult.VerifiedPreview,
    token: GrowthPendingOperationToken,
    growthPendingInviteStore: GrowthPendingInviteStore,
    growthGateSnapshotProvider: GrowthGateSnapshotProvider,
    growthPendingGenerationCounter: AtomicLong,
    growthDirectInstallReferrerCoordinator: GrowthDirectInstallReferrerCoordinator?,
): Pair<DirectInviteProductResult, GrowthPendingInviteCasResult?> {
    // The name is saved before the connect, so it stays stored even when the connect then returns
    // a result other than Completed.
    service.saveDisplayName(summary, normalizedProfileName)
    // The user has confirmed the disclosure before this runs.
    val result = directInviteOrchestrator.connect(
        preview = verified,
        claimantDisplayName = normalizedProfileName,
        disclosureConfirmed = true,
    )
    // The claimed pending invite is only cleared once the connect has completed.
    val clear = if (result == DirectInviteProductResult.Completed) {
        clearClaimedGrowthPendingInviteIfCurrent(
            store = growthPendingInviteStore,
            growthGateProvider = growthGateSnapshotProvider,
            growthPendingGenerationCounter = growthPendingGenerationCounter,
            growthDirectInstallReferrerCoordinator = growthDirectInstallReferrerCoordinator,
            expectedToken = token,
        )
    } else {
        // Null means no clear was tried, which is not the same as a clear result from the store.
        null
    }
    // The first value is the connect result; the second is the clear outcome, or null if the
    // connect did not complete.
    return result to clear
}
