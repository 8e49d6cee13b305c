/*
 * Asks the compatibility probe sender to ensure automatic discovery for the shown conversation
 * when a chat opens, under a fixed reason tag.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.chat.ModernCompatibilityProbeSender

/**
 * A null appContext throws NullPointerException.
 */
internal suspend fun ensureChatOpenAutoDiscovery(
    appContext: Context?,
    state: ConversationDetailState,
): Boolean = ModernCompatibilityProbeSender.ensureAutomaticDiscovery(
    context = appContext!!,
    conversation = state.conversation,
    reason = "chat_open_auto_discovery",
)
