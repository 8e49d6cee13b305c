/*
 * Turns SQL timeline presentation snapshots into chat rows for a Compose list.
 * buildSqlChatTimelineState keeps the render rows of one direct conversation and applies the edit,
 * delete and reaction controls found among those same rows. It joins the rows to raw messages,
 * receipts and outbox entries, then sorts by creation time, inserts day separators and folds
 * bursts of uncaptioned images or videos into media groups. buildSqlFastChatTimelineRows merges
 * fast messages into finished rows in the same way. Bitmaps can be left out at build time and
 * attached later with withBitmapOverlay, which matches them by source revision.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.MessageReceiptEntity
import com.alnemex.android.db.OutboxMessageEntity
import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.alnemex.android.db.FastAttachmentEntity
import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.db.SqlCompactBitmap
import com.alnemex.android.db.TimelinePayloadPresentationEntity
import com.alnemex.android.db.TimelinePresentationBitmapOverlay
import com.alnemex.android.db.TimelinePresentationRenderModel
import com.alnemex.android.db.TimelinePresentationSnapshot
import com.alnemex.android.db.TimelinePresentationSourceKey
import com.alnemex.android.db.toParsedChatPayload
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiMessage
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import kotlinx.coroutines.flow.Flow
import java.util.IdentityHashMap
import java.util.Locale

/**
 * Everything the chat screen needs for one conversation: the direct messages that passed filtering
 * with their row models and parsed payloads, pending outbox entries and models, receipts keyed by
 * lowercased target txId, raw outbox entries keyed by conversation and creation time, and the
 * final rows with separators and groups.
 */
data class ChatTimelineState(val visibleMessages: List<MessageEntity>, val visibleMessageModels: List<ChatMessageRowModel>, val parsedMessages: List<ParsedChatTimelineMessage>, val pendingOutboxMessages: List<OutboxMessageEntity>, val pendingOutboxModels: List<PendingOutboxRowModel>, val receiptsByTargetTxId: Map<String, MessageReceiptEntity>, val outboxByLocalMessageKey: Map<LocalMessageKey, OutboxMessageEntity>, val rows: List<ChatTimelineRow>) {
    /**
     * Normalizes the txId the same way the receipt map keys were built (trim, then lowercase), so
     * a mixed-case txId still finds its receipt. A null or blank txId returns null without a
     * lookup.
     */
    fun receiptFor(message: MessageEntity): MessageReceiptEntity? = message.txId?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let(receiptsByTargetTxId::get)
}

/**
 * Keeps one holder per flow instance, seeded with initial. Each snapshot the flow emits goes
 * through applyGeneration, and the function returns holder.current as read during this
 * composition.
 */
@Composable
internal fun rememberStableTimelinePresentationState(
    flow: Flow<TimelinePresentationSnapshot>,
    initial: TimelinePresentationSnapshot,
): StableTimelinePresentationState {
    // remember is keyed on flow, so the holder survives recomposition but is replaced when a
    // different flow is passed in.
    val holder = remember(flow) { StableTimelinePresentationFlowState(initial) }
    // Keyed on both flow and holder, so collection restarts whenever the holder is replaced. The
    // effect is cancelled when it leaves composition or a key changes.
    LaunchedEffect(flow, holder) { flow.collect { holder.applyGeneration(it) } }
    return holder.current
}

/**
 * Uses the same holder and collection pattern as the function above, but returns the holder itself
 * rather than one value read from it, so the caller decides when to read.
 */
@Composable
internal fun rememberStableFullscreenTimelinePresentationState(
    flow: Flow<TimelinePresentationSnapshot>,
    initial: TimelinePresentationSnapshot,
): StableFullscreenTimelinePresentationState {
    val holder = remember(flow) { StableFullscreenTimelinePresentationState(initial) }
    LaunchedEffect(flow, holder) { flow.collect { holder.applyGeneration(it) } }
    return holder
}

/**
 * Copies the snapshot with every media and quote bitmap cleared and keeps waveforms, readiness,
 * missing sources and the authority fields, so the copy holds no bitmap references. Rows that
 * already had no bitmaps are kept as the same instances instead of being copied.
 */
internal fun TimelinePresentationSnapshot.metadataOnlySnapshot(): TimelinePresentationSnapshot =
    TimelinePresentationSnapshot(
        renderRows = renderRows.map { model ->
            if (model.mediaBitmap == null && model.quoteBitmap == null) {
                model
            } else {
                model.copy(
                    mediaBitmap = null,
                    quoteBitmap = null,
                )
            }
        },
        waveformBarsBySource = waveformBarsBySource,
        metadataAuthoritative = metadataAuthoritative,
        readiness = readiness,
        missingProjectionSources = missingProjectionSources,
        metadataAuthority = metadataAuthority,
    )

/**
 * The key combines the metadata authority, the authoritative flag and readiness. When
 * metadataAuthority is null, the snapshot itself becomes the authority, so the key then compares
 * by the whole snapshot's equality, bitmaps included.
 */
internal fun TimelinePresentationSnapshot.stableMetadataKey(): StableTimelinePresentationMetadataKey =
    StableTimelinePresentationMetadataKey(
        authority = metadataAuthority ?: this,
        metadataAuthoritative = metadataAuthoritative,
        readiness = readiness,
    )

/**
 * Builds an overlay whose bitmaps can still be drawn. Each slot takes this overlay's bitmap if it
 * is not recycled, otherwise the retained overlay's bitmap if that is not recycled. Width and
 * height fall back to the retained values in the same way. Returns null when neither a media nor a
 * quote bitmap survives.
 */
internal fun TimelinePresentationBitmapOverlay.exactUsableOverlay(
    retainedOverlay: TimelinePresentationBitmapOverlay?,
): TimelinePresentationBitmapOverlay? {
    // A retained overlay from a different sourceRevision is ignored entirely, so bitmaps from
    // another revision never mix into this one.
    val retained = retainedOverlay?.takeIf { it.sourceRevision == sourceRevision }
    val media = mediaBitmap?.takeIf { !it.bitmap.isRecycled }
        ?: retained?.mediaBitmap?.takeIf { !it.bitmap.isRecycled }
    val quote = quoteBitmap?.takeIf { !it.bitmap.isRecycled }
        ?: retained?.quoteBitmap?.takeIf { !it.bitmap.isRecycled }
    // Dimensions alone do not keep an overlay alive; without at least one drawable bitmap there is
    // nothing to return.
    if (media == null && quote == null) return null
    return copy(
        mediaBitmap = media,
        quoteBitmap = quote,
        mediaWidthPx = mediaWidthPx ?: retained?.mediaWidthPx,
        mediaHeightPx = mediaHeightPx ?: retained?.mediaHeightPx,
    )
}

/**
 * Sums allocationByteCount over the overlays' native bitmaps and counts each Bitmap object once,
 * even when several overlays or both slots share it. Recycled bitmaps add nothing. Example: two
 * overlays whose media slots wrap the same 4 MB bitmap, plus one 1 MB quote bitmap, give 5 MB, not
 * 9 MB.
 */
internal fun Collection<TimelinePresentationBitmapOverlay>.uniqueBitmapAllocationBytes(): Long {
    // Keyed by object identity, so the same Bitmap reached through two different wrappers is
    // counted only once.
    val seen = IdentityHashMap<Bitmap, Unit>()
    var bytes = 0L
    forEach { overlay ->
        listOfNotNull(overlay.mediaBitmap, overlay.quoteBitmap).forEach { bitmap ->
            val nativeBitmap = bitmap.bitmap
            // put returns null only on the first insertion of a bitmap, and that is what gates the
            // addition.
            if (!nativeBitmap.isRecycled && seen.put(nativeBitmap, Unit) == null) {
                // coerceAtLeast keeps a negative reported size from lowering the total.
                bytes += nativeBitmap.allocationByteCount.toLong().coerceAtLeast(0L)
            }
        }
    }
    return bytes
}

/**
 * Mixes id, creation time, payload length, the payload string's identity hash and the payload
 * type's hash into one Long, each rotated to a different bit offset. The identity hash belongs to
 * the String instance, so an equal payload held in a different String object can give a different
 * id.
 */
fun MessageEntity.timelinePresentationId(): Long =
    id xor
        createdAtMillis.rotateLeft(17) xor
        payload.length.toLong().rotateLeft(9) xor
        System.identityHashCode(payload).toLong().rotateLeft(31) xor
        payloadType.hashCode().toLong().rotateLeft(47)

/**
 * Picks the most specific identity available: a trimmed non-blank fileId, else a trimmed non-blank
 * sha256Hex, else a key built from the message's conversation, id, creation time and
 * presentationId. The prefixes keep the three forms apart; for example, fileId "abc" becomes
 * "file:abc".
 */
fun ParsedAlneMexChatPayload.preparedMediaPreviewIdentity(
    message: MessageEntity,
    presentationId: Long,
): String {
    fileId?.trim()?.takeIf(String::isNotEmpty)?.let { return "file:$it" }
    sha256Hex?.trim()?.takeIf(String::isNotEmpty)?.let { return "sha256:$it" }
    return "presentation:${message.conversationId}:${message.id}:${message.createdAtMillis}:$presentationId"
}

/**
 * Key for a lazy list item. Day separators use their day key. Messages use their SQL source or
 * message id. Groups join their members' keys, so adding or removing a member changes the group's
 * key.
 */
val ChatTimelineRow.lazyKey: String
    get() = when (this) {
        is ChatTimelineRow.DaySeparator -> "day_$key"
        is ChatTimelineRow.Message -> model.sourceQualifiedTimelineLazyKey()
        is ChatTimelineRow.MediaGroup -> "media_group_${models.joinToString("_") { it.sourceQualifiedTimelineLazyKey() }}"
        is ChatTimelineRow.FastMessage -> model.messageModel.sourceQualifiedTimelineLazyKey()
        is ChatTimelineRow.FastMediaGroup -> "fast_media_group_${models.joinToString("_") { it.messageModel.sourceQualifiedTimelineLazyKey() }}"
    }

/**
 * Prefers the projection source, such as "direct:42", over the message id, so the key follows the
 * presentation source rather than the displayed MessageEntity.
 */
private fun ChatMessageRowModel.sourceQualifiedTimelineLazyKey(): String {
    sqlPresentation?.let { return "${it.sourceKind}:${it.sourceId}" }
    return message.timelineLazyKey()
}

/**
 * Delete-status messages get the normalized payload type appended, as in
 * message_7_alnemex/delete-pending. A message that turns into a delete status, or moves from one
 * delete status to another, therefore gets a new key.
 */
private fun MessageEntity.timelineLazyKey(): String {
    val normalizedPayloadType = payloadType.trim().lowercase()
    return if (normalizedPayloadType in deleteStatusPayloadTypes) {
        "message_${id}_$normalizedPayloadType"
    } else {
        "message_$id"
    }
}

/**
 * One value per row variant, so the lazy list reuses item compositions only between rows of the
 * same kind.
 */
val ChatTimelineRow.contentType: String
    get() = when (this) {
        is ChatTimelineRow.DaySeparator -> "day"
        is ChatTimelineRow.Message -> "message"
        is ChatTimelineRow.MediaGroup -> "media_group"
        is ChatTimelineRow.FastMessage -> "fast_message"
        is ChatTimelineRow.FastMediaGroup -> "fast_media_group"
    }

/**
 * Applies a separately loaded overlay only when the row has a SQL presentation and the overlay's
 * sourceRevision matches it; otherwise the row comes back unchanged. Each non-null overlay field
 * replaces the row's value, and null fields keep it. When nothing changes, the original instance
 * is returned instead of an equal copy.
 */
internal fun ChatMessageRowModel.withBitmapOverlay(
    overlay: TimelinePresentationBitmapOverlay,
): ChatMessageRowModel {
    val presentation = sqlPresentation ?: return this
    // An overlay from another revision may show an image that no longer matches this row, so it is
    // ignored.
    if (overlay.sourceRevision != presentation.sourceRevision) return this
    val mediaBitmap = overlay.mediaBitmap ?: mediaBitmap
    val quoteBitmap = overlay.quoteBitmap ?: quoteBitmap
    val mediaWidthPx = overlay.mediaWidthPx ?: mediaWidthPx
    val mediaHeightPx = overlay.mediaHeightPx ?: mediaHeightPx
    return copy(
        mediaBitmap = mediaBitmap,
        quoteBitmap = quoteBitmap,
        mediaWidthPx = mediaWidthPx,
        mediaHeightPx = mediaHeightPx,
    ).takeIf { it != this } ?: this
}

/**
 * Merges fast messages into rows built earlier. Visible, non-reaction fast render rows that match
 * a fast entity become FastMessage rows, under the same delete, edit, reaction and payment v2
 * rules as direct messages. The base rows lose their day separators and get recomputed reactions.
 * Both sets are then sorted together, day separators are rebuilt, and runs of fast visual media
 * become FastMediaGroup rows.
 */
fun buildSqlFastChatTimelineRows(
    baseRows: List<ChatTimelineRow>,
    presentationSnapshot: TimelinePresentationSnapshot,
    fastMessages: List<FastMessageEntity>,
    fastAttachments: List<FastAttachmentEntity> = emptyList(),
    dayKeyForMillis: (Long) -> String,
    dayLabelForMillis: (Long) -> String,
    paymentRequestV2Enabled: Boolean = false,
    paymentRequestV2NowMillis: Long = System.currentTimeMillis(),
    deferBitmapOverlay: Boolean = false,
): List<ChatTimelineRow> {
    // A failed read gives no rows at all rather than a partial timeline.
    if (presentationSnapshot.hasReadFailure) return emptyList()
    // Without fast messages, the base rows come back as they are, so their separators and
    // reactions are not recomputed.
    if (fastMessages.isEmpty()) return baseRows
    // Keyed by trimmed fastMessageId, and render rows are looked up by their sourceId as given.
    // When two entities share an id, the later one in the list wins.
    val fastById = fastMessages.associateBy { it.fastMessageId.trim() }
    val fastAttachmentsById = fastAttachments.associateBy { it.fastMessageId.trim() }
    // Reactions and edit or delete controls come from all render rows, not only fast ones, so a
    // control from any source applies to a fast message with the matching txId.
    val reactionsByTarget = sqlReactionModelsByTarget(presentationSnapshot.renderRows)
    val controls = sqlTimelineControls(presentationSnapshot.renderRows)
    val fastRows = presentationSnapshot.renderRows.mapNotNull { model ->
        val row = model.row
        val presentation = row.presentation
        // Reaction rows never become bubbles; they reach their target messages through
        // reactionsByTarget instead.
        if (presentation.sourceKind != "fast" || !presentation.visible || presentation.presentationKind == "reaction") return@mapNotNull null
        // A presentation whose raw fast entity is not in the list is dropped.
        val message = fastById[presentation.sourceId] ?: return@mapNotNull null
        val targetTxId = normalizedReactionToken(presentation.txId)
        // A message whose txId is named by any delete control is hidden.
        if (targetTxId != null && targetTxId in controls.deletedTargetIds) return@mapNotNull null
        // The latest edit by creation time wins, because sqlTimelineControls overwrites the text
        // per target as it walks the rows in that order.
        val displayText = targetTxId?.let { controls.editedTextByTargetId[it] }
        val controlledPresentation = if (displayText != null) {
            presentation.copy(
                displayText = displayText,
                editedText = displayText,
            )
        } else {
            presentation
        }
        // Waveform bars are stored per source key and attached to the parsed payload here.
        val waveformBars = presentationSnapshot.waveformBarsBySource[
            TimelinePresentationSourceKey(
                sourceKind = controlledPresentation.sourceKind,
                sourceId = controlledPresentation.sourceId,
            ),
        ]
        val payload = toParsedChatPayload(controlledPresentation).copy(
            voiceWaveformBars = waveformBars,
        )
        // Fast rows have no outbox entry, so a legacy payment without a txId reads as still
        // sending.
        val specialState = sqlSpecialMessageState(
            presentation = controlledPresentation,
            outboxMessage = null,
            paymentRequestV2Enabled = paymentRequestV2Enabled,
            nowMillis = paymentRequestV2NowMillis,
        )
        // Payment v2 cards are hidden completely when the feature is off, rather than shown as a
        // plain message, since sqlSpecialMessageState returns null for them in that case.
        if (controlledPresentation.specialKind in setOf("payment_request_v2", "payment_receipt_v2") &&
            !paymentRequestV2Enabled
        ) {
            return@mapNotNull null
        }
        // Internal payloads are shown only when they carry a special state.
        if (payload.isInternal && specialState == null) {
            return@mapNotNull null
        }
        val attachment = fastAttachmentsById[controlledPresentation.sourceId]
        // The display message gets a negative synthetic id and an empty payload; everything shown
        // comes from the presentation.
        val stableMessage = MessageEntity(
            id = syntheticFastMessageId(message),
            conversationId = controlledPresentation.scopeId,
            senderAddress = controlledPresentation.senderAddress,
            payload = "",
            payloadType = controlledPresentation.transportPayloadType,
            direction = controlledPresentation.direction,
            txId = controlledPresentation.txId,
            createdAtMillis = controlledPresentation.createdAtMillis,
        )
        val fastSendState = buildFastChatMessageSendState(message)
        // Special rows get an empty body, media rows show only their caption, and other rows show
        // the display text, which may already hold an edit.
        val messageText = when {
            specialState != null -> ""
            payload.isMedia -> controlledPresentation.caption.orEmpty()
            else -> controlledPresentation.displayText.orEmpty()
        }
        val linkPreviewUrl = controlledPresentation.canonicalLinkUrl
        // Special states never get a link preview.
        val linkPreview = if (linkPreviewUrl != null && specialState == null) {
            buildChatLinkPreview(linkPreviewUrl)
        } else {
            null
        }
        // Reactions are looked up by the normalized txId; a message without a txId gets none.
        val reactions = targetTxId?.let { reactionsByTarget[it] }.orEmpty()
        // With deferBitmapOverlay the bitmaps are left out for withBitmapOverlay to add later. The
        // compact width and height are still copied from the row.
        val mediaBitmap = if (deferBitmapOverlay) null else model.mediaBitmap
        val quoteBitmap = if (deferBitmapOverlay) null else model.quoteBitmap
        val messageModel = ChatMessageRowModel(
            message = stableMessage,
            parsedPayload = payload,
            sendState = fastSendState,
            bodyText = messageText,
            linkPreview = linkPreview,
            reactions = reactions,
            specialState = specialState,
            mediaBitmap = mediaBitmap,
            quoteBitmap = quoteBitmap,
            mediaWidthPx = row.mediaCompactWidth,
            mediaHeightPx = row.mediaCompactHeight,
            sqlPresentation = controlledPresentation,
            presentationId = sqlPresentationId(controlledPresentation),
        )
        // A real attachment record wins. Plain media without a record shows as resolving, and
        // special or non-media rows get no attachment state.
        val attachmentState = attachment?.toFastAttachmentBubbleState()
            ?: if (specialState == null && payload.isMedia) {
                AttachmentBubbleState(
                    isResolving = true,
                )
            } else {
                null
            }
        // The title follows presentationKind. The status prefers the projection's sourceStatus
        // over the entity's status. For reference deliveries the detail label describes the
        // attachment's materialization, with a fixed text when there is no record; other
        // deliveries get a fixed text.
        val fastModel = FastChatMessageRowModel(
            fastMessage = message,
            attachment = attachment,
            messageModel = messageModel,
            attachmentState = attachmentState,
            isOutbound = controlledPresentation.direction.equals("outbound", ignoreCase = true),
            title = when (controlledPresentation.presentationKind) {
                "file" -> alnemexText("Fast-Datei")
                "audio" -> alnemexText("Fast-Sprachnachricht")
                "image" -> alnemexText("Fast-Foto")
                "video" -> alnemexText("Fast-Video")
                else -> alnemexText("Fast-Nachricht")
            },
            bodyText = messageModel.parsedPayload.let { fastPayload ->
                if (fastPayload.isMedia) fastPayload.displayText else controlledPresentation.displayText.orEmpty()
            },
            statusLabel = fastStatusLabel(controlledPresentation.sourceStatus ?: message.status),
            detailLabel = if (message.deliveryKind.equals("reference", ignoreCase = true)) {
                attachment?.let(::fastAttachmentDetailLabel) ?: alnemexText("Push-Hinweis mit externem Speicher")
            } else {
                alnemexText("Direkt ueber separaten Fast-Push-Weg")
            },
        )
        // Rows with nothing to show are dropped here.
        fastModel.takeIf(::shouldDisplayFastChatMessageRowModel)?.let(ChatTimelineRow::FastMessage)
    }
    // Separators are removed because they are rebuilt after the merge, and reactions are
    // recomputed from this snapshot's render rows.
    val generalRows = baseRows
        .filterNot { it is ChatTimelineRow.DaySeparator }
        .map { it.withReactions(reactionsByTarget) }
    val allRows = generalRows + fastRows
    if (allRows.isEmpty()) return emptyList()
    // Rows are sorted by merge timestamp, which is the newest member for groups, and then by
    // lazyKey, so rows with equal timestamps keep the same order from one build to the next.
    // Example: a stored message and a fast message both at 1000 ms are ordered by the string order
    // of their keys.
    val ordered = allRows.sortedWith(
        compareBy<ChatTimelineRow> { row ->
            row.fastMergeCreatedAtMillis() ?: Long.MIN_VALUE
        }.thenBy { row -> row.lazyKey },
    )
    val withSeparators = mutableListOf<ChatTimelineRow>()
    var lastKey: String? = null
    var index = 0
    // Walks the ordered rows, adding a DaySeparator whenever the day key differs from the last one
    // emitted. A run of fast visual media is emitted as one FastMediaGroup and then skipped over.
    while (index < ordered.size) {
        val current = ordered[index]
        val createdAt = current.fastMergeCreatedAtMillis()
        // A row without a timestamp, such as an empty group, is dropped.
        if (createdAt != null) {
            val key = dayKeyForMillis(createdAt)
            if (key != lastKey) {
                withSeparators += ChatTimelineRow.DaySeparator(
                    key = key,
                    label = dayLabelForMillis(createdAt),
                )
                lastKey = key
            }
            // For rows that are not fast messages this returns an empty list, so they fall through
            // and are appended as they are.
            val group = collectFastVisualMediaGroup(ordered, index)
            // Example: three uncaptioned fast photos from one sender at 0 s, 6 s and 14 s form one
            // group, because each gap is at most 10 s even though the whole span is 14 s.
            if (group.size > 1) {
                withSeparators += ChatTimelineRow.FastMediaGroup(group)
                index += group.size
                continue
            }
            withSeparators += current
        }
        index++
    }
    return withSeparators
}

private fun deletedFastMessageIds(rows: List<ChatTimelineRow>): Set<String> =
    rows.mapNotNull { row ->
        val message = (row as? ChatTimelineRow.Message)?.model?.message ?: return@mapNotNull null
        val payloadType = message.payloadType.trim().lowercase()
        message.txId
            ?.trim()
            ?.lowercase()
            ?.takeIf { payloadType in deleteStatusPayloadTypes && it.isNotEmpty() }
    }.toSet()

/**
 * Reapplies reactions to every message model inside a row; separators pass through unchanged.
 */
private fun ChatTimelineRow.withReactions(
    reactionsByTargetTxId: Map<String, List<ChatReactionModel>>,
): ChatTimelineRow =
    when (this) {
        is ChatTimelineRow.DaySeparator -> this
        is ChatTimelineRow.Message -> ChatTimelineRow.Message(model.withReactions(reactionsByTargetTxId))
        is ChatTimelineRow.MediaGroup -> ChatTimelineRow.MediaGroup(models.map { it.withReactions(reactionsByTargetTxId) })
        is ChatTimelineRow.FastMessage -> ChatTimelineRow.FastMessage(model.withReactions(reactionsByTargetTxId))
        is ChatTimelineRow.FastMediaGroup -> ChatTimelineRow.FastMediaGroup(models.map { it.withReactions(reactionsByTargetTxId) })
    }

/**
 * A message without a normalized txId keeps its reactions. Otherwise its list is replaced and
 * becomes empty when the map has no entry. The same instance is returned when the list is already
 * equal.
 */
private fun ChatMessageRowModel.withReactions(
    reactionsByTargetTxId: Map<String, List<ChatReactionModel>>,
): ChatMessageRowModel {
    val target = message.normalizedTxId() ?: return this
    val next = reactionsByTargetTxId[target].orEmpty()
    return if (next == reactions) this else copy(reactions = next)
}

private fun FastChatMessageRowModel.withReactions(
    reactionsByTargetTxId: Map<String, List<ChatReactionModel>>,
): FastChatMessageRowModel {
    val replacement = messageModel.withReactions(reactionsByTargetTxId)
    // Rewraps the fast model only when the inner model actually changed.
    return if (replacement == messageModel) this else copy(messageModel = replacement)
}

/**
 * The order of the checks matters. A special state is tested before the internal check, so an
 * internal payload with a special state still shows. Media always shows, and text rows show only
 * when either body text is non-blank.
 */
private fun shouldDisplayFastChatMessageRowModel(row: FastChatMessageRowModel): Boolean {
    val payload = row.messageModel.parsedPayload
    return when {
        row.messageModel.specialState != null -> true
        payload.kind == AlneMexChatPayloadKind.Internal -> false
        payload.isMedia -> true
        row.messageModel.bodyText.isNotBlank() -> true
        row.bodyText.isNotBlank() -> true
        else -> false
    }
}

/**
 * Orders emoji chips by the time, order and id of their latest event, then by the emoji itself, so
 * ties are broken the same way on every build.
 */
private val reactionPresentationOrder = compareBy<ChatReactionModel> { it.lastEventAtMillis }
    .thenBy { it.lastEventOrder }
    .thenBy { it.lastEventId }
    .thenBy { it.emoji }

/**
 * Replays events oldest first. Each add stores the latest event per target, emoji and reactor, and
 * a remove deletes that entry, so a reactor counts once per emoji. The surviving events are
 * grouped by target, then by emoji. Example: A adds "x", B adds "x", then A removes "x" on tx1;
 * the result is one "x" model with count 1 and reactor B.
 */
private fun reactionModelsByTarget(events: List<DirectChatReactionEvent>): Map<String, List<ChatReactionModel>> {
    val eventOrder = compareBy<DirectChatReactionEvent> { it.createdAtMillis }
        .thenBy { it.eventOrder }
        .thenBy { it.eventId }
    return events
        .sortedWith(eventOrder)
        .fold(linkedMapOf<Triple<String, String, String>, DirectChatReactionEvent>()) { active, event ->
            val key = Triple(event.targetTxId, event.emoji, event.reactorStableId)
            // A remove with no earlier add for the same key does nothing.
            if (event.operation == "remove") active.remove(key) else active[key] = event
            active
        }
        .values
        .groupBy { it.targetTxId }
        .mapValues { (_, rows) ->
            rows.groupBy { it.emoji }
                .map { (emoji, emojiRows) ->
                    val ordered = emojiRows.sortedWith(eventOrder)
                    // The newest event in the group supplies the fields used to order the chips.
                    val latest = ordered.last()
                    ChatReactionModel(
                        emoji = emoji,
                        count = ordered.size,
                        includesCurrentUser = ordered.any { it.includesCurrentUser },
                        reactorStableIds = ordered.map { it.reactorStableId }.distinct(),
                        lastEventAtMillis = latest.createdAtMillis,
                        lastEventOrder = latest.eventOrder,
                        lastEventId = latest.eventId,
                    )
                }
                .sortedWith(reactionPresentationOrder)
        }
}

/**
 * Trims, lowercases with Locale.US so the result does not depend on the device language, and turns
 * blank into null. Used for txIds in the controls and reactions here, so those lookups ignore
 * case.
 */
private fun normalizedReactionToken(value: String?): String? =
    value
        ?.trim()
        ?.lowercase(Locale.US)
        ?.takeIf { it.isNotEmpty() }

/**
 * Uses fallback when the value is null or blank.
 */
private fun normalizedReactionActorId(value: String?, fallback: String): String =
    normalizedReactionToken(value) ?: fallback

/**
 * Anything other than "remove", including null or an unknown word, counts as an add.
 */
private fun normalizedReactionOperation(value: String?): String =
    when (value?.trim()?.lowercase(Locale.US)) {
        "remove" -> "remove"
        else -> "add"
    }

/**
 * The largest gap allowed between neighbouring items of a media group, not a limit on the group's
 * total span.
 */
private const val visualMediaGroupWindowMillis = 10_000L

/**
 * Semantic types whose presentation carries replacement text for its targetTxId.
 */
private val sqlEditSemanticTypes = setOf("msg_edit_v1", "message_edit_v1")
/**
 * Together with sqlDeleteSpecialKinds, these mark a presentation that hides its target message.
 */
private val sqlDeleteSemanticTypes = setOf(
    "msg_delete_v1",
    "message_delete_v1",
    "msg_delete_ack_v1",
    "message_delete_ack_v1",
)
private val sqlDeleteSpecialKinds = setOf("delete-pending", "delete-confirmed", "delete-received")
/**
 * Payload types whose lazy keys get the type appended.
 */
private val deleteStatusPayloadTypes = setOf(
    "alnemex/delete-pending",
    "alnemex/delete-confirmed",
    "alnemex/delete-received",
)

// Fast messages live in the negative id range so they never collide with local store ids.
fun syntheticFastMessageId(message: FastMessageEntity): Long =
    -(
        message.id.takeIf { it > 0L }
            ?: (
                message.fastMessageId.fold(1125899906842597L) { acc, char ->
                    31L * acc + char.code.toLong()
                } and Long.MAX_VALUE
                ).coerceAtLeast(1L)
        )

/**
 * Hashes the prefixed, trimmed source id with a rolling 31-multiplier fold, clears the sign bit
 * and negates, giving a value between -Long.MAX_VALUE and -1. A hash of 0 is raised to 1 first, so
 * 0, which directChatMessageIdDomain treats as invalid, is never returned.
 */
fun syntheticSqlFastArchiveMessageId(sourceId: String): Long {
    val hash = "sql-fast:${sourceId.trim()}".fold(1125899906842597L) { acc, char ->
        31L * acc + char.code.toLong()
    } and Long.MAX_VALUE
    return -(hash.coerceAtLeast(1L))
}

/**
 * Classifies an id by its sign: positive ids belong to the local store, negative ids to fast
 * display, and 0 is invalid.
 */
fun directChatMessageIdDomain(messageId: Long): DirectChatMessageIdDomain =
    when {
        messageId > 0L -> DirectChatMessageIdDomain.LocalStore
        messageId < 0L -> DirectChatMessageIdDomain.FastDisplay
        else -> DirectChatMessageIdDomain.Invalid
    }

/**
 * Resolving while the status is downloading or materializing_preview. Blank paths become null. The
 * error text is kept only when the status contains "failed", so an error left on a ready
 * attachment is not shown.
 */
fun FastAttachmentEntity.toFastAttachmentBubbleState(
    previewBytes: ByteArray? = null,
): AttachmentBubbleState =
    AttachmentBubbleState(
        isResolving = materializationStatus.trim().lowercase().let { status ->
            status == "downloading" || status == "materializing_preview"
        },
        localPath = localPath?.trim()?.takeIf { it.isNotEmpty() },
        previewPath = previewPath?.trim()?.takeIf { it.isNotEmpty() },
        previewBytes = previewBytes,
        error = errorMessage
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.takeIf { materializationStatus.trim().lowercase().contains("failed") },
    )

/**
 * Inbound messages get a fixed Inbound state. For outbound ones the trimmed, lowercased status
 * picks the stage, and unlisted statuses such as "sent" become TxConfirmed. hasTxId is false for
 * both directions, and the receipt flags follow the delivered and read stages.
 */
private fun buildFastChatMessageSendState(message: FastMessageEntity): ChatMessageSendState {
    if (!message.direction.trim().equals("outbound", ignoreCase = true)) {
        return ChatMessageSendState(
            stage = ChatMessageSendStage.Inbound,
            label = null,
            hasTxId = false,
            receiptOpen = false,
            receiptComplete = false,
            outboxStatus = null,
        )
    }
    val status = message.status.trim().lowercase()
    // Example: status " Read " normalizes to "read", giving ReceiptRead with receiptOpen and
    // receiptComplete both true.
    val stage = when (status) {
        "pending" -> ChatMessageSendStage.LocalPending
        "delivered" -> ChatMessageSendStage.ReceiptDelivered
        "read" -> ChatMessageSendStage.ReceiptRead
        "failed" -> ChatMessageSendStage.Stale
        else -> ChatMessageSendStage.TxConfirmed
    }
    return ChatMessageSendState(
        stage = stage,
        label = fastStatusLabel(status),
        hasTxId = false,
        receiptOpen = stage == ChatMessageSendStage.ReceiptDelivered || stage == ChatMessageSendStage.ReceiptRead,
        receiptComplete = stage == ChatMessageSendStage.ReceiptRead,
        outboxStatus = status,
    )
}

/**
 * Failure statuses pass the stored error text and a status-specific fallback key to
 * localizedUiMessage. Any status not listed, blank included, gets the waiting-for-download text.
 */
private fun fastAttachmentDetailLabel(attachment: FastAttachmentEntity): String =
    when (attachment.materializationStatus.trim().lowercase()) {
        "ready" -> alnemexText("Fast-Anhang bereit")
        "downloading" -> alnemexText("Fast-Anhang wird geladen")
        "failed" -> localizedUiMessage(attachment.errorMessage, "Fast-Anhang fehlgeschlagen")
        "wake_failed" -> localizedUiMessage(attachment.errorMessage, "Fast-Wake fehlgeschlagen")
        "download_failed" -> localizedUiMessage(attachment.errorMessage, "Fast-Download fehlgeschlagen")
        "decrypt_failed" -> localizedUiMessage(attachment.errorMessage, "Fast-Entschluesselung fehlgeschlagen")
        "upload_failed" -> localizedUiMessage(attachment.errorMessage, "Fast-Upload fehlgeschlagen")
        else -> alnemexText("Fast-Anhang wartet auf Download")
    }

/**
 * Any unlisted status, blank included, falls to the generic unknown label.
 */
private fun fastStatusLabel(status: String): String =
    when (status.trim().lowercase()) {
        "pending" -> alnemexText("wird gesendet")
        "sent" -> alnemexText("gesendet")
        "delivered" -> alnemexText("zugestellt")
        "read" -> alnemexText("gelesen")
        "received" -> alnemexText("empfangen")
        "failed" -> alnemexText("fehlgeschlagen")
        else -> alnemexText("unbekannt")
    }

/**
 * The timestamp used for merging: a single row's own time, the newest member for a group, and null
 * for separators and empty groups.
 */
private fun ChatTimelineRow.fastMergeCreatedAtMillis(): Long? =
    when (this) {
        is ChatTimelineRow.DaySeparator -> null
        is ChatTimelineRow.Message -> model.message.createdAtMillis
        is ChatTimelineRow.MediaGroup -> models.maxOfOrNull { it.message.createdAtMillis }
        is ChatTimelineRow.FastMessage -> model.fastMessage.createdAtMillis
        is ChatTimelineRow.FastMediaGroup -> models.maxOfOrNull { it.fastMessage.createdAtMillis }
    }

/**
 * Returns an empty list when the row at startIndex is not a fast message, and a single item when
 * it cannot start a group. Otherwise it collects the following fast rows that qualify and share
 * direction, sender and conversation, each within visualMediaGroupWindowMillis of the one before.
 * Any row that is not a fast message ends the run.
 */
private fun collectFastVisualMediaGroup(
    rows: List<ChatTimelineRow>,
    startIndex: Int,
): List<FastChatMessageRowModel> {
    val first = (rows.getOrNull(startIndex) as? ChatTimelineRow.FastMessage)?.model ?: return emptyList()
    if (!isFastVisualMediaGroupCandidate(first)) {
        return listOf(first)
    }
    val group = mutableListOf(first)
    var previous = first
    var index = startIndex + 1
    while (index < rows.size) {
        val next = (rows[index] as? ChatTimelineRow.FastMessage)?.model ?: break
        if (!isFastVisualMediaGroupCandidate(next) ||
            next.fastMessage.direction != first.fastMessage.direction ||
            next.fastMessage.senderAddress != first.fastMessage.senderAddress ||
            next.fastMessage.conversationId != first.fastMessage.conversationId ||
            next.fastMessage.createdAtMillis - previous.fastMessage.createdAtMillis > visualMediaGroupWindowMillis
        ) {
            break
        }
        group += next
        // previous moves forward with each item, so the window is measured between neighbours and
        // a group can span longer than 10 s.
        previous = next
        index++
    }
    return group
}

/**
 * Fast rows follow the same caption, reply and media-kind rules as stored rows, with no
 * pendingOutbox check.
 */
private fun isFastVisualMediaGroupCandidate(row: FastChatMessageRowModel): Boolean {
    val payload = row.messageModel.parsedPayload
    return isUncaptionedVisualMediaGroupCandidate(payload)
}

/**
 * Builds the state for one direct conversation. Raw messages and outbox entries are kept only when
 * their conversation id equals the trimmed id. Direct render rows become message models, outbox
 * render rows become pending models, and pending models already matched by a message are left out
 * of the rows. A read failure gives an entirely empty state.
 */
fun buildSqlChatTimelineState(
    conversationId: String,
    presentationSnapshot: TimelinePresentationSnapshot,
    messages: List<MessageEntity>,
    receipts: List<MessageReceiptEntity>,
    outboxMessages: List<OutboxMessageEntity>,
    dayKeyForMillis: (Long) -> String,
    dayLabelForMillis: (Long) -> String,
    paymentRequestV2Enabled: Boolean = false,
    paymentRequestV2NowMillis: Long = System.currentTimeMillis(),
    deferBitmapOverlay: Boolean = false,
): ChatTimelineState {
    if (presentationSnapshot.hasReadFailure) {
        return ChatTimelineState(
            visibleMessages = emptyList(),
            visibleMessageModels = emptyList(),
            parsedMessages = emptyList(),
            pendingOutboxMessages = emptyList(),
            pendingOutboxModels = emptyList(),
            receiptsByTargetTxId = emptyMap(),
            outboxByLocalMessageKey = emptyMap(),
            rows = emptyList(),
        )
    }
    val targetConversationId = conversationId.trim()
    val messagesById = messages
        .filter { it.conversationId == targetConversationId }
        .associateBy { it.id }
    val outboxScopedMessages = outboxMessages
        .filter { it.conversationId == targetConversationId }
    val outboxById = outboxScopedMessages.associateBy { it.id }
    // Keyed by conversation and creation time, which is how an outbox entry is paired with the
    // direct message it produced. Later entries with the same key overwrite earlier ones.
    val pendingMessagesByLocalKey = outboxScopedMessages.associateBy { it.getLocalMessageKey() }
    // Outbox entries rebuilt from projection rows cover the time when the raw outbox flow lags
    // behind the projection.
    val projectedPendingMessagesByLocalKey = presentationSnapshot.renderRows
        .mapNotNull { model ->
            model.row.presentation.projectionBackedOutboxDuringRawFlowSkew(targetConversationId)
        }
        .associateBy { it.getLocalMessageKey() }
    // In a map sum the right-hand map wins, so raw outbox entries replace projected ones that have
    // the same key.
    val allPendingMessagesByLocalKey = projectedPendingMessagesByLocalKey + pendingMessagesByLocalKey
    val receiptsByTargetTxId = receiptsByTargetTxId(receipts)
    val reactionsByTargetTxId = sqlReactionModelsByTarget(presentationSnapshot.renderRows)
    val timelineControls = sqlTimelineControls(presentationSnapshot.renderRows)
    val messageModels = presentationSnapshot.renderRows.mapNotNull { model ->
        val row = model.row
        val presentation = row.presentation
        // Only visible rows from direct sources in this conversation are kept.
        if (presentation.sourceKind != "direct" ||
            presentation.scopeId != targetConversationId ||
            !presentation.visible
        ) {
            return@mapNotNull null
        }
        val targetTxId = normalizedReactionToken(presentation.txId)
        if (targetTxId != null && targetTxId in timelineControls.deletedTargetIds) {
            return@mapNotNull null
        }
        val controlledPresentation = targetTxId
            ?.let { timelineControls.editedTextByTargetId[it] }
            ?.let { edited ->
                presentation.copy(
                    displayText = edited,
                    editedText = edited,
                )
            }
            ?: presentation
        // A direct source id must parse as a Long; otherwise the row is skipped.
        val sourceId = controlledPresentation.sourceId.toLongOrNull() ?: return@mapNotNull null
        // Pairs the row with an outbox entry from the same conversation created at exactly the
        // same time, if there is one.
        val pendingMessage = allPendingMessagesByLocalKey[
            LocalMessageKey(
                conversationId = controlledPresentation.scopeId,
                createdAtMillis = controlledPresentation.createdAtMillis,
            ),
        ]
        // Falls back to a message rebuilt from the projection and that outbox entry; a row with
        // neither is skipped.
        val message = messagesById[sourceId]
            ?: projectionBackedDirectMessageDuringRawFlowSkew(
                presentation = controlledPresentation,
                sourceId = sourceId,
                outboxMessage = pendingMessage,
            )
            ?: return@mapNotNull null
        val waveformBars = presentationSnapshot.waveformBarsBySource[
            TimelinePresentationSourceKey(
                sourceKind = controlledPresentation.sourceKind,
                sourceId = controlledPresentation.sourceId,
            ),
        ]
        val parsedPayload = toParsedChatPayload(controlledPresentation).copy(
            voiceWaveformBars = waveformBars,
        )
        // The display copy takes its fields from the presentation, so edits and projection data
        // override the raw entity, and its payload is cleared.
        val displayMessage = message.copy(
            payload = "",
            conversationId = controlledPresentation.scopeId,
            senderAddress = controlledPresentation.senderAddress,
            payloadType = controlledPresentation.transportPayloadType,
            direction = controlledPresentation.direction,
            txId = controlledPresentation.txId,
            createdAtMillis = controlledPresentation.createdAtMillis,
        )
        // Null when the builder hides the row. The exact attachment reference and credential flags
        // are copied from the render row afterwards.
        buildSqlChatMessageRowModel(
            message = displayMessage,
            presentation = controlledPresentation,
            parsedPayload = parsedPayload,
            mediaBitmap = if (deferBitmapOverlay) null else model.mediaBitmap,
            quoteBitmap = if (deferBitmapOverlay) null else model.quoteBitmap,
            mediaWidthPx = row.mediaCompactWidth,
            mediaHeightPx = row.mediaCompactHeight,
            receipt = targetTxId?.let(receiptsByTargetTxId::get),
            outboxMessage = pendingMessage,
            reactions = targetTxId?.let(reactionsByTargetTxId::get).orEmpty(),
            paymentRequestV2Enabled = paymentRequestV2Enabled,
            paymentRequestV2NowMillis = paymentRequestV2NowMillis,
        )?.copy(
            hasExactAttachmentRemoteReference = row.hasExactAttachmentRemoteReference,
            hasExactAttachmentRemoteCredentials = row.hasExactAttachmentRemoteCredentials,
        )
    }
    // Outbox render rows for this conversation become pending models, subject to the payment v2
    // gate and to a raw outbox entry with the same id. No edit, delete or reaction controls are
    // applied to them.
    val pendingOutboxModels = presentationSnapshot.renderRows.mapNotNull { model ->
        val row = model.row
        val presentation = row.presentation
        if (presentation.sourceKind != "outbox" ||
            presentation.scopeId != targetConversationId ||
            !presentation.visible
        ) {
            return@mapNotNull null
        }
        if (presentation.specialKind in setOf("payment_request_v2", "payment_receipt_v2") &&
            !paymentRequestV2Enabled
        ) {
            return@mapNotNull null
        }
        val sourceId = presentation.sourceId.toLongOrNull() ?: return@mapNotNull null
        // Only raw outbox entries are searched here, not the projected ones.
        val outboxMessage = outboxById[sourceId] ?: return@mapNotNull null
        val waveformBars = presentationSnapshot.waveformBarsBySource[
            TimelinePresentationSourceKey(
                sourceKind = presentation.sourceKind,
                sourceId = presentation.sourceId,
            ),
        ]
        val parsedPayload = toParsedChatPayload(presentation).copy(
            voiceWaveformBars = waveformBars,
        )
        PendingOutboxRowModel(
            message = outboxMessage,
            parsedPayload = parsedPayload,
            description = pendingOutboxDescription(
                payloadType = presentation.transportPayloadType,
                parsedPayload = parsedPayload,
            ),
            mediaBitmap = if (deferBitmapOverlay) null else model.mediaBitmap,
            quoteBitmap = if (deferBitmapOverlay) null else model.quoteBitmap,
            mediaWidthPx = row.mediaCompactWidth,
            mediaHeightPx = row.mediaCompactHeight,
            sqlPresentation = presentation,
        )
    }
    // Outbox rows already backed by a stored direct message are not shown twice, nor as a pending
    // row where that message shows no bubble of its own (a reaction, a receipt).
    val messagedHeaderIds = (messageModels.map { it.message } + messagesById.values)
        .mapNotNull { message -> allPendingMessagesByLocalKey[message.getLocalMessageKey()]?.id }
        .toSet()
    // Hidden pending models stay in pendingOutboxModels and pendingOutboxMessages; they are left
    // out of the rows only.
    val displayedPendingOutboxModels = pendingOutboxModels
        .filter { pendingModel -> pendingModel.message.id !in messagedHeaderIds }
    val pendingOutboxIds = pendingOutboxModels
        .map { it.message.id }
        .toSet()
    // Keeps the raw outbox list's order, limited to entries that produced a pending model.
    val pendingMessages = outboxScopedMessages
        .filter { it.id in pendingOutboxIds }
    // Direct models and the displayed pending rows share one list, so buildChatTimelineRows sorts
    // and separates them together.
    val rowModels = messageModels + displayedPendingOutboxModels.map { pendingModel ->
        pendingOutboxChatMessageRowModel(
            model = pendingModel,
            paymentRequestV2Enabled = paymentRequestV2Enabled,
            paymentRequestV2NowMillis = paymentRequestV2NowMillis,
        )
    }
    // outboxByLocalMessageKey holds only raw outbox entries, not the projected ones used for
    // pairing above.
    return ChatTimelineState(
        visibleMessages = messageModels.map { it.message },
        visibleMessageModels = messageModels,
        parsedMessages = messageModels.map { ParsedChatTimelineMessage(it.message, it.parsedPayload) },
        pendingOutboxMessages = pendingMessages,
        pendingOutboxModels = pendingOutboxModels,
        receiptsByTargetTxId = receiptsByTargetTxId,
        outboxByLocalMessageKey = pendingMessagesByLocalKey,
        rows = buildChatTimelineRows(
            messageModels = rowModels,
            dayKeyForMillis = dayKeyForMillis,
            dayLabelForMillis = dayLabelForMillis,
        ),
    )
}

/**
 * Returns null for payment v2 rows when the feature is off and for internal payloads without a
 * special state. Otherwise the send state comes from the receipt and outbox entry, and the body,
 * link preview and bitmaps are chosen by the same rules as for fast rows.
 */
private fun buildSqlChatMessageRowModel(
    message: MessageEntity,
    presentation: TimelinePayloadPresentationEntity,
    parsedPayload: ParsedAlneMexChatPayload,
    mediaBitmap: SqlCompactBitmap?,
    quoteBitmap: SqlCompactBitmap?,
    mediaWidthPx: Int?,
    mediaHeightPx: Int?,
    receipt: MessageReceiptEntity?,
    outboxMessage: OutboxMessageEntity?,
    reactions: List<ChatReactionModel>,
    paymentRequestV2Enabled: Boolean,
    paymentRequestV2NowMillis: Long,
): ChatMessageRowModel? {
    // The special state is computed before the gates because the internal check below depends on
    // it.
    val specialState = sqlSpecialMessageState(
        presentation = presentation,
        outboxMessage = outboxMessage,
        paymentRequestV2Enabled = paymentRequestV2Enabled,
        nowMillis = paymentRequestV2NowMillis,
    )
    if (presentation.specialKind in setOf("payment_request_v2", "payment_receipt_v2") &&
        !paymentRequestV2Enabled
    ) {
        return null
    }
    if (parsedPayload.isInternal && specialState == null) {
        return null
    }
    return ChatMessageRowModel(
        message = message,
        parsedPayload = parsedPayload,
        sendState = buildChatMessageSendState(
            message = message,
            parsedPayload = parsedPayload,
            receipt = receipt,
            outboxMessage = outboxMessage,
        ),
        bodyText = when {
            specialState != null -> ""
            parsedPayload.isMedia -> presentation.caption.orEmpty()
            else -> presentation.displayText.orEmpty()
        },
        linkPreview = presentation.canonicalLinkUrl
            ?.takeIf { specialState == null }
            ?.let(::buildChatLinkPreview),
        reactions = reactions,
        specialState = specialState,
        mediaBitmap = mediaBitmap,
        quoteBitmap = quoteBitmap,
        mediaWidthPx = mediaWidthPx,
        mediaHeightPx = mediaHeightPx,
        sqlPresentation = presentation,
        presentationId = sqlPresentationId(presentation),
    )
}

/**
 * Maps specialKind to a card. Payment v2 kinds get one only when enabled; legacy payments,
 * handshakes and the three delete statuses always do. Delete cards prefer the presentation's
 * non-blank display text over their fixed titles. Null or unknown kinds give no special state.
 */
private fun sqlSpecialMessageState(
    presentation: TimelinePayloadPresentationEntity,
    outboxMessage: OutboxMessageEntity?,
    paymentRequestV2Enabled: Boolean,
    nowMillis: Long,
): ChatSpecialMessageState? =
    when (presentation.specialKind) {
        null -> null
        "payment_request_v2",
        "payment_receipt_v2",
        ->
            when {
                !paymentRequestV2Enabled -> null
                else -> sqlWalletV2PaymentSpecialState(presentation, nowMillis)
            }
        "payment" -> sqlPaymentSpecialState(presentation, outboxMessage)
        "handshake" -> sqlHandshakeSpecialState(presentation)
        "delete-pending",
        "delete-confirmed",
        "delete-received",
        ->
            ChatSpecialMessageState(
                kind = ChatSpecialMessageKind.DeleteStatus,
                title = presentation.displayText?.takeIf(String::isNotBlank)
                    ?: when (presentation.specialKind) {
                        "delete-pending" -> alnemexText("Wird fuer alle geloescht...")
                        "delete-confirmed" -> alnemexText("Erfolgreich geloescht.")
                        else -> alnemexText("Inhalt geloescht.")
                    },
                subtitle = null,
            )
        else -> null
    }

/**
 * Inbound handshakes that are not a response become HandshakeRequest with primary and secondary
 * actions, and inbound responses become HandshakeAccepted. Outbound ones are HandshakeAccepted
 * when they were a response, otherwise HandshakeSent. A null handshakeIsResponse counts as not a
 * response, and the alias replaces only the inbound subtitles.
 */
private fun sqlHandshakeSpecialState(
    presentation: TimelinePayloadPresentationEntity,
): ChatSpecialMessageState {
    val inbound = presentation.direction.equals("inbound", ignoreCase = true)
    val responseSent = presentation.handshakeIsResponse == true
    val alias = presentation.handshakeAlias?.takeIf(String::isNotBlank)
    val identityText = alias?.let { alnemexText("Identitaet: %s", it) }
    return when {
        inbound && !responseSent -> ChatSpecialMessageState(
            kind = ChatSpecialMessageKind.HandshakeRequest,
            title = alnemexText("Handshake-Anfrage"),
            subtitle = identityText
                ?: alnemexText("Dieser Kontakt moechte sicher mit dir kommunizieren."),
            primaryActionTitle = alnemexText("Annehmen"),
            secondaryActionTitle = alnemexText("Ablehnen"),
        )
        inbound -> ChatSpecialMessageState(
            kind = ChatSpecialMessageKind.HandshakeAccepted,
            title = alnemexText("Handshake angenommen"),
            subtitle = identityText
                ?: alnemexText("Der Kontakt hat die Verbindung bestaetigt."),
        )
        else -> ChatSpecialMessageState(
            kind = if (responseSent) {
                ChatSpecialMessageKind.HandshakeAccepted
            } else {
                ChatSpecialMessageKind.HandshakeSent
            },
            title = alnemexText(if (responseSent) "Handshake angenommen" else "Handshake gesendet"),
            subtitle = alnemexText(
                if (responseSent) {
                    "Antwort wurde gesendet."
                } else {
                    "Warte auf Bestaetigung des Kontakts."
                },
            ),
        )
    }
}

/**
 * The status key is "empfangen" for inbound, "gesendet" once there is a txId, "nicht gesendet" for
 * a stale_local outbox entry, and otherwise "wird gesendet". The subtitle joins the amount (text,
 * or formatted sompi) with " KAS", the note and the display text, drops repeats, and uses a fixed
 * text when all are missing. Example: amount "1.5" and note "rent" give "1.5 KAS · rent".
 */
private fun sqlPaymentSpecialState(
    presentation: TimelinePayloadPresentationEntity,
    outboxMessage: OutboxMessageEntity?,
): ChatSpecialMessageState {
    val status = when {
        !presentation.direction.equals("outbound", ignoreCase = true) -> "empfangen"
        !presentation.txId.isNullOrBlank() -> "gesendet"
        outboxMessage?.status?.equals("stale_local", ignoreCase = true) == true -> "nicht gesendet"
        outboxMessage != null -> "wird gesendet"
        else -> "wird gesendet"
    }
    // Both halves of the title pass through alnemexText separately before they are joined.
    return ChatSpecialMessageState(
        kind = ChatSpecialMessageKind.Payment,
        title = "${alnemexText("Zahlung")} ${alnemexText(status)}",
        subtitle = listOfNotNull(
            (
                presentation.paymentAmountText?.takeIf(String::isNotBlank)
                    ?: presentation.paymentAmountSompi?.let(::formatWalletV2Sompi)
                )?.let { "$it KAS" },
            presentation.paymentNote?.takeIf(String::isNotBlank),
            presentation.displayText?.takeIf(String::isNotBlank),
        ).distinct().joinToString(" · ").ifBlank { alnemexText("Kaspa-Zahlung") },
    )
}

/**
 * Fills a WalletV2PaymentCardState for a request or a receipt, with the title key chosen by kind
 * and direction. The warning is left out for invalid payments and outbound requests. A request
 * counts as expired once nowMillis reaches its expiry; receipts are never marked expired.
 */
private fun sqlWalletV2PaymentSpecialState(
    presentation: TimelinePayloadPresentationEntity,
    nowMillis: Long,
): ChatSpecialMessageState {
    val isRequest = presentation.specialKind == "payment_request_v2"
    val outbound = presentation.direction.equals("outbound", ignoreCase = true)
    val kind = if (isRequest) WalletV2PaymentCardKind.Request else WalletV2PaymentCardKind.Receipt
    val message = when {
        isRequest && outbound -> "Zahlungsanfrage gesendet"
        isRequest -> "Zahlungsanfrage empfangen"
        outbound -> "Zahlungsbeleg gesendet"
        else -> "Zahlungsbeleg empfangen"
    }
    val action = when {
        presentation.paymentInvalid -> null
        isRequest && !outbound ->
            "Identit\u00e4t nicht verifiziert. Bezahlen ist in dieser Version noch nicht verf\u00fcgbar."
        !isRequest -> "Beleg und On-Chain-Status sind nicht verifiziert."
        else -> null
    }
    return WalletV2PaymentCardState(
        kind = kind,
        titleSource = message,
        amountSompi = presentation.paymentAmountSompi,
        memo = presentation.paymentNote,
        recipientAddress = presentation.paymentRecipientAddress,
        expiresAtMillis = presentation.paymentExpiresAtMillis,
        isExpired = isRequest &&
            presentation.paymentExpiresAtMillis != null &&
            nowMillis >= presentation.paymentExpiresAtMillis,
        warningSource = action,
        txId = presentation.paymentTransactionId,
        isInvalid = presentation.paymentInvalid,
    ).toChatSpecialMessageState()
}

/**
 * Mixes row ordinal, creation time, revision hash and source kind hash at different rotations, so
 * a new revision of the same source row can give a different id.
 */
private fun sqlPresentationId(presentation: TimelinePayloadPresentationEntity): Long =
    presentation.sourceRowOrdinal xor
        presentation.createdAtMillis.rotateLeft(17) xor
        presentation.sourceRevision.hashCode().toLong().rotateLeft(31) xor
        presentation.sourceKind.hashCode().toLong().rotateLeft(47)

/**
 * Scans every render row in creation order, breaking ties by row ordinal and then source id, for
 * rows that target a txId. Edit types record their non-blank text, with later edits overwriting
 * earlier ones. Delete types or delete special kinds add the target to the deleted set. Example:
 * edits to tx1 at 100 and 200 leave the text from 200.
 */
private fun sqlTimelineControls(rows: List<TimelinePresentationRenderModel>): SqlTimelineControls {
    val edited = mutableMapOf<String, String>()
    val deleted = mutableSetOf<String>()
    rows
        .asSequence()
        .map { it.row.presentation }
        .sortedWith(
            compareBy<TimelinePayloadPresentationEntity> { it.createdAtMillis }
                .thenBy { it.sourceRowOrdinal }
                .thenBy { it.sourceId },
        )
        .forEach { presentation ->
            val targetId = normalizedReactionToken(presentation.targetTxId) ?: return@forEach
            val semanticType = presentation.semanticType?.trim()?.lowercase(Locale.US)
            val specialKind = presentation.specialKind?.trim()?.lowercase(Locale.US)
            if (semanticType in sqlEditSemanticTypes) {
                // Blank edit text is ignored, so an earlier edit stays in effect.
                presentation.editedText?.takeIf(String::isNotBlank)?.let { edited[targetId] = it }
            }
            if (semanticType in sqlDeleteSemanticTypes || specialKind in sqlDeleteSpecialKinds) {
                deleted += targetId
            }
        }
    return SqlTimelineControls(
        editedTextByTargetId = edited,
        deletedTargetIds = deleted,
    )
}

/**
 * Turns reaction render rows that have a target and a non-blank emoji into events. Inbound
 * reactors use the normalized sender address, or one shared id per scope when that is blank. The
 * event id is the txId, else sourceKind:sourceId.
 */
fun sqlReactionModelsByTarget(
    rows: List<TimelinePresentationRenderModel>,
): Map<String, List<ChatReactionModel>> =
    reactionModelsByTarget(
        rows.mapNotNull { model ->
            val row = model.row
            val presentation = row.presentation
            if (presentation.presentationKind != "reaction") return@mapNotNull null
            val target = normalizedReactionToken(presentation.targetTxId) ?: return@mapNotNull null
            val emoji = presentation.reactionEmoji
                ?.trim()
                ?.takeIf(String::isNotEmpty)
                ?: return@mapNotNull null
            val outbound = presentation.direction.equals("outbound", ignoreCase = true)
            DirectChatReactionEvent(
                targetTxId = target,
                emoji = emoji,
                reactorStableId = when {
                    // All outbound reactions share one reactor id, so the current user counts at
                    // most once per emoji on a target.
                    outbound -> "local:self"
                    else -> normalizedReactionActorId(
                        presentation.senderAddress,
                        "remote:${presentation.scopeId}",
                    )
                },
                includesCurrentUser = outbound,
                operation = normalizedReactionOperation(presentation.reactionOperation),
                createdAtMillis = presentation.createdAtMillis,
                eventOrder = presentation.sourceRowOrdinal,
                eventId = presentation.txId?.takeIf(String::isNotBlank)
                    ?: "${presentation.sourceKind}:${presentation.sourceId}",
            )
        },
    )

/**
 * Keys receipts by their trimmed, lowercased target txId and skips blank ones. When two receipts
 * share a key, the later one in the list wins.
 */
private fun receiptsByTargetTxId(
    receipts: List<MessageReceiptEntity>,
): Map<String, MessageReceiptEntity> =
    receipts.mapNotNull { receipt ->
        receipt.targetTxId.trim().lowercase().takeIf(String::isNotEmpty)?.let { targetTxId ->
            targetTxId to receipt
        }
    }.toMap()

/**
 * Title and subtitle stay empty here; the whole card travels in paymentV2CardState.
 */
private fun WalletV2PaymentCardState.toChatSpecialMessageState(): ChatSpecialMessageState =
    ChatSpecialMessageState(
        kind = if (kind == WalletV2PaymentCardKind.Request) {
            ChatSpecialMessageKind.PaymentRequestV2
        } else {
            ChatSpecialMessageKind.PaymentReceiptV2
        },
        title = "",
        subtitle = null,
        paymentV2CardState = this,
    )

// Rebuilds an outbox entry from its projection while the raw outbox flow has not caught up yet.
fun TimelinePayloadPresentationEntity.projectionBackedOutboxDuringRawFlowSkew(
    expectedConversationId: String,
): OutboxMessageEntity? {
    // Needs a positive numeric source id and a non-blank source status, and that status becomes
    // the rebuilt entry's status.
    val id = sourceId.toLongOrNull()?.takeIf { it > 0L } ?: return null
    val scopedConversationId = expectedConversationId.trim()
    val projectedStatus = sourceStatus?.trim()?.takeIf(String::isNotEmpty) ?: return null
    // Only visible outbound outbox rows in a direct scope whose id equals the expected
    // conversation qualify.
    if (sourceKind != "outbox" ||
        scopeKind != "direct" ||
        scopeId != scopedConversationId ||
        !visible ||
        !direction.equals("outbound", ignoreCase = true)
    ) {
        return null
    }
    // The rebuilt entry has an empty payload. Its conversation and createdAtMillis let it pair
    // with the direct message by local key.
    return OutboxMessageEntity(
        id = id,
        conversationId = scopeId,
        peerAddress = senderAddress,
        payload = "",
        payloadType = transportPayloadType,
        status = projectedStatus,
        createdAtMillis = createdAtMillis,
    )
}

// Rebuilds a sent direct message from its projection while the raw message flow has not caught up yet.
fun projectionBackedDirectMessageDuringRawFlowSkew(
    presentation: TimelinePayloadPresentationEntity,
    sourceId: Long,
    outboxMessage: OutboxMessageEntity?,
): MessageEntity? {
    // Without a paired outbox entry nothing is rebuilt, so a direct row with no raw message and no
    // outbox entry stays hidden.
    val outbox = outboxMessage ?: return null
    // The outbox entry must match the presentation's conversation and exact creation time.
    if (sourceId <= 0L ||
        presentation.sourceKind != "direct" ||
        presentation.scopeKind != "direct" ||
        !presentation.visible ||
        !presentation.direction.equals("outbound", ignoreCase = true) ||
        outbox.conversationId != presentation.scopeId ||
        outbox.createdAtMillis != presentation.createdAtMillis
    ) {
        return null
    }
    return MessageEntity(
        id = sourceId,
        conversationId = presentation.scopeId,
        senderAddress = presentation.senderAddress,
        payload = "",
        payloadType = presentation.transportPayloadType,
        direction = presentation.direction,
        txId = presentation.txId,
        createdAtMillis = presentation.createdAtMillis,
    )
}

/**
 * Same key shape as the outbox version below, which is what lets messages and outbox entries be
 * matched.
 */
private fun MessageEntity.getLocalMessageKey(): LocalMessageKey =
    LocalMessageKey(conversationId = conversationId, createdAtMillis = createdAtMillis)

private fun MessageEntity.normalizedTxId(): String? =
    txId?.trim()?.lowercase()?.takeIf(String::isNotEmpty)

private fun OutboxMessageEntity.getLocalMessageKey(): LocalMessageKey =
    LocalMessageKey(conversationId = conversationId, createdAtMillis = createdAtMillis)

/**
 * The two contextual payload types get a description for each payload kind; any other type, null
 * included, gets a generic one.
 */
private fun pendingOutboxDescription(payloadType: String?, parsedPayload: ParsedAlneMexChatPayload): String =
    when (payloadType) {
        "kasia/contextual-v1",
        "kasia/contextual-compatible-v1",
        -> when (parsedPayload.kind) {
            AlneMexChatPayloadKind.Image -> alnemexText("Foto wird verschluesselt ueber Kaspa verschickt.")
            AlneMexChatPayloadKind.Video -> alnemexText("Video wird verschluesselt ueber Kaspa verschickt.")
            AlneMexChatPayloadKind.Audio -> alnemexText("Sprachnachricht wird verschluesselt ueber Kaspa verschickt.")
            AlneMexChatPayloadKind.File -> alnemexText("Datei wird verschluesselt ueber Kaspa verschickt.")
            else -> alnemexText("Nachricht wird verschluesselt ueber Kaspa verschickt.")
        }
        else -> alnemexText("Payload wird verschickt.")
    }

private fun pendingOutboxChatMessageRowModel(
    model: PendingOutboxRowModel,
    paymentRequestV2Enabled: Boolean = false,
    paymentRequestV2NowMillis: Long = System.currentTimeMillis(),
): ChatMessageRowModel {
    val presentation = model.sqlPresentation
    // Pending outbox rows get ids offset into the lowest range of Long.
    val stableMessage = MessageEntity(
        id = Long.MIN_VALUE + model.message.id.coerceAtLeast(1L),
        conversationId = model.message.conversationId,
        senderAddress = presentation?.senderAddress.orEmpty(),
        payload = "",
        payloadType = presentation?.transportPayloadType ?: model.message.payloadType,
        direction = presentation?.direction ?: "outbound",
        txId = presentation?.txId,
        createdAtMillis = presentation?.createdAtMillis ?: model.message.createdAtMillis,
    )
    // The outbox entry is passed on, so a legacy payment with a stale_local entry reads as not
    // sent.
    val specialState = presentation?.let {
        sqlSpecialMessageState(
            presentation = it,
            outboxMessage = model.message,
            paymentRequestV2Enabled = paymentRequestV2Enabled,
            nowMillis = paymentRequestV2NowMillis,
        )
    }
    // Fields prefer the presentation and fall back to the outbox entry, reactions stay empty and
    // no receipt is passed. presentationId falls back to the synthetic message's
    // timelinePresentationId when there is no presentation.
    return ChatMessageRowModel(
        message = stableMessage,
        parsedPayload = model.parsedPayload,
        sendState = buildChatMessageSendState(
            message = stableMessage,
            parsedPayload = model.parsedPayload,
            receipt = null,
            outboxMessage = model.message,
        ),
        bodyText = when {
            specialState != null -> ""
            model.parsedPayload.isMedia -> model.parsedPayload.caption.orEmpty()
            else -> model.parsedPayload.displayText
        },
        linkPreview = if (specialState == null) {
            // Without a canonical link, the whole non-blank display text is handed to
            // buildChatLinkPreview.
            presentation?.canonicalLinkUrl?.let(::buildChatLinkPreview)
                ?: model.parsedPayload.displayText.takeIf(String::isNotBlank)?.let(::buildChatLinkPreview)
        } else {
            null
        },
        reactions = emptyList(),
        specialState = specialState,
        mediaBitmap = model.mediaBitmap,
        quoteBitmap = model.quoteBitmap,
        mediaWidthPx = model.mediaWidthPx,
        mediaHeightPx = model.mediaHeightPx,
        sqlPresentation = presentation,
        pendingOutbox = model,
        presentationId = presentation?.let(::sqlPresentationId)
            ?: stableMessage.timelinePresentationId(),
    )
}

/**
 * Sorts the models by creation time. sortedBy is stable, so equal times keep their input order,
 * with direct models ahead of pending ones. A DaySeparator is inserted whenever the day key
 * changes, and runs of visual media become MediaGroup rows.
 */
private fun buildChatTimelineRows(
    messageModels: List<ChatMessageRowModel>,
    dayKeyForMillis: (Long) -> String,
    dayLabelForMillis: (Long) -> String,
): List<ChatTimelineRow> {
    val rows = mutableListOf<ChatTimelineRow>()
    val orderedModels = messageModels.sortedBy { it.message.createdAtMillis }
    var lastKey: String? = null
    var index = 0
    while (index < orderedModels.size) {
        val model = orderedModels[index]
        val message = model.message
        val key = dayKeyForMillis(message.createdAtMillis)
        if (key != lastKey) {
            rows += ChatTimelineRow.DaySeparator(
                key = key,
                label = dayLabelForMillis(message.createdAtMillis),
            )
            lastKey = key
        }
        // A group of one is emitted as a plain Message row.
        val group = collectVisualMediaGroup(orderedModels, index)
        if (group.size > 1) {
            rows += ChatTimelineRow.MediaGroup(group)
            index += group.size
            continue
        }
        rows += ChatTimelineRow.Message(model)
        index++
    }
    return rows
}

/**
 * Same run rules as the fast variant: matching direction, sender and conversation, each item a
 * grouping candidate, and at most visualMediaGroupWindowMillis between neighbours.
 */
private fun collectVisualMediaGroup(
    models: List<ChatMessageRowModel>,
    startIndex: Int,
): List<ChatMessageRowModel> {
    val first = models.getOrNull(startIndex) ?: return emptyList()
    if (!isVisualMediaGroupCandidate(first)) return listOf(first)
    val group = mutableListOf(first)
    var previous = first
    var index = startIndex + 1
    while (index < models.size) {
        val next = models[index]
        if (!isVisualMediaGroupCandidate(next) ||
            next.message.direction != first.message.direction ||
            next.message.senderAddress != first.message.senderAddress ||
            next.message.conversationId != first.message.conversationId ||
            next.message.createdAtMillis - previous.message.createdAtMillis > visualMediaGroupWindowMillis
        ) {
            break
        }
        group += next
        previous = next
        index++
    }
    return group
}

/**
 * Pending outbox rows never start or join a group.
 */
private fun isVisualMediaGroupCandidate(row: ChatMessageRowModel): Boolean {
    return row.pendingOutbox == null &&
        isUncaptionedVisualMediaGroupCandidate(row.parsedPayload)
}

/**
 * Only uncaptioned images and videos without a reply reference qualify; audio and files never
 * group.
 */
private fun isUncaptionedVisualMediaGroupCandidate(payload: ParsedAlneMexChatPayload): Boolean {
    return !payload.hasReplyReference &&
        payload.caption.isNullOrBlank() &&
        (payload.kind == AlneMexChatPayloadKind.Image || payload.kind == AlneMexChatPayloadKind.Video)
}
