package com.alnemex.android.ui.wallet

import com.alnemex.android.db.AlneMexDatabase

import java.util.Locale

// Looks up a regular message by lowercased tx id first, then falls back to fast messages.
internal suspend fun materializedTargetOf(
    contentDatabase: AlneMexDatabase,
    targetId: String
): Pair<String, Long>? {
    // Lowercasing uses Locale.US so the device locale's case rules cannot change the tx id; the
    // fast-message lookup gets the raw id.
    val message = contentDatabase.messageDao().getByTxId(targetId.lowercase(Locale.US))
    // The fast-message table is queried only when no regular message matched.
    val fast = if (message == null) contentDatabase.fastMessageDao().getByFastMessageId(targetId) else null
    return when {
        message != null -> message.conversationId to message.id
        fast != null -> fast.conversationId to syntheticFastMessageId(fast)
        else -> null
    }
}
