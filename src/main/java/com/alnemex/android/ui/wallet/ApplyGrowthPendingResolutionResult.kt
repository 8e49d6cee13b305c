/*
 * Clears a pending growth invite only while the caller's operation token is still current, then
 * lets a completion policy decide whether the direct install referrer coordinator records the
 * token's expected value. "Current" means the token's generation equals the shared counter and the
 * growth gate snapshot allows ingestion.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.GrowthDirectInstallReferrerCompletionPolicy
import com.alnemex.android.growth.GrowthDirectInstallReferrerCoordinator
import com.alnemex.android.growth.GrowthGateSnapshotProvider
import com.alnemex.android.growth.GrowthGateStore
import com.alnemex.android.growth.GrowthPendingInviteCasResult
import com.alnemex.android.growth.GrowthPendingInviteClearReason
import com.alnemex.android.growth.GrowthPendingInviteIngestPolicy
import com.alnemex.android.growth.GrowthPendingInviteStore
import com.alnemex.android.growth.GrowthPendingOperationToken

import java.util.concurrent.atomic.AtomicLong

internal suspend fun applyGrowthPendingResolutionResult(
    effectiveGrowthGateProvider: GrowthGateSnapshotProvider,
    token: GrowthPendingOperationToken,
    growthPendingGenerationCounter: AtomicLong,
    store: GrowthPendingInviteStore,
    reason: GrowthPendingInviteClearReason,
    growthDirectInstallReferrerCoordinator: GrowthDirectInstallReferrerCoordinator?,
): GrowthPendingInviteCasResult {
    // Either a generation mismatch or a closed gate returns Stale without touching the store, for
    // example token.generation 4 against a counter of 5.
    val latestSnapshot = GrowthGateStore(effectiveGrowthGateProvider).currentSnapshot()
    val result =
        if (
            token.generation != growthPendingGenerationCounter.get() ||
            !GrowthPendingInviteIngestPolicy.shouldIngest(latestSnapshot)
        ) {
            GrowthPendingInviteCasResult.Stale
        } else {
            // The store gets a check that rereads the counter and builds a new snapshot instead of
            // reusing latestSnapshot, so currency can be confirmed again at clear time.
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
    // The policy, not a fixed Applied test, judges this result; a null coordinator skips marking.
    if (GrowthDirectInstallReferrerCompletionPolicy.shouldMarkCompleted(result)) {
        growthDirectInstallReferrerCoordinator?.markCompleted(token.expected)
    }
    return result
}
