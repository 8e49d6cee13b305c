/*
 * Renders one Pulse post as a Compose list row, followed by a thin divider. The row has an author
 * header, the body text (translated when a translation is supplied), badges, media, a link
 * preview, other attachments, and a bar with counts, share and an action menu. The internal
 * overload wraps the private one. It derives the share text and copy link from the post and turns
 * reply and reaction taps into argument-free toggles. Below the row it adds a translate button
 * while a translation can be requested and none is shown. Every menu action goes through
 * openMenuAction, so the menu is closed before that action runs.
 */
package com.alnemex.android.pulse

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.alnemex.android.chat.ChatTranslationPresentation
import com.alnemex.android.i18n.alnemexText

/**
 * Callbacks receive the post itself, while shareText and copyLink arrive precomputed from the
 * caller, so this composable never derives them.
 */
@Composable
private fun PulseV2PostRow(
    post: PulseV2Post,
    onAuthorSelected: (PulseV2Author) -> Unit,
    translationPresentation: ChatTranslationPresentation?,
    isPinned: Boolean,
    onCommentSelected: (PulseV2Post) -> Unit,
    onReactionSelected: (PulseV2Post) -> Unit,
    shareText: String,
    copyLink: String,
    onTogglePin: (PulseV2Post) -> Unit,
    onHidePost: (PulseV2Post) -> Unit,
    onReportPost: (PulseV2Post) -> Unit,
) {
    // Needed for the clipboard service and for launching the share chooser.
    val context = LocalContext.current
    // Keyed on post.id, so if this position later shows a post with a different id the state is
    // recreated and the menu starts closed.
    val actionMenuExpanded = remember(post.id) { mutableStateOf(false) }

    // Closes the action menu before running the chosen action.
    fun openMenuAction(action: () -> Unit) {
        // The flag is cleared before the action runs, so the menu is already collapsed even if the
        // action throws or opens other UI.
        actionMenuExpanded.value = false
        action()
    }

    // Puts copyLink on the clipboard as plain text under a localized label; any exception from
    // setPrimaryClip is swallowed by runCatching, so a failed copy is silent.
    fun copyPostLink() {
        openMenuAction {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            runCatching {
                clipboard.setPrimaryClip(
                    ClipData.newPlainText(
                        alnemexText("Pulse link"),
                        copyLink,
                    ),
                )
            }
        }
    }

    Column {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The avatar sits at the left, and the weighted column beside it takes all remaining
            // width.
            PulseV2AuthorAvatar(author = post.author)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The whole header width is one tap target for the author, exposed to
                // accessibility as a button named by the display name.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onAuthorSelected(post.author) }
                        .semantics {
                            role = Role.Button
                            contentDescription = post.author.normalizedDisplayName
                        },
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f, fill = false) lets name and meta share leftover space but shrink
                    // to their content, each ellipsizing on one line when space runs out.
                    Text(
                        text = post.author.normalizedDisplayName,
                        modifier = Modifier.weight(1f, fill = false),
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Both checks treat a blank domain as absent. For example, knsDomain "
                    // name.kas " shows "name.kas" in bold neutral colour. Null or "   " falls back
                    // to normalizedAddress in normal weight and onSurfaceVariant.
                    val hasKns = !post.author.knsDomain.isNullOrBlank()
                    val authorMeta = post.author.knsDomain?.trim()?.takeIf { it.isNotEmpty() }
                        ?: post.author.normalizedAddress
                    Text(
                        text = authorMeta,
                        modifier = Modifier.weight(1f, fill = false),
                        style = MaterialTheme.typography.labelSmall,
                        color = if (hasKns) PulseV2NeutralIcon else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = if (hasKns) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Carries no weight, so the relative timestamp keeps its full width and the
                    // name and meta texts ellipsize first.
                    Text(
                        text = "· ${relativePulseV2Label(post.createdAtMillis)}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
                // A non-blank trimmed translation wins. Otherwise the normalized content is used,
                // and when that is empty no body text is drawn at all.
                val translation = translationPresentation
                val displayText = translation?.translatedText?.trim()?.takeIf { it.isNotEmpty() }
                    ?: post.normalizedContentText
                if (displayText.isNotEmpty()) {
                    Text(
                        text = displayText,
                        style = MaterialTheme.typography.bodyMedium,
                        color = Color.White,
                    )
                }
                // The original is shown only when the presentation asks for it and the original is
                // non-blank; it is capped at four lines.
                if (translation?.showOriginalAlongsideTranslation == true &&
                    translation.originalText.trim().isNotEmpty()
                ) {
                    Text(
                        text = alnemexText("Original: %s", translation.originalText),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The pinned label is prepended, so when present it is always the first badge
                // before those from statusBadgeSources.
                val labels = if (isPinned) {
                    listOf("Angepinnt") + statusBadgeSources(post)
                } else {
                    statusBadgeSources(post)
                }
                // An empty label list renders no badge row at all rather than an empty one.
                if (labels.isNotEmpty()) {
                    PulseV2StatusBadgeRow(labels)
                }
                // Attachments are split with the same predicate through filter here and filterNot
                // below, so each one lands either in the media preview or in the strip. The link
                // preview falls between them: the post's own preview, else one built from
                // safePrimaryLinkUrl, else none.
                val visualAttachments = post.orderedAttachments.filter { isVisualMedia(it) }
                if (visualAttachments.isNotEmpty()) {
                    PulseV2AttachmentMediaPreview(attachments = visualAttachments)
                }
                (post.linkPreview ?: post.safePrimaryLinkUrl?.let(::PulseV2LinkPreview))?.let { preview ->
                    PulseV2LinkPreviewRow(preview)
                }
                // Non-visual attachments go in a strip after the link preview, in
                // orderedAttachments order.
                val attachments = post.orderedAttachments.filterNot { isVisualMedia(it) }
                if (attachments.isNotEmpty()) {
                    PulseV2AttachmentStrip(attachments)
                }
                // Counts sit at the start; the weighted spacer pushes share and the menu to the
                // end.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The accessibility label repeats the count after the localized word, e.g.
                    // "Antworten: 3" for safeReplyCount 3, while the visible value is just "3".
                    PulseV2Metric(
                        icon = Icons.Filled.ChatBubble,
                        value = post.safeReplyCount.toString(),
                        label = "${PulseV2Text.localized("Antworten")}: ${post.safeReplyCount}",
                        onClick = { onCommentSelected(post) },
                    )
                    PulseV2Metric(
                        icon = Icons.Filled.Favorite,
                        value = post.safeReactionCount.toString(),
                        label = "${PulseV2Text.localized("Reaktionen")}: ${post.safeReactionCount}",
                        onClick = { onReactionSelected(post) },
                    )
                    // This counts every attachment, visual and not, and it is display only, since
                    // no onClick is passed.
                    if (post.orderedAttachments.isNotEmpty()) {
                        PulseV2Metric(
                            icon = Icons.Filled.AttachFile,
                            value = post.orderedAttachments.size.toString(),
                            label = "${PulseV2Text.localized("Anhaenge")}: ${post.orderedAttachments.size}",
                        )
                    }
                    // Takes all free width so the following buttons hug the trailing edge.
                    Spacer(modifier = Modifier.weight(1f))
                    // Shares the full intent from shareIntent(post) through a chooser; any
                    // exception from startActivity is swallowed, so a failed launch does nothing
                    // visible.
                    IconButton(
                        modifier = Modifier.size(32.dp),
                        onClick = {
                            val intent = Intent.createChooser(
                                shareIntent(post),
                                PulseV2Text.localized("Pulse teilen"),
                            )
                            runCatching { context.startActivity(intent) }
                        },
                    ) {
                        // This icon carries the button's accessibility text, since the IconButton
                        // itself has none.
                        Icon(
                            imageVector = Icons.Filled.Share,
                            contentDescription = PulseV2Text.action("Teilen"),
                            tint = PulseV2NeutralIcon,
                            modifier = Modifier.size(18.dp),
                        )
                    }
                    // The Box anchors the DropdownMenu to the overflow button's position.
                    Box {
                        // selected mirrors isPinned, so accessibility services report the pinned
                        // state on the overflow button.
                        IconButton(
                            modifier = Modifier
                                .size(32.dp)
                                .semantics {
                                    selected = isPinned
                                },
                            onClick = { actionMenuExpanded.value = true },
                        ) {
                            // The description here is a fixed string, not routed through
                            // PulseV2Text like the share button's.
                            Icon(
                                imageVector = Icons.Filled.MoreVert,
                                contentDescription = "Beitragsaktionen",
                                tint = PulseV2NeutralIcon,
                                modifier = Modifier.size(18.dp),
                            )
                        }
                        // Tapping outside or pressing back clears the flag through
                        // onDismissRequest.
                        DropdownMenu(
                            expanded = actionMenuExpanded.value,
                            onDismissRequest = { actionMenuExpanded.value = false },
                        ) {
                            // Passed as a function reference; copyPostLink already closes the menu
                            // through openMenuAction.
                            DropdownMenuItem(
                                text = { Text(pulseV2CopyPostActionLabel()) },
                                leadingIcon = {
                                    Icon(
                                        imageVector = Icons.Filled.ContentCopy,
                                        contentDescription = null,
                                        modifier = Modifier.size(18.dp),
                                    )
                                },
                                onClick = ::copyPostLink,
                            )
                            // Unlike the share icon button, this item does not reuse
                            // shareIntent(post) directly.
                            DropdownMenuItem(
                                text = { Text(pulseV2SharePostActionLabel()) },
                                leadingIcon = {
                                    Icon(
                                        imageVector = Icons.Filled.Share,
                                        contentDescription = null,
                                        modifier = Modifier.size(18.dp),
                                    )
                                },
                                onClick = {
                                    openMenuAction {
                                        // It builds a fresh plain-text ACTION_SEND carrying only
                                        // shareText, so other extras shareIntent might set are not
                                        // forwarded.
                                        val intent = Intent.createChooser(
                                            Intent(Intent.ACTION_SEND).apply {
                                                type = "text/plain"
                                                putExtra(Intent.EXTRA_TEXT, shareText)
                                            },
                                            PulseV2Text.localized("Pulse teilen"),
                                        )
                                        // The result of runCatching is ignored, so a failed launch
                                        // leaves the menu closed and nothing else.
                                        runCatching { context.startActivity(intent) }
                                    }
                                },
                            )
                            // The divider separates the copy and share items from the
                            // post-management items.
                            HorizontalDivider()
                            // Label and icon (filled vs outlined pin) follow isPinned. The
                            // callback only receives the post, and the new pinned state must come
                            // back through isPinned on recomposition.
                            DropdownMenuItem(
                                text = { Text(pulseV2TogglePinActionLabel(isPinned)) },
                                leadingIcon = {
                                    Icon(
                                        imageVector = if (isPinned) Icons.Filled.PushPin else Icons.Outlined.PushPin,
                                        contentDescription = null,
                                        modifier = Modifier.size(18.dp),
                                    )
                                },
                                onClick = { openMenuAction { onTogglePin(post) } },
                            )
                            // Hiding is delegated entirely to the callback; this row keeps
                            // rendering until the caller stops supplying the post.
                            DropdownMenuItem(
                                text = { Text(pulseV2HidePostActionLabel()) },
                                leadingIcon = {
                                    Icon(
                                        imageVector = Icons.Filled.VisibilityOff,
                                        contentDescription = null,
                                        modifier = Modifier.size(18.dp),
                                    )
                                },
                                onClick = { openMenuAction { onHidePost(post) } },
                            )
                            // As with hide and pin, the menu closes first and the caller handles
                            // the report.
                            DropdownMenuItem(
                                text = { Text(pulseV2ReportPostActionLabel()) },
                                leadingIcon = {
                                    Icon(
                                        imageVector = Icons.Filled.Flag,
                                        contentDescription = null,
                                        modifier = Modifier.size(18.dp),
                                    )
                                },
                                onClick = { openMenuAction { onReportPost(post) } },
                            )
                        }
                    }
                }
            }
        }
        // A 1dp full-width separator in white at 8% alpha under each row.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(Color.White.copy(alpha = 0.08f)),
        )
    }
}

/** The row as the feed, author and detail lists show it: toggles for the inline panels and a translate action. */
@Composable
internal fun PulseV2PostRow(
    post: PulseV2Post,
    isPinned: Boolean,
    canTranslate: Boolean,
    translationPresentation: ChatTranslationPresentation?,
    onAuthorSelected: (PulseV2Author) -> Unit,
    onTogglePin: (PulseV2Post) -> Unit,
    onHidePost: (PulseV2Post) -> Unit,
    onReportPost: (PulseV2Post) -> Unit,
    onTranslatePost: (PulseV2Post) -> Unit,
    onToggleReply: () -> Unit = {},
    onToggleReaction: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The caller's modifier wraps both the row and the optional translate button.
    Column(modifier = modifier) {
        // Both reply and reaction callbacks drop the post argument and call the no-argument
        // toggles, whose defaults do nothing. shareText is the EXTRA_TEXT of shareIntent(post), or
        // "" when it has none. copyLink prefers safePrimaryLinkUrl and falls back to the
        // normalized content, which may itself be empty.
        PulseV2PostRow(
            post = post,
            onAuthorSelected = onAuthorSelected,
            translationPresentation = translationPresentation,
            isPinned = isPinned,
            onCommentSelected = { onToggleReply() },
            onReactionSelected = { onToggleReaction() },
            shareText = shareIntent(post).getStringExtra(Intent.EXTRA_TEXT).orEmpty(),
            copyLink = post.safePrimaryLinkUrl ?: post.normalizedContentText,
            onTogglePin = onTogglePin,
            onHidePost = onHidePost,
            onReportPost = onReportPost,
        )
        // All three conditions must hold. Once a translationPresentation is supplied the button
        // disappears, and posts with empty content never offer it.
        if (canTranslate && translationPresentation == null && post.normalizedContentText.isNotEmpty()) {
            androidx.compose.material3.TextButton(onClick = { onTranslatePost(post) }) {
                Text(PulseV2Text.localized(PulseV2Text.translate))
            }
        }
    }
}
