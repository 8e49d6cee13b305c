/*
 * Lets the user send content shared into the app from outside to one of their conversations.
 * AlneMexIncomingShareHandler copies each new non-empty share into local state and shows
 * AlneMexExternalShareTargetDialog while that state is set, clearing it before calling back on
 * dismiss or pick. The dialog sorts conversations by a display name that falls back from contact
 * alias down to a shortened address, and the row, preview card, item row and status line
 * composables render the pieces using the same naming and labelling helpers.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.i18n.alnemexLocale
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexGlassElevated
import com.alnemex.android.ui.theme.AlneMexGlassInset
import com.alnemex.android.ui.theme.AlneMexMintGlow
import java.util.Locale

/**
 * id defaults to System.nanoTime() at construction, so two shares with equal text and items still
 * differ for the handler's once-only check; copy() keeps the id.
 */
internal data class AlneMexExternalShare(
    val text: String?,
    val items: List<AlneMexExternalShareItem>,
    val id: Long = System.nanoTime()
) {
    val hasItems: Boolean get() = items.isNotEmpty()
}

@Composable
internal fun AlneMexIncomingShareHandler(
    share: AlneMexExternalShare?,
    contacts: List<ContactEntity>,
    conversations: List<ConversationEntity>,
    onIncomingShareConsumed: () -> Unit,
    onShareToChat: (ConversationEntity, AlneMexExternalShare) -> Unit,
) {
    // The share in the open dialog; it stays set after the incoming share turns null, until the
    // user dismisses or picks a chat.
    var pendingShare by remember { mutableStateOf<AlneMexExternalShare?>(null) }
    // Id of the last share moved into pendingShare, so a share whose id reappears is not reopened.
    var lastHandledShareId by remember { mutableStateOf<Long?>(null) }

    // Show each non-empty incoming share only once.
    LaunchedEffect(share?.id) {
        // The effect reruns only when the id changes; a null share changes nothing, so an already
        // open dialog stays open.
        if (
            share != null &&
            (!share.text.isNullOrBlank() || share.items.isNotEmpty()) &&
            (lastHandledShareId == null || share.id != lastHandledShareId)
        ) {
            pendingShare = share
            lastHandledShareId = share.id
        }
    }

    // Dismissing also reports the share as consumed, while picking a chat only calls
    // onShareToChat, which must handle consumption itself.
    pendingShare?.let { shareToShow ->
        AlneMexExternalShareTargetDialog(
            share = shareToShow,
            contacts = contacts,
            conversations = conversations,
            onDismiss = {
                pendingShare = null
                onIncomingShareConsumed()
            },
            onShareToChat = {
                pendingShare = null
                onShareToChat(it, shareToShow)
            },
        )
    }
}

@Composable
private fun AlneMexExternalShareTargetDialog(
    share: AlneMexExternalShare,
    contacts: List<ContactEntity>,
    conversations: List<ConversationEntity>,
    onDismiss: () -> Unit,
    onShareToChat: (ConversationEntity) -> Unit,
) {
    val text = share.text.orEmpty()
    // At most 260 characters of the trimmed text, recomputed only when the text changes.
    val preview = remember(text) { text.trim().take(260) }
    // Each comparison scans contacts linearly for both conversations, matching addresses
    // case-insensitively.
    val sortedConversations = remember(contacts, conversations) {
        conversations.sortedWith { first, second ->
            val firstContact = contacts.firstOrNull { it.address.equals(first.peerAddress, ignoreCase = true) }
            val secondContact = contacts.firstOrNull { it.address.equals(second.peerAddress, ignoreCase = true) }
            // Names compare in String's natural, case-sensitive order.
            compareValues(
                externalShareContactDisplayName(firstContact, first),
                externalShareContactDisplayName(secondContact, second),
            )
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.74f))
                .padding(18.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            // Full width on phones, capped at 620dp on wide screens.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 620.dp),
                shape = RoundedCornerShape(28.dp),
                color = AlneMexGlassElevated,
                border = BorderStroke(1.dp, AlneMexMintGlow.copy(alpha = 0.24f)),
            ) {
                AlneMexExternalShareTargetContent(
                    share = share,
                    preview = preview,
                    conversationRows = sortedConversations,
                    contacts = contacts,
                    onShareToChat = onShareToChat,
                    onDismiss = onDismiss,
                )
            }
        }
    }
}

@Composable
internal fun ExternalShareConversationRow(
    conversation: ConversationEntity,
    contact: ContactEntity?,
    onClick: () -> Unit,
) {
    // Uses the same fallback chain as the sort, so rows show the names they are ordered by.
    val displayName = externalShareContactDisplayName(contact, conversation)
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        color = AlneMexGlassInset,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                modifier = Modifier.size(38.dp),
                shape = CircleShape,
                color = AlneMexMintGlow.copy(alpha = 0.20f),
            ) {
                ExternalShareConversationAvatar(displayName)
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(displayName, color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    externalShareCompactAddress(conversation.peerAddress),
                    color = Color.White.copy(alpha = 0.58f),
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
internal fun ExternalSharePreviewCard(
    share: AlneMexExternalShare,
    previewText: String,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = AlneMexGlassInset,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (previewText.isNotBlank()) {
                Text(
                    previewText,
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // At most six items are listed; with 9 items, the line below passes 9 - 6 = 3 to
            // alnemexText with the "%d weitere" key.
            share.items.take(6).forEach { item ->
                ExternalShareItemRow(item)
            }
            if (share.items.size > 6) {
                Text("+ " + alnemexText("%d weitere", share.items.size - 6), color = Color.White.copy(alpha = 0.62f), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
private fun ExternalShareItemRow(item: AlneMexExternalShareItem) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.06f), RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(externalShareKindLabel(item), color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium, modifier = Modifier.widthIn(min = 42.dp))
        Text(
            item.displayName?.takeIf { it.isNotBlank() } ?: item.uriString.substringAfterLast('/').takeIf { it.isNotBlank() } ?: alnemexText("Datei"),
            color = Color.White.copy(alpha = 0.78f),
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
    }
}

private fun externalShareKindLabel(item: AlneMexExternalShareItem): String {
    // Lowercasing with Locale.US keeps matching independent of the device locale; a null MIME type
    // ends in the file label.
    val mime = item.mimeType.orEmpty().lowercase(Locale.US)
    return when {
        // Localized labels are uppercased in the app's locale.
        mime.startsWith("image/") -> alnemexText("Foto").uppercase(alnemexLocale())
        mime.startsWith("video/") -> alnemexText("Video").uppercase(alnemexLocale())
        mime.startsWith("audio/") -> alnemexText("Audio").uppercase(alnemexLocale())
        mime == "application/pdf" -> "PDF"
        else -> alnemexText("Datei").uppercase(alnemexLocale())
    }
}

@Composable
internal fun ExternalShareStatusLine(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .background(AlneMexGlassInset, RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = Color.White.copy(alpha = 0.70f),
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Order: contact alias, contact displayName, knsDomain, conversation alias, then the compact
 * address; blank strings are skipped like nulls.
 */
private fun externalShareContactDisplayName(contact: ContactEntity?, conversation: ConversationEntity): String =
    contact?.alias?.takeIf { it.isNotBlank() }
        ?: contact?.displayName?.takeIf { it.isNotBlank() }
        ?: contact?.knsDomain?.takeIf { it.isNotBlank() }
        ?: conversation.alias?.takeIf { it.isNotBlank() }
        ?: externalShareCompactAddress(conversation.peerAddress)

private fun externalShareCompactAddress(address: String): String {
    // After dropping a leading "kaspa:", addresses of 18 characters or fewer stay whole; longer
    // ones keep the first 8 and last 6, e.g. 40 characters become 8 + 3 + 6 = 17.
    val clean = address.removePrefix("kaspa:")
    return if (clean.length <= 18) clean else clean.take(8) + "..." + clean.takeLast(6)
}

/** The conversation's initial on the round avatar of a share target row. */
@Composable
private fun ExternalShareConversationAvatar(displayName: String) {
    Box(contentAlignment = Alignment.Center) {
        Text(
            displayName.trim().take(1).uppercase().ifEmpty { "?" },
            color = AlneMexMintGlow,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
