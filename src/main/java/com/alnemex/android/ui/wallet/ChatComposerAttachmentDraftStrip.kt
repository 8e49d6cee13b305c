/*
 * Shows the composer's attachment drafts for one owner key as a horizontal strip. The strip
 * observes ChatComposerAttachmentDraftRuntime flows (drafts, retiring ids and editor requests),
 * each keyed by owner. It puts a media-quality chip first, then one keyed item per draft built by
 * ChatComposerAttachmentDraftStripItem. A local editingDraftId state is shared with those items;
 * both a card's edit action and a runtime editor request set it, and it picks the draft that
 * DraftEditorDialog opens. Each card shows its phase as a spinner, a failure label or a loaded
 * preview, followed by the name, caption, voice-note row and action buttons.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexError
import com.alnemex.android.ui.theme.AlneMexGlassInset

/**
 * Compact sizes for this strip: 112 dp cards with 56 dp previews, 32 dp action buttons with 18 dp
 * icons, and a strip height kept between 96 and 148 dp.
 */
private val chatComposerDraftStripPresentation = ChatComposerDraftPresentation(
    cardWidthDp = 112,
    previewHeightDp = 56,
    actionSizeDp = 32,
    iconSizeDp = 18,
    stripMinHeightDp = 96,
    stripMaxHeightDp = 148,
    spacious = false,
)

/**
 * The composer's row of attachment drafts for one owner, read from the draft runtime; nothing is
 * drawn while the owner has no drafts.
 */
@Composable
internal fun ChatComposerAttachmentDraftStrip(attachmentDraftOwnerKey: String, enabled: Boolean) {
    // Both collected maps are keyed by owner, and the whole map is collected, so a change for any
    // owner recomposes this strip.
    val draftsByOwner by ChatComposerAttachmentDraftRuntime.drafts.collectAsState()
    val retiringByOwner by ChatComposerAttachmentDraftRuntime.retiringDraftIds.collectAsState()
    val drafts = draftsByOwner[attachmentDraftOwnerKey].orEmpty()
    // Returning here leaves the remembered editing id and quality tier below out of composition,
    // so they start afresh when drafts reappear. The editor-request check further down is also
    // skipped while the owner has no drafts.
    if (drafts.isEmpty()) return
    val retiring = retiringByOwner[attachmentDraftOwnerKey].orEmpty()
    // Keyed by owner key, so switching to another owner clears any open editor selection.
    val editingDraftId = remember(attachmentDraftOwnerKey) { mutableStateOf<String?>(null) }
    val presentation = chatComposerDraftStripPresentation
    val context = LocalContext.current
    // Read from ChatMediaQualityRuntimeSettings once, when this state is first remembered; after
    // that, only the chip's toggle changes it.
    var qualityTier by remember { mutableStateOf(ChatMediaQualityRuntimeSettings.current) }
    // One item factory is shared by every draft; it receives the retiring ids and the
    // editingDraftId state that cards use.
    val item = ChatComposerAttachmentDraftStripItem(
        drafts, retiring, presentation, enabled, editingDraftId, attachmentDraftOwnerKey,
    )
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = presentation.stripMinHeightDp.dp, max = presentation.stripMaxHeightDp.dp),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The media quality (SD or HD) that the drafts are sent in; the setting is kept for the next sends.
        item(key = "media_quality") {
            // toggled() is saved through a store created from the current context before it
            // becomes the state, so the chip label and the persisted setting change together on
            // each tap.
            TextButton(onClick = { qualityTier = qualityTier.toggled().also(ChatMediaQualitySettingsStore(context)::save) }) {
                Text(qualityTier.chipLabel, color = ComposerDraftMint)
            }
        }
        // Keying by draft id keeps per-card state, such as the loaded preview, attached to its
        // draft when drafts are removed or reordered. Ids must be unique within an owner and
        // differ from "media_quality", because LazyRow rejects duplicate keys.
        items(count = drafts.size, key = { index -> drafts[index].id }) { index -> item(this, index) }
    }
    // A draft staged for the editor (stageArchiveSourcesForEditor) opens it like the card's edit.
    val editorRequest by ChatComposerAttachmentDraftRuntime.editorRequests.collectAsState()
    // A LaunchedEffect keyed on the requested id runs once for each distinct id.
    editorRequest[attachmentDraftOwnerKey]?.let { requested ->
        LaunchedEffect(requested) {
            // Setting the id has the same effect as tapping edit on that card; the editor dialog
            // appears further down if the id matches a current draft.
            editingDraftId.value = requested
            // Consuming removes the request from the runtime, so it is not applied again when this
            // strip is composed anew.
            ChatComposerAttachmentDraftRuntime.consumeEditorRequest(attachmentDraftOwnerKey, requested)
        }
    }
    // The editor shows only while the id matches a draft still in the list; closing it resets the
    // id to null.
    drafts.firstOrNull { it.id == editingDraftId.value }?.let { editing ->
        DraftEditorDialog(editing) { editingDraftId.value = null }
    }
}

/**
 * One draft: its kind and name, a spinner while it is staged, its caption and voice note, and edit
 * (images and PDFs), retry (a failed staging) and remove actions.
 */
@Composable
internal fun ChatComposerAttachmentDraftCard(
    draft: ChatComposerAttachmentDraft,
    presentation: ChatComposerDraftPresentation,
    enabled: Boolean,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
    onRetry: () -> Unit,
    onCaptionChange: (String) -> Unit,
) {
    // Every card gets the same fixed width from presentation, and the preview box below gets a
    // fixed height, so switching phase does not resize the card.
    Column(
        modifier = Modifier
            .width(presentation.cardWidthDp.dp)
            .background(AlneMexGlassInset, RoundedCornerShape(12.dp))
            .padding(6.dp),
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().height(presentation.previewHeightDp.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Only a Ready draft loads a preview. Staging shows a 20 dp spinner and Failed shows a
            // red label, inside the same fixed-height box.
            when (draft.phase) {
                ChatComposerAttachmentDraftPhase.Staging -> CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = ComposerDraftMint,
                    strokeWidth = 2.dp,
                )
                ChatComposerAttachmentDraftPhase.Failed -> Text(
                    alnemexText("Fehlgeschlagen"),
                    color = AlneMexError,
                    style = MaterialTheme.typography.labelSmall,
                )
                ChatComposerAttachmentDraftPhase.Ready -> {
                    val context = LocalContext.current
                    // The state starts as null and reloads whenever effectiveUri changes, so the
                    // kind label shows until loadDraftPreview returns a bitmap; a null result
                    // keeps the label.
                    val preview by produceState<Bitmap?>(null, draft.effectiveUri) { value = loadDraftPreview(context, draft) }
                    // Crop fills the whole preview box. Without a bitmap, the fallback is the
                    // upper-cased name of the draft's kind.
                    preview?.let { Image(it.asImageBitmap(), draft.displayName, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                        ?: Text(draft.kind.name.uppercase(), color = ComposerDraftMint, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        Text(
            draft.displayName,
            color = Color.White,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The draft's own caption, and its voice note (recorded through the attachment voice session).
        ChatComposerAttachmentDraftFrame(draft, presentation) {
            BasicTextField(
                draft.caption, onCaptionChange, Modifier.fillMaxWidth(), enabled,
                textStyle = MaterialTheme.typography.labelMedium.copy(color = Color.White), cursorBrush = SolidColor(ComposerDraftMint),
            )
        }
        // The voice-note row gets the actions currently held by
        // ChatComposerAttachmentVoiceActionRegistry, and the same enabled flag as the rest of the
        // card.
        ChatComposerAttachmentDraftRowContent(draft, presentation, enabled, ChatComposerAttachmentVoiceActionRegistry.actions).Content()
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Edit appears only for editable drafts, and works only when the strip is enabled and
            // the draft is Ready.
            if (draft.editable) {
                IconButton(
                    onClick = onEdit,
                    enabled = enabled && draft.phase == ChatComposerAttachmentDraftPhase.Ready,
                    modifier = Modifier.size(presentation.actionSizeDp.dp),
                ) {
                    Icon(Icons.Filled.Edit, alnemexText("Bearbeiten"), tint = ComposerDraftMint, modifier = Modifier.size(presentation.iconSizeDp.dp))
                }
            }
            // Retry is offered only after a failed staging and is disabled together with the rest
            // of the strip.
            if (draft.phase == ChatComposerAttachmentDraftPhase.Failed) {
                IconButton(onClick = onRetry, enabled = enabled, modifier = Modifier.size(presentation.actionSizeDp.dp)) {
                    Icon(Icons.Filled.Refresh, alnemexText("Erneut versuchen"), tint = ComposerDraftMint, modifier = Modifier.size(presentation.iconSizeDp.dp))
                }
            }
            // Remove is always present, in any phase including Staging, and is disabled only by
            // the strip's enabled flag.
            IconButton(onClick = onRemove, enabled = enabled, modifier = Modifier.size(presentation.actionSizeDp.dp)) {
                Icon(Icons.Filled.Close, alnemexText("Entfernen"), tint = AlneMexError, modifier = Modifier.size(presentation.iconSizeDp.dp))
            }
        }
    }
}
