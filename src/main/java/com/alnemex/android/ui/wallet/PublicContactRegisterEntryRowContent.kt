/*
 * Renders one entry of the public contact register and picks the actions its contact-request state
 * allows. The public row turns the entry into a ContactEntity and shows the avatar, name and bio.
 * It then hands the contact and the caller's matched request to a FlowRow, whose content chooses
 * between status chips and buttons. matchingContactRequest finds such a request by normalized peer
 * address. Every button plays a general haptic before calling its ContactRequestUiCallbacks
 * action, and is disabled while busy or when the callbacks report disabled.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnemex.android.chat.PublicContactRegisterEntry
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.ui.theme.AlneMexGlass
import com.alnemex.android.ui.theme.AlneMexGlassInset
import java.util.Locale
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ContactRequestDirection
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestStatus
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.settings.AlneMexActionHaptics
import com.alnemex.android.settings.AlneMexHapticFeedbackChannel

/**
 * Branches are tested in order and the first match wins. An override string shows only a chip. No
 * request, or a rejected, retracted or expired one, offers a new request. Accepted offers chat and
 * a picture refresh. An outgoing pending request shows its status plus a retract button. Any other
 * state shows only a status chip. Status and direction are compared as their stored value strings.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.PublicContactRegisterEntryRowContent(
    contact: ContactEntity,
    request: ContactRequestEntity?,
    actionOverride: String?,
    isBusy: Boolean,
    actions: ContactRequestUiCallbacks,
    context: Context
) {
    // The early return keeps the override chip from being joined by any button.
    if (actionOverride != null) {
        RequestStatusChip(actionOverride)
        return
    }
    when {
        // Handling null first lets the later branches read status and direction without null
        // checks; a closed request can be asked again.
        request == null ||
            request.status == ContactRequestStatus.Rejected.value ||
            request.status == ContactRequestStatus.Retracted.value ||
            request.status == ContactRequestStatus.Expired.value -> {
            Button(
                onClick = {
                    context.performPublicContactRegisterEntryRowHaptic()
                    actions.sendToContact(contact)
                },
                enabled = !isBusy && actions.isEnabled
            ) {
                Text(alnemexText("Kontakt anfragen"))
            }
        }

        // Direction is not checked here, so both sides of an accepted request get the same two
        // buttons.
        request.status == ContactRequestStatus.Accepted.value -> {
            Button(
                onClick = {
                    context.performPublicContactRegisterEntryRowHaptic()
                    actions.openChat(request)
                },
                enabled = !isBusy && actions.isEnabled
            ) {
                Text(alnemexText("Zum Chat"))
            }
            OutlinedButton(
                onClick = {
                    context.performPublicContactRegisterEntryRowHaptic()
                    actions.refreshContact(contact)
                },
                enabled = !isBusy && actions.isEnabled
            ) {
                Text(alnemexText("Bild neu laden"))
            }
        }

        // Only the side that sent a pending request can retract it.
        request.direction == ContactRequestDirection.Outgoing.value &&
            request.status == ContactRequestStatus.Pending.value -> {
            RequestStatusChip(request.status)
            OutlinedButton(
                onClick = {
                    context.performPublicContactRegisterEntryRowHaptic()
                    actions.retract(request)
                },
                enabled = !isBusy && actions.isEnabled
            ) {
                Text(alnemexText("Zurueckziehen"))
            }
        }

        // An incoming pending request shows its raw status value as chip text, exactly as the
        // fallback does.
        request.direction == ContactRequestDirection.Incoming.value &&
            request.status == ContactRequestStatus.Pending.value ->
            RequestStatusChip(request.status)

        else -> RequestStatusChip(request.status)
    }
}

/**
 * Hands the application context, not the composition's context, to the haptics helper.
 */
private fun Context.performPublicContactRegisterEntryRowHaptic() {
    AlneMexActionHaptics.perform(applicationContext, AlneMexHapticFeedbackChannel.General)
}

/** The register entry as a contact: its owner address and published display name. */
internal fun publicContactRegisterContact(entry: PublicContactRegisterEntry): ContactEntity =
    ContactEntity(
        address = entry.ownerAddress,
        alias = null,
        displayName = entry.profile.displayName,
        createdAtMillis = entry.blockTime ?: entry.profile.updatedAtMillis,
        updatedAtMillis = entry.profile.updatedAtMillis,
    )

/**
 * The request with the contact's address as peer, compared trimmed and case-insensitively; the
 * most recently updated one when there are several.
 */
internal fun matchingContactRequest(contact: ContactEntity, requests: List<ContactRequestEntity>): ContactRequestEntity? {
    // Both sides are trimmed and lowercased with Locale.US, so " AbC " matches "abc" whatever the
    // device locale. With no match the result is null; on equal updatedAtMillis, maxByOrNull keeps
    // the first in list order.
    val address = contact.address.trim().lowercase(Locale.US)
    return requests
        .filter { it.peerAddress.trim().lowercase(Locale.US) == address }
        .maxByOrNull { it.updatedAtMillis }
}

/** One register entry: avatar, name and bio, then the controls its request state allows. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PublicContactRegisterEntryRow(
    entry: PublicContactRegisterEntry,
    matchingRequest: ContactRequestEntity?,
    isBusy: Boolean,
    actions: ContactRequestUiCallbacks,
    sqlRemoteAvatarBitmap: SqlCompactBitmap?,
    sqlRemoteAvatarEmoji: String?,
    title: String? = null,
) {
    val context = LocalContext.current
    // Rebuilt on every recomposition from the entry; this is the contact the callbacks receive.
    val contact = publicContactRegisterContact(entry)
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(AlneMexGlassInset).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        title?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium) }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.size(42.dp).clip(CircleShape).background(AlneMexGlass), contentAlignment = Alignment.Center) {
                // A blank or whitespace-only emoji counts as absent.
                val emoji = sqlRemoteAvatarEmoji?.trim()?.takeIf { it.isNotEmpty() }
                // The bitmap takes precedence over the emoji; with neither, the circle stays
                // empty.
                if (sqlRemoteAvatarBitmap != null) {
                    Image(sqlRemoteAvatarBitmap.bitmap.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else if (emoji != null) {
                    Text(emoji, style = MaterialTheme.typography.titleMedium)
                }
            }
            Column(Modifier.weight(1f)) {
                // A blank display name falls back to the shortened owner address. The name is
                // limited to one line and the bio to two.
                Text(entry.profile.displayName.ifBlank { compactAddress(entry.ownerAddress) }, color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                entry.profile.bio?.takeIf { it.isNotBlank() }?.let {
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The override is null here, so the controls depend only on matchingRequest.
            PublicContactRegisterEntryRowContent(contact, matchingRequest, null, isBusy, actions, context)
        }
    }
}
