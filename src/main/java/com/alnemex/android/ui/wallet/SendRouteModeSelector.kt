/*
 * Handles a send route choice from the route dialog for the current peer. The selector class only
 * holds the dialog's state holders and stores, so it can be passed as a plain function that takes
 * the mode. Every call goes to selectSendRouteMode.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ContactChatPreferences
import com.alnemex.android.fast.FastSendRouteMode
import com.alnemex.android.fast.FastSendRoutePreferenceStore

private class SendRouteModeSelector(
    private val fastPushEnabled: Boolean,
    private val state: ConversationDetailState,
    private val sendRoutePreferenceStore: FastSendRoutePreferenceStore,
    private val contactPreferences: MutableState<ContactChatPreferences>,
    private val localChatIssueOverlay: MutableState<ChatIssueOverlayState?>,
    private val showSendRouteDialog: MutableState<Boolean>,
    private val sendRouteOverrideMode: MutableState<FastSendRouteMode?>
) : (FastSendRouteMode) -> Unit {
    override fun invoke(mode: FastSendRouteMode) {
        selectSendRouteMode(
            fastPushEnabled,
            state,
            sendRoutePreferenceStore,
            contactPreferences,
            localChatIssueOverlay,
            showSendRouteDialog,
            sendRouteOverrideMode,
            mode
        )
    }
}

/**
 * Stores the chosen route for this peer and closes the dialog. A peer still on the
 * Kasia-compatible route can't take the fast route, so choosing it shows the overlay that says
 * so; without fast push the chain route is stored.
 */
internal fun selectSendRouteMode(
    fastPushEnabled: Boolean,
    state: ConversationDetailState,
    sendRoutePreferenceStore: FastSendRoutePreferenceStore,
    contactPreferences: MutableState<ContactChatPreferences>,
    localChatIssueOverlay: MutableState<ChatIssueOverlayState?>,
    showSendRouteDialog: MutableState<Boolean>,
    sendRouteOverrideMode: MutableState<FastSendRouteMode?>,
    mode: FastSendRouteMode
) {
    // The dialog is closed before the check, so it shuts on both the overlay path and the saving
    // path.
    showSendRouteDialog.value = false
    if (mode == FastSendRouteMode.Fast && contactPreferences.value.prefersKasiaCompatibleRoute) {
        // The event id comes from the clock, so each refused choice carries its own time-based id.
        // Nothing is saved and the override is left as it was.
        localChatIssueOverlay.value = ChatIssueOverlayState(
            conversationId = state.conversation.id,
            kind = ChatIssueOverlayKind.UnsupportedKasiaPayload,
            eventId = System.currentTimeMillis(),
        )
        return
    }
    // The override takes the value that save returns, not the mode passed in. For example, with
    // fast push off and mode Fast for a peer not on the Kasia-compatible route, Chain is saved.
    sendRouteOverrideMode.value = sendRoutePreferenceStore.save(
        state.conversation.peerAddress,
        if (fastPushEnabled) mode else FastSendRouteMode.Chain,
    )
}
