/*
 * Loads this chat's stored messages into gallery items off the main thread. It filters them by
 * scope and tab and shows them in a full-screen dialog whose selection survives switching tabs and
 * scope. The selection is a set of stable keys that is matched against the full unfiltered list,
 * not the visible one. So items picked in one tab still count, save and send after the user moves
 * to another. Tiles are drawn from a bitmap overlay index built from the visible items and bound
 * to the timeline presentation state. Save calls back directly, while Send first opens a
 * confirmation and only its confirm button runs the send action.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.toParsedChatPayload
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.ui.theme.AlneMexNight
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The conversation's media gallery: the stored messages' images and videos (three to a row,
 * ChatMediaGalleryGridRowItem), links (ChatMediaGalleryLinksToggle) and files
 * (ChatMediaGalleryFilesItem), of this chat or of all chats (ChatMediaGalleryScope). A tap selects;
 * Send, once confirmed, hands selected attachments to the composer as drafts and other messages to
 * [onSendMessages] (SendSelectedAction); Save hands the selection to the device save.
 */
@Composable
internal fun ChatMediaGallerySheet(
    conversationId: String,
    messages: List<MessageEntity>,
    presentationState: StableTimelinePresentationState,
    onOpenAttachment: (ChatAttachmentOpenRequest) -> Unit,
    onSaveMessages: (List<MessageEntity>) -> Unit,
    onSendMessages: (List<MessageEntity>) -> Unit,
    onDismiss: () -> Unit,
) {
    // The context serves both the database lookup and the send action, which receives it below.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Tab and scope are remembered only while the sheet is composed, so they start again at Media
    // and CurrentChat each time it opens.
    var tab by remember { mutableStateOf(ChatMediaGalleryTab.Media) }
    var galleryScope by remember { mutableStateOf(ChatMediaGalleryScope.CurrentChat) }
    // Kept as a MutableState object rather than a delegated var because the same object is handed
    // to SendSelectedAction, which gets it to read or change.
    val selectedSourceKeys = remember { mutableStateOf(emptySet<String>()) }
    // This sheet only reads this flag, to disable Send; SendSelectedAction receives the same state
    // object.
    val isResolvingDraftSelection = remember { mutableStateOf(false) }
    val showSendConfirm = remember { mutableStateOf(false) }
    // Each stored message with its presentation row, newest first.
    val allItems by produceState(emptyList<SqlChatGalleryItem>(), messages) {
        // The DAO is fetched in the producer's own context; both queries per message then run on
        // the IO dispatcher.
        val dao = AlneMexDatabaseProvider.get(context).timelinePresentationDao()
        value = withContext(Dispatchers.IO) {
            // Messages are ordered newest first by createdAtMillis before mapping. mapNotNull
            // drops any message without a presentation row or with a hidden one, so a message
            // appears only once its row exists and is visible.
            messages.sortedByDescending { it.createdAtMillis }.mapNotNull { message ->
                val sourceId = message.id.toString()
                // Presentation and transport rows are both looked up under the "direct" namespace,
                // with the message id as text for the source id.
                val presentation = dao.get("direct", sourceId)?.takeIf { it.visible } ?: return@mapNotNull null
                // The relay reference (key, address) stands in the attachment's transport row.
                val payload = presentation.toParsedChatPayload(dao.attachmentTransport("direct", sourceId))
                // The stable key is "direct:" plus the message id, so message 42 gives
                // "direct:42". These keys are what the selection set holds and what the lazy lists
                // key on.
                SqlChatGalleryItem("direct:${message.id}", message, presentation, payload, null)
            }
        }
    }
    // With AllChats every item passes; with CurrentChat only items whose message belongs to
    // conversationId remain.
    val scoped = allItems.filter { galleryScope != ChatMediaGalleryScope.CurrentChat || it.message.conversationId == conversationId }
    // Tab filter: Media keeps images and videos, Links keeps text messages in which
    // buildChatLinkPreview finds a link, and Files keeps files and audio.
    val items = when (tab) {
        ChatMediaGalleryTab.Media -> scoped.filter { it.payload.kind == AlneMexChatPayloadKind.Image || it.payload.kind == AlneMexChatPayloadKind.Video }
        ChatMediaGalleryTab.Links -> scoped.filter { it.payload.kind == AlneMexChatPayloadKind.Text && buildChatLinkPreview(it.payload.displayText) != null }
        ChatMediaGalleryTab.Files -> scoped.filter { it.payload.kind == AlneMexChatPayloadKind.File || it.payload.kind == AlneMexChatPayloadKind.Audio }
    }
    // The index is rebuilt only when the filtered list changes by equality, not on every
    // recomposition.
    val bitmapIndex = remember(items) { SqlChatGalleryBitmapOverlayIndex.from(items) }
    val renderedItems = remember(bitmapIndex, presentationState) { bitmapIndex.bind(presentationState) }
    // The toggle removes the key if it is present and adds it otherwise, so two taps on the same
    // item leave the selection as it was.
    val onToggleSelection: (SqlChatGalleryItem) -> Unit = { item ->
        selectedSourceKeys.value = selectedSourceKeys.value.let { if (item.stableKey in it) it - item.stableKey else it + item.stableKey }
    }
    // Selection is resolved against allItems, not the visible items. If two photos are selected
    // and the user switches to Links, the counter still reads 2 and both are saved or sent.
    val selectedItems = allItems.filter { it.stableKey in selectedSourceKeys.value }
    val selectedMessages = selectedItems.map { it.message }
    val sendSelected = SendSelectedAction(
        selectedMessages = selectedMessages,
        selectedContainsOnlyAttachments = selectedItems.isNotEmpty() && selectedItems.all { it.payload.isMedia },
        scope = scope,
        onSendMessages = onSendMessages,
        onDismiss = onDismiss,
        scopedGalleryBitmapIndex = null,
        galleryItems = allItems,
        selectedSourceKeys = selectedSourceKeys,
        isResolvingDraftSelection = isResolvingDraftSelection,
        context = context,
        composerAttachmentOwnerKey = ChatComposerAttachmentDraftRuntime.directOwnerKey(conversationId),
        showSendConfirm = showSendConfirm,
    )
    // Turning off the platform default width lets the dialog fill the screen instead of the
    // narrower standard dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(modifier = Modifier.fillMaxSize().background(AlneMexNight).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(ChatMediaGalleryScope.CurrentChat, ChatMediaGalleryScope.AllChats).forEach { option ->
                    FilterChip(selected = galleryScope == option, onClick = { galleryScope = option }, label = { Text(option.label) })
                }
            }
            // The selected index is the enum ordinal, which lines up because the tabs below are
            // built from entries in declaration order.
            TabRow(selectedTabIndex = tab.ordinal) {
                ChatMediaGalleryTab.entries.forEach { option ->
                    Tab(selected = tab == option, onClick = { tab = option }, text = { Text(option.label) })
                }
            }
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when (tab) {
                    ChatMediaGalleryTab.Media -> {
                        // Item indices are grouped in threes, and each row is identified by its
                        // first item's stable key. For example, seven items give rows [0,1,2],
                        // [3,4,5] and [6].
                        val rows = items.indices.chunked(3).map { SqlChatGalleryPreparedGridRow(items[it.first()].stableKey, it) }
                        val rowItem = ChatMediaGalleryGridRowItem(rows, renderedItems, selectedSourceKeys.value, onToggleSelection)
                        items(rows.size, key = { ChatMediaGalleryGridStableKey(rows[it]) }) { rowItem(this, it) }
                    }
                    // Each link row is keyed by its item's stable key. When selected, its text
                    // gets a check-mark prefix and it is cut to two lines.
                    ChatMediaGalleryTab.Links -> items(items.size, key = { items[it].stableKey }) { index ->
                        val item = items[index]
                        val selected = item.stableKey in selectedSourceKeys.value
                        TextButton(onClick = ChatMediaGalleryLinksToggle(onToggleSelection, item), modifier = Modifier.fillMaxWidth()) {
                            Text((if (selected) "\u2713 " else "") + item.payload.displayText, color = Color.White, maxLines = 2)
                        }
                    }
                    ChatMediaGalleryTab.Files -> {
                        // The trailing lambda builds an open request from the item's message,
                        // presentation and bitmap and passes it to onOpenAttachment.
                        val fileItem = ChatMediaGalleryFilesItem(items, renderedItems, selectedSourceKeys.value, onToggleSelection) {
                            onOpenAttachment(ChatAttachmentOpenRequest(it.message, it.presentation, it.mediaBitmap))
                        }
                        items(items.size, key = ChatMediaGalleryFileKeyFunction({ _, item -> item.stableKey }, items), contentType = ChatMediaGalleryFileItemFunction(items)) {
                            fileItem(this, it)
                        }
                    }
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                TextButton(onClick = onDismiss) { Text(alnemexText("Schliessen")) }
                // The count, Save and Send appear only while at least one item is selected.
                if (selectedItems.isNotEmpty()) {
                    Text(alnemexText("%d ausgewaehlt", selectedItems.size), color = Color.White, modifier = Modifier.padding(top = 12.dp))
                    TextButton(onClick = { onSaveMessages(selectedMessages) }) { Text(alnemexText("Speichern")) }
                    // Send only opens the confirmation, and it is disabled while draft selection
                    // is being resolved.
                    TextButton(onClick = { showSendConfirm.value = true }, enabled = !isResolvingDraftSelection.value) { Text(alnemexText("Senden")) }
                }
            }
        }
        // The confirmation repeats the selected count. Only its confirm button runs sendSelected,
        // while cancel or dismiss just hide it.
        if (showSendConfirm.value) {
            AlertDialog(
                onDismissRequest = { showSendConfirm.value = false },
                text = { Text(alnemexText("%d ausgewaehlt", selectedItems.size)) },
                confirmButton = { TextButton(onClick = sendSelected) { Text(alnemexText("Senden")) } },
                dismissButton = { TextButton(onClick = { showSendConfirm.value = false }) { Text(alnemexText("Abbrechen")) } },
            )
        }
    }
}
