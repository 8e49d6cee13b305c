/*
 * Groups a group action's enqueued outbox messages with its wallet; the group entity, join code
 * and share URL are optional and default to null.
 */
package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.OutboxMessageEntity

internal data class EnqueuedGroupAction(
    val outboxMessages: List<OutboxMessageEntity>,
    val wallet: StoredWallet,
    val group: GroupConversationEntity? = null,
    val joinCode: String? = null,
    val shareUrl: String? = null,
)
