/*
 * Probes the node's mempool size, capped at 1500 ms, and discards the result; a diagnostic is
 * logged only when the probe throws.
 */
package com.alnemex.android.ui.wallet

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun logKaspaNodeWarmup(
    coordinator: AlneMexChatSyncCoordinator,
    selectedConversationId: String?
) {
    runCatching {
        // A timeout returns null instead of throwing, so it is not logged.
        withTimeoutOrNull(1500) { mempoolSizeProbe() }
    }.onFailure { error ->
        coordinator.logDiagnostic(
            "DEBUG",
            "transport",
            "kaspa_node_warmup_failed",
            selectedConversationId,
            null,
            null,
            (error.message ?: "").take(180)
        )
    }
}
