/*
 * Clears a pending growth invite through the store's compare-and-clear, and marks the direct
 * install referrer completed only when the clear is Applied. A call goes ahead only if the token's
 * generation still equals the shared counter and the growth gate allows ingestion; otherwise it
 * yields Stale. The nullable-store wrapper calls this with the Claimed reason.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.GrowthDirectInstallReferrerCoordinator
import com.alnemex.android.growth.GrowthGateSnapshotProvider
import com.alnemex.android.growth.GrowthGateStore
import com.alnemex.android.growth.GrowthPendingInviteCasResult
import com.alnemex.android.growth.GrowthPendingInviteClearReason
import com.alnemex.android.growth.GrowthPendingInviteIngestPolicy
import com.alnemex.android.growth.GrowthPendingInviteStore
import com.alnemex.android.growth.GrowthPendingOperationToken

import java.util.concurrent.atomic.AtomicLong

internal suspend fun clearGrowthPendingInviteResult(
    effectiveGrowthGateProvider: GrowthGateSnapshotProvider,
    token: GrowthPendingOperationToken,
    growthPendingGenerationCounter: AtomicLong,
    store: GrowthPendingInviteStore,
    reason: GrowthPendingInviteClearReason,
    growthDirectInstallReferrerCoordinator: GrowthDirectInstallReferrerCoordinator?,
): GrowthPendingInviteCasResult {
    // The snapshot is read before the store is touched. A generation mismatch or a closed gate
    // short-circuits to Stale, for example token.generation 4 against a counter of 5.
    val latestSnapshot = GrowthGateStore(effectiveGrowthGateProvider).currentSnapshot()
    val result =
        if (
            token.generation != growthPendingGenerationCounter.get() ||
            !GrowthPendingInviteIngestPolicy.shouldIngest(latestSnapshot)
        ) {
            GrowthPendingInviteCasResult.Stale
        } else {
            // The isCurrent check rereads the counter and builds a new snapshot, so the store can
            // confirm currency at clear time rather than relying on the earlier read.
            store.clearIfMatches(
                expected = token.expected,
                reason = reason,
                isCurrent = {
                    token.generation == growthPendingGenerationCounter.get() &&
                        GrowthPendingInviteIngestPolicy.shouldIngest(
                            GrowthGateStore(effectiveGrowthGateProvider).currentSnapshot(),
                        )
                },
            )
        }
    // Only Applied marks the referrer with token.expected; Stale and any other result leave it
    // alone, and a null coordinator skips the call.
    if (result == GrowthPendingInviteCasResult.Applied) {
        growthDirectInstallReferrerCoordinator?.markCompleted(token.expected)
    }
    return result
}

/**
 * Clears the pending invite a completed connect or handoff has claimed, if it is still current.
 * Without a store there is nothing to clear, which reads as Stale.
 */
internal suspend fun clearClaimedGrowthPendingInviteIfCurrent(
    store: GrowthPendingInviteStore?,
    growthGateProvider: GrowthGateSnapshotProvider,
    growthPendingGenerationCounter: AtomicLong,
    growthDirectInstallReferrerCoordinator: GrowthDirectInstallReferrerCoordinator?,
    expectedToken: GrowthPendingOperationToken,
): GrowthPendingInviteCasResult = if (store == null) {
    GrowthPendingInviteCasResult.Stale
} else {
    clearGrowthPendingInviteResult(
        effectiveGrowthGateProvider = growthGateProvider,
        token = expectedToken,
        growthPendingGenerationCounter = growthPendingGenerationCounter,
        store = store,
        reason = GrowthPendingInviteClearReason.Claimed,
        growthDirectInstallReferrerCoordinator = growthDirectInstallReferrerCoordinator,
    )
}
