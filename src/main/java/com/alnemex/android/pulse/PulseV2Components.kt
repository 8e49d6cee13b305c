/*
 * Plain helpers turn Pulse posts into labels, badge sources and share intents. The composables
 * draw feed pieces in one dark style built from the two color constants. Texts stay as sources and
 * are localized through PulseV2Text only when drawn. The feed and detail panels both delegate to
 * one private interaction panel, which owns the reaction controller, the reply controller and a
 * coroutine scope. The public wrappers decide only which suspend actions run for a reaction, a
 * clear or a reply, and how a translation comes back. Controller state reaches the screen through
 * collectAsState, so each controller update recomposes the panel.
 */
package com.alnemex.android.pulse

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Link
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Tint of Pulse icons and highlighted meta text. */
val PulseV2NeutralIcon: Color = Color(0xFFB8C4D6)

/** Background of Pulse badges and panels. */
val PulseV2SoftPanel: Color = Color(0xFF1E2633)

/** Labels of the post action menu. */
fun pulseV2CopyPostActionLabel(): String = PulseV2Text.localized(PulseV2Text.copyLink)

fun pulseV2SharePostActionLabel(): String = PulseV2Text.localized(PulseV2Text.sharePulse)

/**
 * A pinned post offers the remove label. An unpinned one offers the pinned label.
 */
fun pulseV2TogglePinActionLabel(isPinned: Boolean): String =
    PulseV2Text.localized(if (isPinned) PulseV2Text.remove else PulseV2Text.pinned)

fun pulseV2HidePostActionLabel(): String = PulseV2Text.localized(PulseV2Text.hide)

fun pulseV2ReportPostActionLabel(): String = PulseV2Text.localized(PulseV2Text.reportIllegalContent)

/** Time since [createdAtMillis] in its largest whole unit: "jetzt", "5m", "3h", "2d". */
fun relativePulseV2Label(createdAtMillis: Long, nowMillis: Long = System.currentTimeMillis()): String {
    // A negative span, such as a timestamp ahead of the clock, clamps to zero and shows "jetzt".
    // Integer division floors, so 59 999 ms is still "jetzt", 119 minutes gives "1h" and 1439
    // minutes gives "23h".
    val minutes = (nowMillis - createdAtMillis).coerceAtLeast(0L) / 60_000L
    return when {
        minutes < 1L -> "jetzt"
        minutes < 60L -> "${minutes}m"
        // From 1440 minutes on, whole days are shown: 3000 minutes gives "2d".
        minutes < 24L * 60L -> "${minutes / 60L}h"
        else -> "${minutes / (24L * 60L)}d"
    }
}

/** Badge sources for a post's visibility and moderation state; a plain visible post has none. */
fun statusBadgeSources(post: PulseV2Post): List<String> {
    // Badges are added in a fixed order: visibility first, then expiry, then moderation. A post
    // can therefore carry up to three.
    val badges = mutableListOf<String>()
    // Matching is trimmed and case-insensitive, and at most one visibility badge applies. Any
    // other value, such as "visible", adds none.
    when (post.visibilityState.trim().lowercase()) {
        "hidden" -> badges += PulseV2Text.hidden
        "deleted" -> badges += PulseV2Text.deleted
        "removed" -> badges += PulseV2Text.removed
    }
    // Expiry is judged against the current clock, so the same post can gain the badge between two
    // calls.
    if (post.isExpired(System.currentTimeMillis())) badges += PulseV2Text.expired
    val moderation = post.moderationState.trim().lowercase()
    // A blank value or "none" means no moderation. Any other value, such as "pending", adds the
    // single moderation badge.
    if (moderation.isNotEmpty() && moderation != "none") badges += PulseV2Text.moderation
    return badges
}

/** Images and videos are shown as media previews; everything else goes into the attachment strip. */
fun isVisualMedia(attachment: PulseV2Attachment): Boolean =
    attachment.kind == PulseV2AttachmentKind.Image || attachment.kind == PulseV2AttachmentKind.Video

/** ACTION_SEND intent with the post's text and its link. */
fun shareIntent(post: PulseV2Post): Intent =
    Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        // The text and link are joined by a newline. An empty text leaves only the link, a null
        // link leaves only the text, and with neither the extra is an empty string.
        putExtra(
            Intent.EXTRA_TEXT,
            listOfNotNull(post.normalizedContentText.takeIf { it.isNotEmpty() }, post.safePrimaryLinkUrl)
                .joinToString("\n"),
        )
    }

/** Link preview of a composer's link text, or null when it holds no URL. */
fun pulseV2ComposerLinkPreview(text: String): PulseV2LinkPreview? =
    pulseV2PrimaryUrl(text)?.let(::PulseV2LinkPreview)

@Composable
fun pulseV2PrimaryButtonColors(): ButtonColors =
    ButtonDefaults.buttonColors(containerColor = PulseV2SoftPanel, contentColor = Color.White)

@Composable
fun PulseV2StatusCard(text: String) {
    // Full-width rounded panel holding one line of already localized text.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
        shape = RoundedCornerShape(12.dp),
        color = PulseV2SoftPanel,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodySmall,
            color = Color.White,
        )
    }
}

@Composable
fun PulseV2StatusLine(feedState: PulseV2FeedViewState) {
    // The feed state holds a text source, and it is localized here at draw time.
    Text(
        text = PulseV2Text.localized(feedState.statusTextSource),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun PulseV2LoadMoreFooter(isLoadingMore: Boolean, canLoadMore: Boolean, onLoadMore: () -> Unit) {
    Box(modifier = Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
        // Loading takes precedence over the button, so this footer offers no second load while one
        // runs. With neither flag set, the end-of-feed text shows.
        when {
            isLoadingMore -> Text(PulseV2Text.localized(PulseV2Text.loadingMore), color = PulseV2NeutralIcon)
            canLoadMore -> TextButton(onClick = onLoadMore) { Text(PulseV2Text.localized(PulseV2Text.loadMore)) }
            else -> Text(PulseV2Text.localized(PulseV2Text.endReached), color = PulseV2NeutralIcon)
        }
    }
}

/**
 * The feed list and the author list share the private footer and differ only in where the two
 * flags come from.
 */
@Composable
fun PulseV2LoadMoreFooter(feedState: PulseV2FeedViewState, onLoadMore: () -> Unit) =
    PulseV2LoadMoreFooter(feedState.isLoadingMore, feedState.canLoadMore, onLoadMore)

@Composable
fun PulseV2AuthorLoadMoreFooter(authorState: PulseV2AuthorFeedState, onLoadMore: () -> Unit) =
    PulseV2LoadMoreFooter(authorState.isLoadingMore, authorState.canLoadMore, onLoadMore)

@Composable
fun PulseV2ManageCurationSection(
    title: String,
    icon: ImageVector,
    values: List<String>,
    onRemove: (String) -> Unit,
) {
    // A header row with the icon and bold title comes first, then one removable row per value.
    Column(modifier = Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(imageVector = icon, contentDescription = null, tint = PulseV2NeutralIcon)
            Text(text = title, fontWeight = FontWeight.Bold, color = Color.White)
        }
        // Each row's close button hands that exact value to onRemove. Long values are cut to one
        // line with an ellipsis.
        values.forEach { value ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = value,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                IconButton(onClick = { onRemove(value) }) {
                    Icon(Icons.Filled.Close, contentDescription = PulseV2Text.localized(PulseV2Text.remove))
                }
            }
        }
    }
}

/** Round badge with the first letter of the author's name. */
@Composable
fun PulseV2AuthorAvatar(author: PulseV2Author) {
    // 36 dp circle whose whole box carries the localized avatar description.
    Box(
        modifier = Modifier
            .size(36.dp)
            .background(PulseV2SoftPanel, CircleShape)
            .semantics { contentDescription = PulseV2Text.localized(PulseV2Text.authorAvatar) },
        contentAlignment = Alignment.Center,
    ) {
        // take(1) of an empty name gives an empty badge. uppercase uses the default locale's
        // rules.
        Text(
            text = author.normalizedDisplayName.take(1).uppercase(),
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
fun PulseV2StatusBadgeRow(labels: List<String>) {
    // The item content and the key object are both built from the same labels list, so the indices
    // the LazyRow passes line up with it.
    val item = PulseV2StatusBadgeRowItem(labels)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The key helper is given the identity selector { it } together with the labels.
        items(count = labels.size, key = PulseV2StatusBadgeRowKey({ it }, labels)) { index -> item(this, index) }
    }
}

@Composable
private fun PulseV2AttachmentChip(attachment: PulseV2Attachment, icon: ImageVector) {
    Surface(shape = RoundedCornerShape(8.dp), color = PulseV2SoftPanel) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no description of its own, so only the chip's text is read out.
            Icon(icon, contentDescription = null, tint = PulseV2NeutralIcon, modifier = Modifier.size(16.dp))
            // When trimOrNull gives null for the file name, the kind's enum name is shown instead.
            Text(
                text = attachment.fileName.trimOrNull() ?: attachment.kind.name,
                style = MaterialTheme.typography.labelSmall,
                color = Color.White,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
fun PulseV2AttachmentMediaPreview(attachments: List<PulseV2Attachment>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Visual attachments are stacked vertically, each with the image icon.
        attachments.forEach { PulseV2AttachmentChip(it, Icons.Filled.Image) }
    }
}

@Composable
fun PulseV2AttachmentStrip(attachments: List<PulseV2Attachment>) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Other attachments are laid side by side in a single row, each with the attach icon.
        attachments.forEach { PulseV2AttachmentChip(it, Icons.Filled.AttachFile) }
    }
}

@Composable
fun PulseV2LinkPreviewRow(preview: PulseV2LinkPreview) {
    Surface(shape = RoundedCornerShape(8.dp), color = PulseV2SoftPanel, modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Link, contentDescription = PulseV2Text.localized(PulseV2Text.linkPreview), tint = PulseV2NeutralIcon)
            Column {
                // The title falls back to the provider label and the subtitle to the normalized
                // URL, so both lines get a value.
                Text(preview.safeTitle ?: preview.providerLabel, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    preview.safeSubtitle ?: preview.normalizedUrl,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
fun PulseV2Metric(icon: ImageVector, value: String, label: String, onClick: (() -> Unit)? = null) {
    // The click handler is attached only when onClick is given. The row's description is the
    // label, and the icon has none, so the value is not announced twice.
    Row(
        modifier = Modifier
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .semantics { contentDescription = label },
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, tint = PulseV2NeutralIcon, modifier = Modifier.size(16.dp))
        Text(value, style = MaterialTheme.typography.labelSmall, color = PulseV2NeutralIcon)
    }
}

@Composable
fun RowScope.PulseV2ReactionPickerButtonContent(reaction: PulseV2Reaction) {
    // A count of zero or less shows just the reaction id. Otherwise the id and count are joined by
    // a space, as in "id 3".
    Text(text = if (reaction.safeCount > 0) "${reaction.stableId} ${reaction.safeCount}" else reaction.stableId, maxLines = 1)
}

/**
 * Reaction buttons and reply composer under one post; the feed and the detail hand in how a
 * reaction, its clearing and a reply are sent (their first-commit actions).
 */
@Composable
private fun PulseV2PostInteractionPanel(
    post: PulseV2Post,
    repository: PulseV2Repository,
    request: PulseV2FeedRequest,
    showReactionControls: Boolean,
    showReplyComposer: Boolean,
    canTranslate: Boolean,
    translationStatus: String,
    onTranslate: (String, (String) -> Unit) -> Unit,
    toggleReaction: suspend (PulseV2ReactionController, String) -> Unit,
    clearReaction: suspend (PulseV2ReactionController) -> Unit,
    submitReply: suspend (PulseV2ComposerController) -> Unit,
) {
    // Launched actions run in this scope and are cancelled once the panel leaves composition.
    val scope = rememberCoroutineScope()
    // The reply author is the wallet address with an empty display name, rebuilt only when the
    // address changes.
    val author = remember(request.walletAddress) { PulseV2Author(address = request.walletAddress, displayName = "") }
    // Keyed on the post itself, so a refreshed post brings its new reactions.
    val reactionController = remember(post, repository, request) {
        PulseV2ReactionController(PulseV2ReactionState(post.stableId, post.normalizedReactions), repository, request)
    }
    // Keyed on the post id rather than the post, so a refreshed post keeps the reply being typed.
    val composer = remember(post.stableId, repository, request) {
        PulseV2ComposerController(repository = repository, request = request, author = author, replyToPostId = post.stableId)
    }
    Column(modifier = Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (showReactionControls) {
            // collectAsState subscribes to the controller's state, so a toggle that updates it
            // redraws the options and the clear button.
            val reactionState = reactionController.uiState.collectAsState().value.reactionState
            val options = reactionState.displayOptions
            // Picking an option launches the caller's toggle action with that reaction's stable
            // id.
            val item = PulseV2ReactionPickerItemContent(options) { reaction ->
                scope.launch { toggleReaction(reactionController, reaction.stableId) }
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // No keys are given, so options are tracked by index.
                items(count = options.size) { index -> item(this, index) }
            }
            // Clearing is offered only while a reaction is selected.
            if (reactionState.selectedEmoji != null) {
                TextButton(onClick = { scope.launch { clearReaction(reactionController) } }) {
                    Text(PulseV2Text.localized(PulseV2Text.clearSelection))
                }
            }
        }
        if (showReplyComposer) {
            val draft = composer.uiState.collectAsState().value.draftState
            // Each keystroke goes into the composer, and its state flows back as
            // draft.contentText.
            OutlinedTextField(
                value = draft.contentText,
                onValueChange = composer::updateContent,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(PulseV2Text.localized(PulseV2Text.writeReply)) },
            )
            Text(PulseV2Text.localized(draft.statusTextSource), style = MaterialTheme.typography.labelSmall)
            // A translation status line appears only when it is non-blank.
            if (translationStatus.isNotBlank()) Text(translationStatus, style = MaterialTheme.typography.labelSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (canTranslate) {
                    // The callback gets the current draft text and the composer's update function
                    // for writing a result back.
                    TextButton(onClick = { onTranslate(draft.contentText, composer::updateContent) }) {
                        Text(PulseV2Text.localized(PulseV2Text.translate))
                    }
                }
                // Enabled only when the draft reports canSubmit. The reply is sent through the
                // caller's action in the panel scope.
                TextButton(
                    enabled = draft.canSubmit,
                    onClick = { scope.launch { submitReply(composer) } },
                ) { Text(PulseV2Text.localized(PulseV2Text.preparePulse)) }
            }
        }
    }
}

/**
 * Feed variant. Translation is reported upward by post id and text, and the write-back function is
 * dropped. Each action goes through an AndNotify helper that is given onActionCompleted.
 */
@Composable
fun PulseV2InlineFeedPostPanel(
    post: PulseV2Post,
    repository: PulseV2Repository,
    request: PulseV2FeedRequest,
    showReactionControls: Boolean,
    showReplyComposer: Boolean,
    canTranslate: Boolean,
    translationStatus: String,
    onTranslateDraft: (String, String) -> Unit,
    onActionCompleted: () -> Unit,
) = PulseV2PostInteractionPanel(
    post = post,
    repository = repository,
    request = request,
    showReactionControls = showReactionControls,
    showReplyComposer = showReplyComposer,
    canTranslate = canTranslate,
    translationStatus = translationStatus,
    onTranslate = { text, _ -> onTranslateDraft(post.stableId, text) },
    toggleReaction = { controller, emoji -> toggleReactionAndNotify(controller, emoji, onActionCompleted) },
    clearReaction = { clearReactionAndNotify(it, onActionCompleted) },
    submitReply = { submitDraftAndNotify(it, onActionCompleted) },
)

/**
 * Detail variant. The translate callback is passed on unchanged, so the caller can write a
 * translation into the draft. Each action builds a detail helper with onReplySubmitted and invokes
 * it immediately, and this holds for reactions as well as replies.
 */
@Composable
fun PulseV2PostDetailInteractionPanel(
    post: PulseV2Post,
    repository: PulseV2Repository,
    request: PulseV2FeedRequest,
    reactionPickerOpen: Boolean,
    replyComposerOpen: Boolean,
    canTranslate: Boolean,
    translationStatus: String,
    onTranslateDraft: (String, (String) -> Unit) -> Unit,
    onReplySubmitted: () -> Unit,
) = PulseV2PostInteractionPanel(
    post = post,
    repository = repository,
    request = request,
    showReactionControls = reactionPickerOpen,
    showReplyComposer = replyComposerOpen,
    canTranslate = canTranslate,
    translationStatus = translationStatus,
    onTranslate = onTranslateDraft,
    toggleReaction = { controller, emoji -> PulseV2PostDetailReplyToggle(controller, emoji, onReplySubmitted)() },
    clearReaction = { PulseV2PostDetailClearReaction(it, onReplySubmitted)() },
    submitReply = { PulseV2PostDetailSubmitDraft(it, onReplySubmitted)() },
)
