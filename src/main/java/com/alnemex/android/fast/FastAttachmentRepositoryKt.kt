/*
 * Turns a parsed media payload into FastAttachmentMetadata, dropping values outside valid ranges.
 * It then builds a FastAttachmentEntity from that metadata plus any existing row for storage.
 */
package com.alnemex.android.fast

import com.alnemex.android.db.FastAttachmentEntity
import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import org.json.JSONArray

fun ParsedAlneMexChatPayload.toFastAttachmentMetadata(): FastAttachmentMetadata? {
    // Non-media payloads yield no metadata at all.
    if (!isMedia) return null
    val kind = FastReferencePayloadKind.fromParsedAttachment(this)
    // Negative sizes and durations that are not finite or not positive become null. Waveform bars
    // lose non-finite values and are clamped to 0..1, so [1.4, NaN, -0.2] becomes [1.0, 0.0]. An
    // empty result becomes null.
    return FastAttachmentMetadata(
        payloadKind = kind,
        fileId = fileId.cleanOrNull(),
        fileName = fileName.cleanOrNull(),
        mimeType = mimeType.cleanOrNull(),
        caption = caption.cleanOrNull(),
        sizeBytes = sizeBytes?.takeIf { it >= 0 },
        sha256Hex = sha256Hex.cleanOrNull(),
        fileExtension = fileExtension.cleanOrNull(),
        durationSeconds = durationSeconds?.takeIf { it.isFinite() && it > 0.0 },
        waveformBars = voiceWaveformBars?.asSequence()
            ?.filter(Float::isFinite)
            ?.map { it.coerceIn(0f, 1f) }
            ?.toList()
            ?.takeIf { it.isNotEmpty() },
        qualityTier = qualityTier.cleanOrNull()
    )
}

/**
 * Waveform bars are stored as a JSON array string. Paths, error and timestamps come from the
 * existing row. Status falls back to PendingDownload when there is no existing row or its status
 * cleans to null.
 */
internal fun FastAttachmentMetadata.toEntity(
    fastMessageId: String,
    conversationId: String,
    direction: FastMessageDirection,
    existing: FastAttachmentEntity?,
    nowMillis: Long
): FastAttachmentEntity = FastAttachmentEntity(
    fastMessageId = fastMessageId,
    conversationId = conversationId,
    direction = direction.wireValue,
    payloadKind = payloadKind,
    fileId = fileId,
    fileName = fileName,
    mimeType = mimeType,
    caption = caption,
    sizeBytes = sizeBytes,
    sha256Hex = sha256Hex,
    fileExtension = fileExtension,
    durationSeconds = durationSeconds,
    waveformBarsJson = waveformBars?.let { JSONArray(it).toString() },
    qualityTier = qualityTier,
    localPath = existing?.localPath,
    previewPath = existing?.previewPath,
    materializationStatus = existing?.materializationStatus?.cleanOrNull()
        ?: FastAttachmentMaterializationStatus.PendingDownload.wireValue,
    errorMessage = existing?.errorMessage,
    createdAtMillis = existing?.createdAtMillis ?: nowMillis,
    updatedAtMillis = existing?.updatedAtMillis ?: nowMillis
)

