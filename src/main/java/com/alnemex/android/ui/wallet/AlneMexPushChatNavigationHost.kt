package com.alnemex.android.ui.wallet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
 * and the request is consumed. A chat not in the lists yet is waited for until the request expires.
 */
@Composable
internal fun AlneMexPushChatNavigationHost(state: ChatsTabState, callbacks: ChatsTabCallbacks) {
    val request = AlneMexPushChatNavigationInbox.requests.collectAsState().value ?: return
    LaunchedEffect(request, state.conversations, state.groupConversations) {
        val plan = AlneMexPushChatNavigationPolicy.plan(request.link, state.selectedConversation?.id, state.selectedGroupRouteId)
        val opened = when (val target = plan?.target) {
            is AlneMexPushChatTarget.Direct -> state.conversations.firstOrNull { it.peerAddress.trim().equals(target.sender, ignoreCase = true) }
                ?.also { if (plan.closeActiveGroupChat) callbacks.onCloseGroup(); callbacks.onSelectConversation(it.id) }
            is AlneMexPushChatTarget.Group -> state.groupConversations.firstOrNull { it.groupId.trim().equals(target.groupId, ignoreCase = true) }
                ?.also { if (plan.closeActiveDirectChat) callbacks.onCloseConversation(); callbacks.onSelectGroup(it.groupId) }
            null -> Unit
        }
        if (opened == null) delay(request.remainingExactTargetWaitMillis())
        AlneMexPushChatNavigationInbox.consume(request.requestId)
    }
}
