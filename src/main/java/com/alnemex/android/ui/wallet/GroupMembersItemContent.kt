/*
 * Renders the rows of a group's member list, both as lazy-list items and in the members dialog.
 * Both paths trim and lowercase the participant address and skip blank ones. They use that key to
 * look up contact, sender visual and profile, decide whether the row is the wallet's own, and pass
 * everything to one shared private row. The row picks a display name by fallback, draws an emoji
 * or initial avatar, and can show a role line and a contact request button.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexGlassInset
import java.util.Locale
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.GroupParticipantEntity
import com.alnemex.android.profile.KnsProfileInfo

/**
 * Content for one lazy-list item. The lookup maps and the accepted set must be keyed by normalized
 * addresses, or lookups miss.
 */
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
    /**
     * Renders the participant at index; an index outside items throws from the list access.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val participant = items[index]
        val rawAddr = participant.address
        // Participants without a renderable address are skipped
        val normalized = normalizedRenderableGroupParticipantAddressOrNull(rawAddr) ?: return
        val contact = contactsByAddress[normalized]
        // Case is ignored here, so a wallet address in mixed case still matches the lowercased
        // key.
        val isOwn = normalized.equals(walletAddress, ignoreCase = true)
        val senderVisual = when {
            isOwn -> ownSenderVisual
            else -> senderVisualsByAddress[normalized]
        }
        val profileInfo = knsProfilesByAddress[normalized]
        // Contact requests are offered only for other members not yet accepted
        val canRequestContact = normalized !in acceptedContactAddresses && !isOwn
        // Only the own row gets a name override; other rows fall through to contact, profile or
        // hint names in the row.
        val ownerName = if (isOwn) ownSenderDisplayName else null
        // Keyed on the address, so the same lambda survives recompositions; a tap stores the
        // normalized address in the shared preview state.
        val onAvatarClick = remember(normalized) { { avatarPreviewAddressState.value = normalized } }
        // The callback receives a copy that carries the normalized address, so a stored " Ab "
        // arrives as "ab". The row itself still renders the original participant.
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

/** Trimmed and lowercased; a blank address has nothing to render. */
internal fun normalizedRenderableGroupParticipantAddressOrNull(address: String): String? =
    address.trim().lowercase(Locale.ROOT).takeIf { it.isNotEmpty() }

@Composable
private fun GroupMemberListRow(
    participant: GroupParticipantEntity,
    contact: ContactEntity?,
    profileInfo: KnsProfileInfo?,
    senderVisual: ChatReplySenderVisual?,
    ownerName: String?,
    canRequestContact: Boolean,
    onAvatarClick: () -> Unit,
    onRequestContact: () -> Unit,
) {
    // The first non-null value wins: own name, contact alias, contact display name, profile
    // domain, member alias hint, then the stored address unchanged. For example, a member with no
    // contact or profile but aliasHint "ops" shows "ops".
    val name = ownerName ?: contact?.alias ?: contact?.displayName ?: profileInfo?.primaryDomain
        ?: participant.aliasHint ?: participant.address
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Surface(onClick = onAvatarClick, modifier = Modifier.size(40.dp), shape = CircleShape, color = AlneMexGlassInset) {
            Box(contentAlignment = Alignment.Center) {
                // A non-blank emoji from the sender visual wins; otherwise the avatar shows the
                // first character of the name, uppercased, so "ops" shows "O".
                Text(senderVisual?.emoji?.takeIf { it.isNotBlank() } ?: name.take(1).uppercase(), color = Color.White)
            }
        }
        // Weight 1 gives the text column all the width left over, which keeps the request button
        // at the end of the row; long names are cut to one ellipsized line.
        Column(Modifier.weight(1f)) {
            Text(name, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The role line appears only when the member has a role.
            participant.role?.let { Text(it, color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodySmall) }
        }
        if (canRequestContact) {
            TextButton(onClick = onRequestContact) { Text(alnemexText("Kontakt anfragen")) }
        }
    }
}

/** The saved contact of a member, looked up by its normalized address. */
internal fun GroupParticipantEntity.contactFor(contactsByAddress: Map<String, ContactEntity>): ContactEntity? =
    normalizedRenderableGroupParticipantAddressOrNull(address)?.let { contactsByAddress[it] }

/**
 * One member row of the members dialog, with the same rules as the lazy item above: the own row
 * shows the own name and visual, and only other, not yet accepted members can be requested.
 */
@Composable
internal fun GroupMembersListItem(
    member: GroupParticipantEntity,
    contact: ContactEntity?,
    walletAddress: String,
    ownSenderVisual: ChatReplySenderVisual?,
    senderVisuals: Map<String, ChatReplySenderVisual>,
    knsProfilesByAddress: Map<String, KnsProfileInfo?>,
    acceptedContactAddresses: Set<String>,
    ownDisplayName: String?,
    onRequestContact: (GroupParticipantEntity) -> Unit,
    onOpenAvatarPreview: (String) -> Unit,
) {
    // A blank address renders nothing, matching the lazy item.
    val normalized = normalizedRenderableGroupParticipantAddressOrNull(member.address) ?: return
    val isOwn = normalized.equals(walletAddress, ignoreCase = true)
    // The contact comes from the caller instead of a lookup here; contactFor gives the same
    // normalized lookup. The avatar lambda is built anew on each composition, unlike the
    // remembered one in the lazy item.
    GroupMemberListRow(
        participant = member,
        contact = contact,
        profileInfo = knsProfilesByAddress[normalized],
        senderVisual = if (isOwn) ownSenderVisual else senderVisuals[normalized],
        ownerName = if (isOwn) ownDisplayName else null,
        canRequestContact = normalized !in acceptedContactAddresses && !isOwn,
        onAvatarClick = { onOpenAvatarPreview(normalized) },
        onRequestContact = GroupMembersContactRequest(onRequestContact, member, normalized),
    )
}
