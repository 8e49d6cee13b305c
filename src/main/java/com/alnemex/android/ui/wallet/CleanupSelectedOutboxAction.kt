package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageRepository

/**
 * A data class that acts as a no-argument function. messageRepository may be null and is passed on
 * unchanged.
 */
private data class CleanupSelectedOutboxAction(
    private val chatOutboxUiCoordinator: ChatOutboxUiCoordinator,
    private val rootUiState: AlneMexRootUiState,
    private val messageRepository: MessageRepository?
) : () -> Unit {
    override fun invoke() {
        cleanupSelectedOutbox(
            chatOutboxUiCoordinator = chatOutboxUiCoordinator,
            rootUiState = rootUiState,
            messageRepository = messageRepository
        )
    }
}
