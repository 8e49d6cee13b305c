package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ContactChatPreferences
import com.alnemex.android.fast.FastSendRouteMode
import com.alnemex.android.fast.FastSendRoutePreferenceStore

/**
 * Captures the screen's state holders once and forwards each chosen mode with them to
 * selectSendRouteMode. This lets it stand in for any (FastSendRouteMode) -> Unit.
 */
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
