/*
 * Handles a push sync event by first signalling the liquidity runtime for the active wallet, then
 * running the push-derived sync decision.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.push.AlneMexPushSyncEvent

internal suspend fun handlePushSyncEvent(
    event: AlneMexPushSyncEvent,
    activeWalletAddress: String?,
    coordinator: AlneMexChatSyncCoordinator
) {
    AutoSendRouteLiquidityRuntime.signal(activeWalletAddress)
    coordinator.runDecision(ChatSyncOrchestrator.push(event), null)
}
