/*
 * Resumes a verified direct-invite handoff. If the handoff completed, it also clears the claimed
 * pending invite through clearGrowthPendingInviteResult, using the captured token, gate provider,
 * generation counter and optional install-referrer coordinator. All collaborators are fixed at
 * construction, so invoke takes no arguments.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.DirectInviteProductOrchestrator
import com.alnemex.android.growth.DirectInviteProductResult
import com.alnemex.android.growth.GrowthDirectInstallReferrerCoordinator
import com.alnemex.android.growth.GrowthGateSnapshotProvider
import com.alnemex.android.growth.GrowthPendingInviteCasResult
import com.alnemex.android.growth.GrowthPendingInviteClearReason
import com.alnemex.android.growth.GrowthPendingInviteStore
import com.alnemex.android.growth.GrowthPendingOperationToken
import java.util.concurrent.atomic.AtomicLong

internal class GrowthDirectHandoffOutcome(
    private val orchestrator: DirectInviteProductOrchestrator,
    private val preview: DirectInviteProductResult.VerifiedPreview,
    private val pendingToken: GrowthPendingOperationToken,
    private val growthPendingInviteStore: GrowthPendingInviteStore?,
    private val effectiveGrowthGateProvider: GrowthGateSnapshotProvider,
    private val growthPendingGenerationCounter: AtomicLong,
    private val growthDirectInstallReferrerCoordinator: GrowthDirectInstallReferrerCoordinator?,
) {
    suspend operator fun invoke(): Pair<DirectInviteProductResult, GrowthPendingInviteCasResult?> {
        val result = orchestrator.resumeHandoff(preview)
        // The claimed pending invite is cleared only after a completed handoff.
        val casResult = if (result == DirectInviteProductResult.Completed) {
            // When no store is configured, the clear is skipped and the second value is null even
            // for a completed handoff. A null there therefore does not by itself mean the handoff
            // failed.
            growthPendingInviteStore?.let { store ->
                clearGrowthPendingInviteResult(
                    effectiveGrowthGateProvider = effectiveGrowthGateProvider,
                    token = pendingToken,
                    growthPendingGenerationCounter = growthPendingGenerationCounter,
                    store = store,
                    reason = GrowthPendingInviteClearReason.Claimed,
                    growthDirectInstallReferrerCoordinator = growthDirectInstallReferrerCoordinator,
                )
            }
        } else {
            null
        }
        // The caller gets the handoff result together with the clear's result, which is null
        // whenever no clear was attempted.
        return result to casResult
    }
}
