package com.alnemex.android.ui.wallet

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter

internal suspend fun postSendPeerSync(
    directPeer: String,
    coordinator: AlneMexChatSyncCoordinator,
) {
    // collectLatest cancels the pending wait on every new request for this peer,
    // so a burst of sends ends in a single sync.
    NoPushPostSendSyncRuntime.requests
        .filter { it.peerAddress.equals(directPeer, ignoreCase = true) }
        .collectLatest { request ->
        val delayMs =
            NoPushFallbackSyncPolicy
                .constrainedIntervalMillis(
                    baseMs = 5000L,
                    constraints = NoPushFallbackSyncPolicy.readDeviceConstraints(coordinator.appContext),
                ) ?: return@collectLatest
        delay(delayMs)
        // Checked again because conditions may change during the wait.
        if (!NoPushFallbackSyncPolicy.canRunNow()) return@collectLatest
        val decision =
            ChatSyncOrchestrator
                .peerOpened(directPeer)
                ?.copy(reason = "no-push-post-send")
        runNoPushDecision(coordinator, decision)
    }
}
