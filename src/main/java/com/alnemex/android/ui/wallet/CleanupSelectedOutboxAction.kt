/*
 * Adapts outbox cleanup to a no-argument callback: invoking it reads the selected conversation id
 * from the root UI state at that moment and hands it, with the message repository, to the outbox
 * coordinator.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageRepository

internal data class CleanupSelectedOutboxAction(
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

/** Clears the outbox of the open conversation; without a message repository there is nothing to clear. */
private fun cleanupSelectedOutbox(
    chatOutboxUiCoordinator: ChatOutboxUiCoordinator,
    rootUiState: AlneMexRootUiState,
    messageRepository: MessageRepository?,
) {
    // The id is read first, then a null repository returns before the coordinator is ever called.
    chatOutboxUiCoordinator.cleanupConversationOutbox(
        rootUiState.selectedConversationId,
        messageRepository ?: return,
    )
}
