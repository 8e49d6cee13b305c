/*
 * Decides whether displaying a message should mark it read locally. A message qualifies only if it
 * is inbound, is not a transient push placeholder, is not status-only and its parsed payload is
 * not internal.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.protocol.AlneMexChatPayload

object ChatLocalReadMarkerPolicy {
    fun shouldMarkReadOnDisplay(message: MessageEntity): Boolean {
        // The direction check ignores surrounding whitespace and letter case.
        if (!message.direction.trim().equals("inbound", ignoreCase = true)) return false
        if (message.isTransientPushPlaceholder()) return false
        if (message.isStatusOnlyLocalReadMessage()) return false
        return !AlneMexChatPayload.parse(message.payload).isInternal
    }
}
