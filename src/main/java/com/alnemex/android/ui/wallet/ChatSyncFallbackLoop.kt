/*
 * Runs a repeating no-push fallback sync chosen by what the screen shows: an open direct
 * conversation, the chat list with no group selected, or the Requests tab. Only the first matching
 * branch runs, and it returns once its loop stops. Each pass rereads device constraints, builds a
 * decision from ChatSyncOrchestrator, runs it through runNoPushDecision, then sleeps for an
 * interval based on whether that run completed. With no match the function returns at once.
 */
package com.alnemex.android.ui.wallet

import kotlinx.coroutines.delay

internal suspend fun chatSyncFallbackLoop(
    selectedConversationPeerAddress: String?,
    coordinator: AlneMexChatSyncCoordinator,
    selectedTab: AppTab,
    selectedGroupId: String?,
) {
    // A peer that trims to empty, or a group id, falls through to the tab checks below rather than
    // returning.
    if (!NoPushFallbackSyncPolicy.canRunNow()) return
    // Only direct peers are synced here; group conversation ids are skipped.
    selectedConversationPeerAddress
        ?.trim()
        ?.takeIf { it.isNotEmpty() && !it.startsWith("group:") }
        ?.let { directPeer ->
            var failureRun = 0
            // failureRun counts consecutive failed runs and resets on success, so only an unbroken
            // failure streak lengthens the backoff from intervalAfterResult.
            while (NoPushFallbackSyncPolicy.canRunNow()) {
                val deviceConstraints = NoPushFallbackSyncPolicy.readDeviceConstraints(coordinator.appContext)
                // No interval allowed under the current device constraints: wait and check again.
                if (NoPushFallbackSyncPolicy.constrainedIntervalMillis(0L, deviceConstraints) == null) {
                    delay(0xEA60L)
                    continue
                }
                // peerOpened may return null; the copy is then skipped and runNoPushDecision
                // receives null.
                val generalDecision =
                    ChatSyncOrchestrator
                        .peerOpened(directPeer)
                        ?.copy(reason = "no-push-visible-direct")
                val completed = runNoPushDecision(coordinator, generalDecision)
                // Example: fail, fail, succeed gives failureRun 1, 2, then 0.
                failureRun = if (completed) 0 else failureRun + 1
                val nextDelay =
                    NoPushFallbackSyncPolicy.intervalAfterResult(
                        completed = completed,
                        successPeriodMs = 30000L,
                        failureRun = failureRun,
                    )
                // If the constraints yield no interval for nextDelay, the loop falls back to the
                // same fixed wait used when constrained.
                delay(NoPushFallbackSyncPolicy.constrainedIntervalMillis(nextDelay, deviceConstraints) ?: 0xEA60L)
            }
            return
        }
    // The chat-list sweep runs only while no group is selected.
    if (selectedTab == AppTab.Chats && selectedGroupId == null) {
        var failureRun = 0
        var sweepRun = 0
        while (NoPushFallbackSyncPolicy.canRunNow()) {
            val deviceConstraints = NoPushFallbackSyncPolicy.readDeviceConstraints(coordinator.appContext)
            if (NoPushFallbackSyncPolicy.constrainedIntervalMillis(0L, deviceConstraints) == null) {
                delay(0xEA60L)
                continue
            }
            // The coordinator supplies a fresh batch of peers on every pass.
            val batch = coordinator.nextNoPushOverviewPeerBatch()
            val decision =
                ChatSyncOrchestrator
                    .foregroundFallback(
                        hasWallet = true,
                        peerAddresses = batch,
                    )?.copy(reason = "no-push-chat-list-foreground")
            val completed = runNoPushDecision(coordinator, decision)
            failureRun = if (completed) 0 else failureRun + 1
            val nextDelay =
                NoPushFallbackSyncPolicy.intervalAfterResult(
                    completed = completed,
                    successPeriodMs = ChatListForegroundSyncCadence.intervalAfterRun(sweepRun),
                    failureRun = failureRun,
                )
            delay(NoPushFallbackSyncPolicy.constrainedIntervalMillis(nextDelay, deviceConstraints) ?: 0xEA60L)
            // sweepRun advances only after a completed run and after the delay, so the first pass
            // uses intervalAfterRun(0) and failures never move the cadence forward.
            if (completed) sweepRun++
        }
        return
    }
    // Same loop shape as the chat list, but the decision carries no peer batch.
    if (selectedTab == AppTab.Requests) {
        var failureRun = 0
        var sweepRun = 0
        while (NoPushFallbackSyncPolicy.canRunNow()) {
            val deviceConstraints = NoPushFallbackSyncPolicy.readDeviceConstraints(coordinator.appContext)
            if (NoPushFallbackSyncPolicy.constrainedIntervalMillis(0L, deviceConstraints) == null) {
                delay(0xEA60L)
                continue
            }
            val decision = ChatSyncOrchestrator.requestsFallback(hasWallet = true)
            val completed = runNoPushDecision(coordinator, decision)
            failureRun = if (completed) 0 else failureRun + 1
            val nextDelay =
                NoPushFallbackSyncPolicy.intervalAfterResult(
                    completed = completed,
                    successPeriodMs = ChatListForegroundSyncCadence.intervalAfterRun(sweepRun),
                    failureRun = failureRun,
                )
            delay(NoPushFallbackSyncPolicy.constrainedIntervalMillis(nextDelay, deviceConstraints) ?: 0xEA60L)
            if (completed) sweepRun++
        }
    }
}
