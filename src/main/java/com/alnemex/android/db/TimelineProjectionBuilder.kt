/*
 * Turns direct, group, outbox and fast message rows into timeline projection bundles. Each public
 * entry point fills the shared TimelineProjectionSource record, and toBundle does the rest: it
 * parses the payload as JSON when it looks like an object, picks a presentation kind, hashes the
 * source fields into a revision, and fills the presentation, attachment transport, waveform and
 * full-content binding rows. preservingMaterializationFrom takes a finished bundle and the stored
 * presentation, so it runs after building and carries materialization results forward while the
 * revision is unchanged.
 */
package com.alnemex.android.db

import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.ui.wallet.buildChatLinkPreview
import org.json.JSONArray
import org.json.JSONObject

/** Version written to every projected presentation; rows below it are backfilled. */
const val TimelineProjectionVersion = 1

/**
 * Normalized view of one source row: sourceId is the string key and sourceRowOrdinal the numeric
 * one. Only the fast-message path sets expiresAtMillis, attachment and localPreviewText.
 */
private class TimelineProjectionSource(
    val sourceKind: String,
    val sourceId: String,
    val sourceRowOrdinal: Long,
    val scopeKind: String,
    val scopeId: String,
    val senderAddress: String,
    val direction: String,
    val payloadType: String,
    val payload: String,
    val txId: String?,
    val status: String?,
    val createdAtMillis: Long,
    val expiresAtMillis: Long? = null,
    val attachment: FastAttachmentEntity? = null,
    val localPreviewText: String? = null,
)

/**
 * Returns the first key whose value is not JSON null and is non-blank after trimming. The isNull
 * check keeps a JSON null from passing as text, and the returned value is trimmed. Example: with
 * keys text and message, {"text":"  ","message":"hi"} gives "hi".
 */
private fun JSONObject.text(vararg keys: String): String? =
    keys.firstNotNullOfOrNull { key -> optString(key, "").trim().takeIf { !isNull(key) && it.isNotEmpty() } }

/**
 * Parses only when the trimmed payload starts with "{" and turns parse failures into null, so
 * plain-text payloads flow on as raw text.
 */
private fun payloadJson(payload: String): JSONObject? =
    payload.trim().takeIf { it.startsWith("{") }?.let { runCatching { JSONObject(it) }.getOrNull() }

/**
 * The first non-blank payloadKind on the attachment wins outright and is returned lowercased,
 * without the mapping below.
 */
private fun presentationKindOf(payloadType: String, json: JSONObject?, attachment: FastAttachmentEntity?): String {
    attachment?.payloadKind?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let { return it }
    // A relay file reference (type file_ref_v1) takes its media kind from the payload type; a group
    // stores it as "chat", so there the reference's own parse (its mime type) gives the kind.
    val fileReference = json?.text("type")?.lowercase()?.takeIf { it == "file_ref_v1" || it == "file" }?.let { AlneMexChatPayload.parse(json.toString()).payloadType }
    // Precedence: a transport type starting with alnemex/media-, then a file reference's parsed
    // type, then the JSON type or kind, then the transport type. Example: transport "chat" with
    // JSON {"type":"photo_message"} reaches "photo_message" and maps to "image".
    val type = (payloadType.takeIf { it.startsWith("alnemex/media-") } ?: fileReference ?: json?.text("type", "kind") ?: payloadType).trim().lowercase()
    // The first matching branch wins, so order matters: "payment_reaction" becomes "reaction". An
    // empty type becomes "text", and a type that matches nothing is returned unchanged as its own
    // kind.
    return when {
        type.isEmpty() || type == "chat" || type == "message" || type.startsWith("text") -> "text"
        type.contains("reaction") -> "reaction"
        type.contains("edit") -> "edit"
        type.contains("delete") -> "delete"
        type.contains("handshake") || type.contains("contact_request") -> "handshake"
        type.contains("payment") -> "payment"
        type.contains("image") || type.contains("photo") -> "image"
        type.contains("video") -> "video"
        type.contains("voice") || type.contains("audio") -> "audio"
        type.contains("file") || type.contains("attachment") -> "file"
        type.contains("system") -> "system"
        else -> type
    }
}

/**
 * Entries that do not read as a number are dropped but keep their array index, so sample indices
 * can have gaps. A missing, non-array or unparsable bars string yields no samples.
 */
private fun waveformSamples(source: TimelineProjectionSource): List<TimelineWaveformSampleEntity> {
    val raw = source.attachment?.waveformBarsJson?.trim()?.takeIf { it.startsWith("[") } ?: return emptyList()
    val bars = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
    return (0 until bars.length()).mapNotNull { index ->
        val amplitude = bars.optDouble(index, Double.NaN)
        if (amplitude.isNaN()) null else TimelineWaveformSampleEntity(source.sourceKind, source.sourceId, index, amplitude.toFloat())
    }
}

/**
 * Builds all rows for one source with one shared revision and timestamp. kind gates which
 * kind-specific fields get filled.
 */
private fun TimelineProjectionSource.toBundle(nowMillis: Long): TimelineProjectionBundle {
    val json = payloadJson(payload)
    val kind = presentationKindOf(payloadType, json, attachment)
    // The revision hashes the transport type, payload, status, txId and the attachment's
    // fileId|sha256, joined by NUL characters. A change to any of these gives a new revision;
    // createdAt and expiry are not part of it. A null status or txId hashes the same as an empty
    // one.
    val revision = (
        listOf(
            payloadType, payload, status.orEmpty(), txId.orEmpty(),
            attachment?.let { listOf(it.fileId, it.sha256Hex).joinToString("|") }.orEmpty(),
        ).joinToString("\u0000").toByteArray()
        ).sha256Hex()
    // Text-like kinds try the JSON text fields, then the local preview, then the raw payload,
    // which is used only when it did not parse as JSON. Other kinds use caption or text, or the
    // local preview, and never fall back to the raw payload.
    val displayText = when (kind) {
        "text", "edit", "handshake", "system" ->
            json?.text("text", "message", "body", "content") ?: localPreviewText ?: payload.takeIf { json == null }
        else -> json?.text("caption", "text") ?: localPreviewText
    }
    // A text's first link gets the bubble's preview.
    val linkPreview = displayText?.takeIf { kind == "text" }?.let(::buildChatLinkPreview)
    // Reactions, edits and deletes are hidden and never unread-eligible, and push_placeholder rows
    // are hidden but still count as unread when inbound. Attachment fields prefer the attachment
    // row over the JSON. paymentAmountSompi also requires the key to be present, because optLong
    // yields 0 when it is absent.
    val presentation = TimelinePayloadPresentationEntity(
        sourceKind = sourceKind,
        sourceId = sourceId,
        sourceRowOrdinal = sourceRowOrdinal,
        scopeKind = scopeKind,
        scopeId = scopeId,
        senderAddress = senderAddress,
        direction = direction,
        transportPayloadType = payloadType,
        semanticType = json?.text("type", "kind"),
        presentationKind = kind,
        displayText = displayText,
        visible = kind != "reaction" && kind != "edit" && kind != "delete" && payloadType != "push_placeholder",
        unreadEligible = direction == "inbound" && kind != "reaction" && kind != "edit" && kind != "delete",
        txId = txId,
        sourceStatus = status,
        createdAtMillis = createdAtMillis,
        expiresAtMillis = expiresAtMillis,
        fileId = attachment?.fileId ?: json?.text("fileId"),
        fileName = attachment?.fileName ?: json?.text("fileName", "name"),
        mimeType = attachment?.mimeType ?: json?.text("mimeType"),
        caption = attachment?.caption ?: json?.text("caption"),
        sizeBytes = attachment?.sizeBytes,
        sha256Hex = attachment?.sha256Hex ?: json?.text("sha256Hex", "sha256"),
        fileExtension = attachment?.fileExtension,
        durationSeconds = attachment?.durationSeconds,
        qualityTier = attachment?.qualityTier,
        mediaAssetId = null,
        localPath = attachment?.localPath,
        previewPath = attachment?.previewPath,
        materializationStatus = attachment?.materializationStatus,
        materializationError = attachment?.errorMessage,
        targetTxId = json?.text("targetTxId", "target"),
        targetAttachmentId = null,
        targetAttachmentIndex = null,
        targetAttachmentType = null,
        quotedText = json?.text("quotedText"),
        quotedAttachmentKind = null,
        quotedAttachmentName = null,
        quotedSenderAddress = null,
        quotedCreatedAtMillis = null,
        quotedDurationSeconds = null,
        quotedThumbnailAssetId = null,
        reactionEmoji = json?.text("emoji", "reaction").takeIf { kind == "reaction" },
        reactionOperation = json?.text("operation").takeIf { kind == "reaction" },
        editedText = json?.text("editedText", "text").takeIf { kind == "edit" },
        canonicalLinkUrl = linkPreview?.url,
        canonicalLinkDomain = linkPreview?.domain,
        specialKind = kind.takeIf { it == "handshake" || it == "payment" },
        handshakeIsResponse = null,
        handshakeAlias = json?.text("alias").takeIf { kind == "handshake" },
        paymentAmountText = json?.text("amount").takeIf { kind == "payment" },
        paymentAmountSompi = json?.optLong("amountSompi")?.takeIf { kind == "payment" && json.has("amountSompi") },
        paymentNote = json?.text("message", "note", "memo").takeIf { kind == "payment" },
        paymentRecipientAddress = json?.text("recipient", "address").takeIf { kind == "payment" },
        paymentExpiresAtMillis = null,
        paymentTransactionId = json?.text("transactionId").takeIf { kind == "payment" },
        paymentInvalid = false,
        systemEventKind = json?.text("event").takeIf { kind == "system" },
        systemEventId = null,
        systemGroupName = null,
        systemActorAddress = null,
        systemTargetAddress = null,
        systemMessage = displayText.takeIf { kind == "system" },
        projectionVersion = TimelineProjectionVersion,
        sourceRevision = revision,
        inlineContentExpected = false,
        materializationRevision = 0L,
        projectedAtMillis = nowMillis,
    )
    // The transport row copies the download URL, key and relay credentials from the JSON. No asset
    // mutations are emitted, and the full-content binding is always written as a tombstone with no
    // asset.
    return TimelineProjectionBundle(
        presentation = presentation,
        attachmentTransport = TimelineAttachmentTransportEntity(
            sourceKind = sourceKind,
            sourceId = sourceId,
            sourceRevision = revision,
            downloadUrl = json?.text("downloadURL", "downloadUrl", "url"),
            keyBase64 = json?.text("keyBase64", "key"),
            relayUser = json?.text("relayUser"),
            relayPassword = json?.text("relayPassword"),
            projectedAtMillis = nowMillis,
        ),
        waveformSamples = waveformSamples(this),
        assetMutations = emptyList(),
        fullContentMutation = TimelineFullContentMutation(
            asset = null,
            binding = TimelineFullContentBindingEntity(
                sourceKind = sourceKind,
                sourceId = sourceId,
                role = AlneMexTimelineFullContentRole.InlineAttachment,
                assetId = null,
                sourceRevision = revision,
                contentSha256Hex = null,
                state = "tombstone",
                debtCode = null,
                boundAtMillis = nowMillis,
            ),
        ),
    )
}

/**
 * The row id serves as both the string id and the ordinal, with direct scope keyed by
 * conversationId and a null status.
 */
fun MessageEntity.toTimelineProjectionBundle(
    sourceId: Long = id,
    nowMillis: Long = System.currentTimeMillis(),
): TimelineProjectionBundle = TimelineProjectionSource(
    AlneMexTimelineSourceKind.Direct, sourceId.toString(), sourceId, "direct", conversationId,
    senderAddress, direction, payloadType, payload, txId, null, createdAtMillis,
).toBundle(nowMillis)

/**
 * System rows get the transport type "system". This decides the kind only when the payload has no
 * JSON type or kind, since those take precedence.
 */
fun GroupMessageEntity.toTimelineProjectionBundle(
    sourceId: Long = id,
    nowMillis: Long = System.currentTimeMillis(),
): TimelineProjectionBundle = TimelineProjectionSource(
    AlneMexTimelineSourceKind.Group, sourceId.toString(), sourceId, "group", groupId,
    senderAddress, direction, if (isSystem) "system" else payloadType, payload, txId, null, createdAtMillis,
).toBundle(nowMillis)

/**
 * The sender is empty and the direction is "outbound", so the row is never unread-eligible; txId
 * is null and the outbox status is kept.
 */
fun OutboxMessageEntity.toTimelineProjectionBundle(
    sourceId: Long = id,
    nowMillis: Long = System.currentTimeMillis(),
): TimelineProjectionBundle = TimelineProjectionSource(
    AlneMexTimelineSourceKind.Outbox, sourceId.toString(), sourceId, "direct", conversationId,
    "", "outbound", payloadType, payload, null, status, createdAtMillis,
).toBundle(nowMillis)

/**
 * The id is fastMessageId and the ordinal is the numeric row id, with the envelope used as the
 * payload and payloadKind as the transport type. When the envelope is not a JSON object, text
 * kinds fall back to localPreviewText before the raw envelope.
 */
fun FastMessageEntity.toTimelineProjectionBundle(
    attachment: FastAttachmentEntity?,
    nowMillis: Long = System.currentTimeMillis(),
): TimelineProjectionBundle = TimelineProjectionSource(
    AlneMexTimelineSourceKind.Fast, fastMessageId, id, "direct", conversationId,
    senderAddress, direction, payloadKind, encryptedEnvelope, null, status, createdAtMillis,
    expiresAtMillis, attachment, localPreviewText,
).toBundle(nowMillis)

/**
 * Keeps what materialization wrote for the same source revision (paths, status, media asset); a
 * new revision starts a new materialization round.
 */
fun TimelineProjectionBundle.preservingMaterializationFrom(
    existing: TimelinePayloadPresentationEntity?,
): TimelineProjectionBundle {
    // With no stored row, nothing is carried over.
    if (existing == null) return this
    val incoming = presentation
    // Same revision: stored values fill any fields the incoming row left null. Incoming rows
    // always have a null mediaAssetId and materializationRevision 0, so the stored asset and
    // counter survive.
    val merged = if (existing.sourceRevision == incoming.sourceRevision) {
        incoming.copy(
            mediaAssetId = incoming.mediaAssetId ?: existing.mediaAssetId,
            localPath = incoming.localPath ?: existing.localPath,
            previewPath = incoming.previewPath ?: existing.previewPath,
            materializationStatus = incoming.materializationStatus ?: existing.materializationStatus,
            materializationError = incoming.materializationError ?: existing.materializationError,
            materializationRevision = maxOf(incoming.materializationRevision, existing.materializationRevision),
        )
    } else {
        // New revision: stored paths and status are dropped and the counter moves past the stored
        // one; stored 3 becomes 4.
        incoming.copy(materializationRevision = maxOf(incoming.materializationRevision, existing.materializationRevision + 1))
    }
    // Only the presentation is replaced, and the transport, waveform and binding rows stay as
    // built.
    return copy(presentation = merged)
}

/** Images and videos need a compact visual (thumbnail) before they count as ready. */
fun TimelinePayloadPresentationEntity.requiresCompactVisualPostimage(): Boolean =
    visible && (presentationKind == "image" || presentationKind == "video")

/**
 * The extension above compiles to a static method with the same JVM name and parameter, so this
 * wrapper needs its own JVM name to avoid a signature clash.
 */
@JvmName("requiresCompactVisualPostimageOf")
fun requiresCompactVisualPostimage(presentation: TimelinePayloadPresentationEntity): Boolean =
    presentation.requiresCompactVisualPostimage()
