/*
 * The messages and optional jump target shown after chat preparation fails.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity

internal data class ChatOpenPreparationFallback(
    val messages: List<MessageEntity>,
    val jumpToMessageId: Long?,
)
