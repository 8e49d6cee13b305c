/*
 * Bundles contact, conversation, group, contact-request, outbox and message entity lists with
 * Boolean ready flags into one immutable value.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.OutboxMessageEntity

/**
 * As a data class, its equality and copy cover all eleven properties, so two snapshots that differ
 * in only one ready flag compare unequal.
 */
data class AlneMexFirstOverviewInventories(
    val contacts: List<ContactEntity>,
    val conversations: List<ConversationEntity>,
    val groupConversations: List<GroupConversationEntity>,
    val chatInventoryReady: Boolean,
    val growthCapturedContactRequests: List<ContactRequestEntity>,
    val growthInventoryReady: Boolean,
    val recentGroupMessages: List<GroupMessageEntity>,
    val recentGroupMessagesReady: Boolean,
    val outboxMessages: List<OutboxMessageEntity>,
    val recentMessages: List<MessageEntity>,
    val recentMessagesReady: Boolean
)
