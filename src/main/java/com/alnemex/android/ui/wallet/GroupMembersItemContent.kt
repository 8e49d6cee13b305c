package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.GroupParticipantEntity
import com.alnemex.android.profile.KnsProfileInfo

private class GroupMembersItemContent(
    private val items: List<GroupParticipantEntity>,
    private val contactsByAddress: Map<String, ContactEntity>,
    private val walletAddress: String,
    private val ownSenderVisual: ChatReplySenderVisual?,
    private val senderVisualsByAddress: Map<String, ChatReplySenderVisual>,
    private val knsProfilesByAddress: Map<String, KnsProfileInfo?>,
    private val acceptedContactAddresses: Set<String>,
    private val ownSenderDisplayName: String?,
    private val onRequestParticipantContact: (GroupParticipantEntity) -> Unit,
    private val avatarPreviewAddressState: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val participant = items[index]
        val rawAddr = participant.address
        // Participants without a renderable address are skipped
        val normalized = normalizedRenderableGroupParticipantAddressOrNull(rawAddr) ?: return
        val contact = contactsByAddress[normalized]
        // The own-row check ignores case, while the map lookups use the normalized string exactly.
        val isOwn = normalized.equals(walletAddress, ignoreCase = true)
        val senderVisual = when {
            isOwn -> ownSenderVisual
            else -> senderVisualsByAddress[normalized]
        }
        val profileInfo = knsProfilesByAddress[normalized]
        // Contact requests are offered only for other members not yet accepted
        val canRequestContact = normalized !in acceptedContactAddresses && !isOwn
        // Only the own row gets an owner name.
        val ownerName = if (isOwn) ownSenderDisplayName else null
        // Keyed on the address, so the preview setter is recreated only when this row's member
        // changes.
        val onAvatarClick = remember(normalized) { { avatarPreviewAddressState.value = normalized } }
        // The callback gets a copy carrying the normalized address, not the raw one. Keying on
        // callback and participant avoids keeping a stale lambda.
        val onClick = remember(onRequestParticipantContact, participant, normalized) {
            { onRequestParticipantContact(participant.copy(address = normalized)) }
        }
        GroupMemberListRow(
            participant,
            contact,
            profileInfo,
            senderVisual,
            ownerName,
            canRequestContact,
            onAvatarClick,
            onClick
        )
    }
}
