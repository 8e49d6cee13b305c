/*
 * Builds and advances the progress model for one chat media upload.
 * chatAttachmentPreparationProgress creates the starting model. updateChatUploadProgress and
 * updateChatVideoCompressionProgress each return a copy with new state. Phase changes go through
 * mergeForward, so late events cannot pull a finalizing or completed upload backwards, and byte
 * counts are clamped against the total. chatUploadStageProgress turns a model into a compression
 * ring and a transfer ring for display. The remaining helpers build row and cache keys and format
 * sizes and durations.
 */
package com.alnemex.android.ui.wallet

import java.util.Locale
import kotlin.math.max

const val chatMediaUploadBatchHandoffRetentionMillis = 600_000L
const val chatMediaUploadHandoffRetentionMillis = 30_000L
const val chatMediaUploadPreviewImageAlpha = 1f
const val chatMediaUploadPreviewMaximumBytes = 524_288
const val chatMediaUploadPreviewMaximumDimensionPx = 960
const val chatMediaUploadPreviewScrimAlpha = 0.18f

private const val groupMediaUploadHandoffRowPrefix = "group_event_"

/**
 * A batchSize of 0 or 1 gets the single-upload retention; only true batches keep their handoff for
 * the longer period.
 */
fun chatMediaUploadRetentionMillisFor(upload: ChatUploadProgressModel): Long {
  return if (upload.batchSize > 1) {
    chatMediaUploadBatchHandoffRetentionMillis
  } else {
    chatMediaUploadHandoffRetentionMillis
  }
}

/**
 * A blank id yields an empty string rather than a bare prefix; " 42 " becomes "group_event_42".
 */
fun groupMediaUploadHandoffRowKey(groupEventId: String): String {
  return groupEventId
    .trim()
    .takeIf(String::isNotEmpty)
    ?.let { normalizedEventId -> "$groupMediaUploadHandoffRowPrefix$normalizedEventId" }
    .orEmpty()
}

/**
 * Inverse of groupMediaUploadHandoffRowKey: returns null for keys without the prefix and for the
 * bare prefix, so "group_event_42" gives "42".
 */
fun groupEventIdFromMediaUploadHandoffRowKey(rowKey: String): String? {
  val normalizedRowKey = rowKey.trim()
  if (!normalizedRowKey.startsWith(groupMediaUploadHandoffRowPrefix)) return null
  return normalizedRowKey
    .removePrefix(groupMediaUploadHandoffRowPrefix)
    .takeIf(String::isNotEmpty)
}

/**
 * The media kind is part of the key, so a video preview and a visual preview under one upload id
 * get separate entries.
 */
fun chatUploadPreviewCacheKey(uploadId: String, isVideo: Boolean): String {
  return "chat-upload-preview:${uploadId.trim()}:${if (isVideo) "video" else "visual"}"
}

fun chatUploadStageProgress(upload: ChatUploadProgressModel): ChatUploadStageProgress {
  // Null means no compression progress was ever reported for this upload.
  val transcodeProgress = upload.compressionProgressFraction?.coerceIn(0f, 1f)
  val isTranscoding =
    upload.phase == ChatUploadPhase.Compressing ||
      upload.phase == ChatUploadPhase.Preparing
  val compressionFraction =
    when (upload.phase) {
      ChatUploadPhase.Uploading,
      ChatUploadPhase.Finalizing,
      ChatUploadPhase.Completed -> 1f

      ChatUploadPhase.Failed ->
        when {
          upload.progressFraction > 0f -> 1f
          transcodeProgress != null -> transcodeProgress
          else -> 0f
        }

      ChatUploadPhase.Compressing,
      ChatUploadPhase.Preparing -> transcodeProgress ?: 0f
    }
  // Non-video uploads never show a compression ring. A transcoding video with no progress yet
  // spins, and a failed video with neither fraction hides the ring; a video compressing at 0.4
  // shows Determinate 0.4.
  val compressionIndicatorMode =
    when {
      !upload.isVideo -> ChatUploadProgressIndicatorMode.Hidden
      isTranscoding && compressionFraction <= 0f -> ChatUploadProgressIndicatorMode.Indeterminate
      upload.phase == ChatUploadPhase.Failed &&
        transcodeProgress == null &&
        upload.progressFraction <= 0f -> ChatUploadProgressIndicatorMode.Hidden
      else -> ChatUploadProgressIndicatorMode.Determinate
    }
  val transferFraction =
    when (upload.phase) {
      ChatUploadPhase.Uploading,
      ChatUploadPhase.Finalizing,
      ChatUploadPhase.Completed,
      ChatUploadPhase.Failed -> upload.progressFraction.coerceIn(0f, 1f)

      ChatUploadPhase.Compressing,
      ChatUploadPhase.Preparing -> 0f
    }
  // While a video transcodes only the compression ring shows. A non-video still preparing with no
  // bytes spins, and a failure before any transfer progress hides the ring.
  val transferIndicatorMode =
    when {
      upload.isVideo && isTranscoding -> ChatUploadProgressIndicatorMode.Hidden
      !upload.isVideo &&
        upload.phase == ChatUploadPhase.Preparing &&
        transferFraction <= 0f -> ChatUploadProgressIndicatorMode.Indeterminate
      upload.phase == ChatUploadPhase.Failed &&
        transferFraction <= 0f -> ChatUploadProgressIndicatorMode.Hidden
      else -> ChatUploadProgressIndicatorMode.Determinate
    }
  return ChatUploadStageProgress(
    compressionIndicatorMode = compressionIndicatorMode,
    compressionFraction = compressionFraction,
    transferIndicatorMode = transferIndicatorMode,
    transferFraction = transferFraction,
  )
}

fun chatAttachmentPreparationProgress(
  uploadId: String,
  walletScopeId: String,
  conversationId: String,
  hint: ChatAttachmentPreparationHint,
  nowMillis: Long,
  batchId: String = uploadId,
  batchIndex: Int = 0,
  batchSize: Int = 1,
): ChatUploadProgressModel {
  // Both timestamps start at nowMillis, and updateChatUploadProgress measures speed from
  // createdAtMillis. The batch defaults make a lone upload its own batch of one.
  return ChatUploadProgressModel(
    uploadId = uploadId,
    walletScopeId = walletScopeId,
    conversationId = conversationId,
    fileName = hint.fileName,
    mimeType = hint.mimeType,
    createdAtMillis = nowMillis,
    updatedAtMillis = nowMillis,
    uploadedBytes = 0L,
    totalBytes = 0L,
    averageBytesPerSecond = null,
    estimatedRemainingSeconds = null,
    phase = ChatUploadPhase.Preparing,
    errorMessage = null,
    previewBytes = hint.previewBytes,
    visualWidthPx = hint.visualWidthPx,
    visualHeightPx = hint.visualHeightPx,
    batchId = batchId,
    batchIndex = batchIndex,
    batchSize = batchSize,
  )
}

fun stableChatUploadVisualDimensions(
  existing: ChatUploadProgressModel?,
  previewBytes: ByteArray?,
): ChatVisualMediaDimensions? {
  // An existing model keeps its stored dimensions so new preview bytes cannot change its layout;
  // only a new upload reads them from the encoded bytes.
  return if (existing != null) {
    chatVisualMediaDimensions(
      widthPx = existing.visualWidthPx,
      heightPx = existing.visualHeightPx,
    )
  } else {
    chatVisualMediaDimensionsFromEncodedBytes(previewBytes)
  }
}

fun updateChatUploadProgress(
  current: ChatUploadProgressModel,
  uploadedBytes: Long,
  totalBytes: Long,
  phase: ChatUploadPhase,
  nowMillis: Long,
  errorMessage: String? = null,
): ChatUploadProgressModel {
  // A total of zero or less becomes 1, so the clamps below always have a positive upper bound.
  val normalizedTotal = totalBytes.coerceAtLeast(1L)
  val normalizedUploaded = uploadedBytes.coerceIn(0L, normalizedTotal)
  val mergedPhase = mergeForward(current.phase, phase)
  // When the phase stays Finalizing or Completed, the stored counts are kept and the incoming ones
  // are ignored.
  val effectiveTotal =
    (if (mergedPhase == current.phase && current.phase.isTerminalOrFinalizing()) {
      current.totalBytes
    } else {
      normalizedTotal
    })
      .coerceAtLeast(1L)
  val effectiveUploaded =
    when {
      // Completed forces uploaded to equal total so the bar reads full.
      mergedPhase == ChatUploadPhase.Completed -> effectiveTotal
      mergedPhase == current.phase && current.phase.isTerminalOrFinalizing() -> current.uploadedBytes
      // Between Uploading updates the count only grows; stored 500 and incoming 300 keeps 500, so
      // out-of-order reports cannot move the bar back.
      current.phase == ChatUploadPhase.Uploading &&
        phase == ChatUploadPhase.Uploading -> {
        maxOf(current.uploadedBytes, normalizedUploaded).coerceIn(0L, effectiveTotal)
      }

      else -> normalizedUploaded.coerceIn(0L, effectiveTotal)
    }

  // Speed is averaged from creation, so it includes preparing and compressing time, with elapsed
  // floored at 1 ms. For example, 2,000,000 bytes after 4000 ms gives 500,000 B/s, and with a
  // total of 8,000,000 the estimate is 12 s.
  val elapsedSeconds = ((nowMillis - current.createdAtMillis).coerceAtLeast(1L)) / 1000.0
  val bytesPerSecond =
    (effectiveUploaded / elapsedSeconds).takeIf { it > 1.0 }
  val estimatedSecondsRemaining =
    bytesPerSecond?.let { speed ->
      if (effectiveUploaded >= effectiveTotal) {
        null
      } else {
        ((effectiveTotal - effectiveUploaded) / speed).toLong().coerceAtLeast(1L)
      }
    }

  // The logical size is taken only from a positive Preparing total reported while compressing or
  // preparing; every other update carries the stored value over.
  val nextLogicalMediaSizeBytes =
    when {
      phase == ChatUploadPhase.Preparing &&
        totalBytes > 0L &&
        (
          current.phase == ChatUploadPhase.Compressing || current.phase == ChatUploadPhase.Preparing
        ) -> totalBytes
      else -> current.logicalMediaSizeBytes
    }

  return current.copy(
    updatedAtMillis = nowMillis,
    uploadedBytes = effectiveUploaded,
    totalBytes = effectiveTotal,
    averageBytesPerSecond = bytesPerSecond,
    estimatedRemainingSeconds = estimatedSecondsRemaining,
    phase = mergedPhase,
    errorMessage = if (current.phase == ChatUploadPhase.Completed) current.errorMessage else errorMessage,
    compressionProgressFraction =
      when {
        // A null fraction stays null, a still-compressing upload keeps its fraction, and any other
        // merged phase marks compression done at 1.
        current.compressionProgressFraction == null -> null
        mergedPhase == ChatUploadPhase.Compressing ->
          current.compressionProgressFraction
        else -> 1f
      },
    logicalMediaSizeBytes = nextLogicalMediaSizeBytes,
  )
}

fun updateChatVideoCompressionProgress(
  current: ChatUploadProgressModel,
  fraction: Float,
  nowMillis: Long,
  completed: Boolean = false,
): ChatUploadProgressModel {
  // The fraction never decreases: stored 0.6 with incoming 0.4 stays 0.6.
  val normalizedFraction = max(current.compressionProgressFraction ?: 0f, fraction.coerceIn(0f, 1f))
  // Once transfer has started or failed, the phase is left alone and the fraction is pinned at 1,
  // so late transcoder callbacks cannot reopen compression.
  val isPostTranscodePhase =
    current.phase == ChatUploadPhase.Uploading ||
      current.phase == ChatUploadPhase.Finalizing ||
      current.phase == ChatUploadPhase.Completed ||
      current.phase == ChatUploadPhase.Failed
  return current.copy(
    updatedAtMillis = nowMillis,
    phase =
      when {
        isPostTranscodePhase -> current.phase
        completed -> ChatUploadPhase.Preparing
        else -> ChatUploadPhase.Compressing
      },
    errorMessage =
      when (current.phase) {
        // Only a Failed upload keeps its message; any other compression update clears it.
        ChatUploadPhase.Failed -> current.errorMessage
        else -> null
      },
    compressionProgressFraction =
      if (completed || isPostTranscodePhase) {
        1f
      } else {
        normalizedFraction
      },
  )
}

private fun ChatUploadPhase.isTerminalOrFinalizing(): Boolean {
  return this == ChatUploadPhase.Finalizing ||
    this == ChatUploadPhase.Completed
}

// Once finalizing or completed, a phase is never moved back to an earlier one.
private fun mergeForward(phase: ChatUploadPhase, incoming: ChatUploadPhase): ChatUploadPhase {
  // Failed accepts any incoming phase, so a retry can move on from it, while Completed absorbs
  // everything, including Failed.
  return when (phase) {
    ChatUploadPhase.Completed -> ChatUploadPhase.Completed
    ChatUploadPhase.Failed -> incoming
    ChatUploadPhase.Compressing, ChatUploadPhase.Preparing -> incoming
    ChatUploadPhase.Uploading -> incoming
    ChatUploadPhase.Finalizing -> {
      when (incoming) {
        ChatUploadPhase.Uploading,
        ChatUploadPhase.Finalizing,
        ChatUploadPhase.Compressing,
        ChatUploadPhase.Preparing -> ChatUploadPhase.Finalizing
        ChatUploadPhase.Completed,
        ChatUploadPhase.Failed -> incoming
      }
    }
  }
}

/**
 * Divides by 1024 up to GB. Bytes are shown whole; larger units get one decimal with a comma
 * separator from the German locale. For example, 1536 gives "1,5 KB" and a negative count gives "0
 * B".
 */
fun byteCountLabel(bytes: Long): String {
  val normalized = bytes.coerceAtLeast(0L).toDouble()
  val units = listOf("B", "KB", "MB", "GB")
  var value = normalized
  var unitIndex = 0
  while (value >= 1024 && unitIndex < units.lastIndex) {
    value /= 1024
    unitIndex += 1
  }
  return if (unitIndex == 0) {
    "${normalized.toLong()} ${units[unitIndex]}"
  } else {
    String.format(Locale.GERMANY, "%.1f %s", value, units[unitIndex])
  }
}

/**
 * 59 gives "59s", 125 gives "2m 5s", and 3725 gives "1h 2m", dropping the seconds.
 */
fun durationLabel(seconds: Long): String {
  if (seconds < 60L) return "${seconds}s"
  if (seconds < 3_600L) return "${seconds / 60L}m ${seconds % 60L}s"
  return "${seconds / 3_600L}h ${(seconds % 3_600L) / 60L}m"
}
