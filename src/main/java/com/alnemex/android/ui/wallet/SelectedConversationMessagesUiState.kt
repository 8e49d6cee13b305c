/*
 * Bundles a conversation's loaded messages with whether the first snapshot has arrived.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity

private data class SelectedConversationMessagesUiState(
    val messages: List<MessageEntity>,
    val initialSnapshotReady: Boolean
)
