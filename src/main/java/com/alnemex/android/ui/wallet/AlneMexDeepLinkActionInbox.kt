package com.alnemex.android.ui.wallet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the latest deep-link action that `MainActivity` hands over for the root (a shared Pulse
 * post); a newer offer replaces it, and the root consumes it once Home is shown.
 */
internal object AlneMexDeepLinkActionInbox {
    private val mutableActions = MutableStateFlow<AlneMexDeepLinkAction?>(null)
    val actions: StateFlow<AlneMexDeepLinkAction?> = mutableActions

    fun offer(action: AlneMexDeepLinkAction) {
        mutableActions.value = action
    }

    fun consume(action: AlneMexDeepLinkAction) {
        mutableActions.compareAndSet(action, null)
    }
}

/** Opens a shared Pulse post (or, without a post, the Pulse tab) once the wallet's Home is shown. */
@Composable
internal fun AlneMexDeepLinkActionEffect(rootUiState: AlneMexRootUiState, pulseUiState: AlneMexPulseUiState) {
    val action = AlneMexDeepLinkActionInbox.actions.collectAsState().value
    LaunchedEffect(action, rootUiState.screen) {
        if (action !is AlneMexDeepLinkAction.OpenPulse || rootUiState.screen != WalletScreen.Home) return@LaunchedEffect
        rootUiState.selectedTab = AppTab.Pulse
        closePulseAuthor(pulseUiState)
        closePulsePost(pulseUiState)
        pulseUiState.selectedPostId = action.postId
        AlneMexDeepLinkActionInbox.consume(action)
    }
}
