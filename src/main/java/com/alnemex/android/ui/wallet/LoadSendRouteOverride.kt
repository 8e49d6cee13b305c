/*
 * Reads any send route override saved for the conversation's peer address.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.fast.FastSendRouteMode
import com.alnemex.android.fast.FastSendRoutePreferenceStore

/**
 * The result is nullable, unlike the non-null default route mode.
 */
private suspend fun loadSendRouteOverride(
    store: FastSendRoutePreferenceStore,
    state: ConversationDetailState,
): FastSendRouteMode? = store.loadOverride(state.conversation.peerAddress)
