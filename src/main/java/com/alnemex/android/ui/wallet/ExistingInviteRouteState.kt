/*
 * Runs on the IO dispatcher and builds the route state from three checks. It normalizes the owner
 * address and derives its conversation id. That id is kept only when the chats tab lists the
 * conversation, a contact is stored for the owner, and the conversation is not locally deleted.
 * The pending flag comes from the owner's request history.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ContactRequestDirection
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ContactRequestStatus
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.protocol.ContactInviteV2
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Where an invite's owner already stands: a live direct conversation with a stored contact, and
 * whether an outgoing request to the owner is still pending.
 */
internal suspend fun existingInviteRouteState(
    state: ChatsTabState,
    contactRepository: ContactRepository,
    conversationRepository: ConversationRepository,
    contactRequestRepository: ContactRequestRepository,
    invite: ContactInviteV2,
): ContactInviteExistingRouteState = withContext(Dispatchers.IO) {
    // Trimmed and lowercased with Locale.US, so one address always gives the same lookup key
    // whatever the device locale.
    val owner = invite.ownerAddress.trim().lowercase(Locale.US)
    val conversationId = conversationIdForAddress(owner)
    // The && chain short-circuits, so the repositories are queried only for a conversation already
    // in the tab state.
    val hasConversation = state.conversations.any { it.id == conversationId } &&
        contactRepository.getContact(owner) != null &&
        !conversationRepository.isLocallyDeleted(conversationId, owner)
    val hasPendingOutgoingRequest = contactRequestRepository.listForPeer(owner).any {
        it.direction == ContactRequestDirection.Outgoing.value && it.status == ContactRequestStatus.Pending.value
    }
    ContactInviteExistingRouteState(
        conversationId = conversationId.takeIf { hasConversation },
        hasPendingOutgoingRequest = hasPendingOutgoingRequest,
    )
}
