/*
 * Picks which locally seen group messages may get remote read receipts, and leaves out audio
 * messages.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexChatPayloadKind

internal object GroupVisibleReadReceiptPolicy {
    /**
     * A payload that fails to parse gives a null kind, which is not Audio, so that message is
     * kept.
     */
    fun remoteReadCandidates(locallySeenMessages: List<GroupMessageEntity>): List<GroupMessageEntity> =
        locallySeenMessages.filter { message ->
            runCatching { AlneMexChatPayload.parse(message.payload) }.getOrNull()?.kind != AlneMexChatPayloadKind.Audio
        }
}
