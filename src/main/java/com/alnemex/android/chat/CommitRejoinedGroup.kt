/*
 * Rejoins a group by accepting the invite for account0Wallet, recording prepared.second as an
 * outbound system event, and handing the accepted group back through committedGroup.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.GroupConversationEntity
import kotlin.jvm.internal.Ref

/**
 * Revalidates the remembered recipient set before committing the rejoin. If the joined
 * recipients changed, nothing is committed.
 */
internal suspend fun commitRejoinedGroup(
    groupMessaging: GroupMessagingUseCase,
    groupId: String,
    expectedRecipients: List<String>,
    account0Wallet: String,
    createdAt: Long,
    eventId: String,
    prepared: Pair<GroupConversationEntity, String>,
    committedGroup: Ref.ObjectRef<GroupConversationEntity?>,
) {
    val repository = groupMessaging.groupRepository
    val group = repository.getGroup(groupId) ?: error("Gruppe fehlt.")
    // Remote recipients are the joined participants other than account0Wallet; both the state and
    // the address are compared ignoring case.
    val remoteRecipients = repository.listParticipants(group.groupId)
        .asSequence()
        .filter { it.state.equals("joined", ignoreCase = true) }
        .map { it.address }
        .filterNot { it.equals(account0Wallet, ignoreCase = true) }
        .toList()
    // Only the remote list is passed through normalizedGroupAddresses here, so expectedRecipients
    // must already be in that form and order; a mismatch throws IllegalStateException.
    check(remoteRecipients.normalizedGroupAddresses() == expectedRecipients) {
        "group_rejoin_recipients_changed"
    }
    val accepted = repository.acceptInvite(group.groupId, account0Wallet, createdAt)
        ?: error("Gruppe fehlt.")
    repository.recordOutboundGroupSystemEvent(
        group = accepted,
        senderAddress = account0Wallet,
        messageId = eventId,
        payload = prepared.second,
        createdAtMillis = createdAt,
    )
    // Set last, so any earlier failure leaves committedGroup untouched.
    committedGroup.element = accepted
}
