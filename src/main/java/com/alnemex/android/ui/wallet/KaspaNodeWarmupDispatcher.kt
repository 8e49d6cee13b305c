/*
 * Runs the Kaspa node warmup on Dispatchers.IO, so the node probe and any failure logging happen
 * off the caller's thread.
 */
package com.alnemex.android.ui.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runKaspaNodeWarmup(
    coordinator: AlneMexChatSyncCoordinator,
    selectedConversationId: String?
) {
    withContext(Dispatchers.IO) {
        logKaspaNodeWarmup(
            coordinator = coordinator,
            selectedConversationId = selectedConversationId
        )
    }
}
