/*
 * Immutable snapshot of the chat list screen: direct and group rows, pending outbox count, status
 * lines, diagnostics state and whether sync or broadcast may run now.
 */
package com.alnemex.android.ui.wallet

internal data class ChatListState(
    val rows: List<ChatListRowModel>,
    val groupRows: List<GroupChatListRowModel>,
    val pendingOutboxCount: Int,
    val statusLines: List<String>,
    val diagnosticsState: ChatDiagnosticsState,
    val canSyncNow: Boolean,
    val canBroadcastNow: Boolean,
)
