package com.alnemex.android.ui.wallet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.push.AlneMexPushChatNavigationInbox
import com.alnemex.android.push.AlneMexPushChatNavigationPolicy
import com.alnemex.android.push.AlneMexPushChatTarget
import kotlinx.coroutines.delay

/** Switches Home to the Chats tab while a tapped chat notification (MainActivity's push inbox) waits there. */
@Composable
internal fun AlneMexPushChatNavigationTabEffect(rootUiState: AlneMexRootUiState) {
    val request = AlneMexPushChatNavigationInbox.requests.collectAsState().value
    LaunchedEffect(request, rootUiState.screen) {
        if (request != null && rootUiState.screen == WalletScreen.Home) rootUiState.selectedTab = AppTab.Chats
    }
}

/**
 * Opens the chat of a tapped notification under the Chats tab, as [AlneMexPushChatNavigationPolicy]
 * plans it: the open chat of the other kind closes, the sender's direct chat or the group opens,
 * scrolled to the notified message where it is stored, and the request is consumed. A chat not in
 * the lists yet is waited for until the request expires.
 */
@Composable
internal fun AlneMexPushChatNavigationHost(state: ChatsTabState, callbacks: ChatsTabCallbacks, onJumpToGroupEvent: (String) -> Unit) {
    val request = AlneMexPushChatNavigationInbox.requests.collectAsState().value ?: return
    val context = LocalContext.current
    val messageRepository = remember { MessageRepository(AlneMexDatabaseProvider.get(context)) }
    LaunchedEffect(request, state.conversations, state.groupConversations) {
        val plan = AlneMexPushChatNavigationPolicy.plan(request.link, state.selectedConversation?.id, state.selectedGroupRouteId)
        val opened = when (val target = plan?.target) {
            is AlneMexPushChatTarget.Direct -> state.conversations.firstOrNull { it.peerAddress.trim().equals(target.sender, ignoreCase = true) }
                ?.also { conversation ->
                    if (plan.closeActiveGroupChat) callbacks.onCloseGroup()
                    // The notified message, once stored in this chat, is scrolled to; else the chat opens at its newest.
                    val notified = target.txId?.let { messageRepository.getByTxId(it) }?.takeIf { it.conversationId == conversation.id }
                    if (notified != null) callbacks.onJumpToConversationMessage(conversation.id, notified.id) else callbacks.onSelectConversation(conversation.id)
                }
            is AlneMexPushChatTarget.Group -> state.groupConversations.firstOrNull { it.groupId.trim().equals(target.groupId, ignoreCase = true) }
                ?.also {
                    if (plan.closeActiveDirectChat) callbacks.onCloseConversation()
                    callbacks.onSelectGroup(it.groupId)
                    // The group scrolls to the notified event once it is stored; else it opens at its newest.
                    target.eventId?.let(onJumpToGroupEvent)
                }
            null -> Unit
        }
        if (opened == null) delay(request.remainingExactTargetWaitMillis())
        AlneMexPushChatNavigationInbox.consume(request.requestId)
    }
}
