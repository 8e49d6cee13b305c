package com.alnemex.android.db

import java.util.Locale
import org.json.JSONObject

/** The sync-marker source under which a projection's terminal file-materialization debt is kept. */
internal fun projectedFileFailureMarker(sourceKind: String, sourceId: String): String =
    "timeline_presentation_projected_file_failure_v1:${sourceKind.trim()}:${sourceId.trim()}"

/** The debt belongs to the revision that failed; a new revision clears it. */
internal fun TimelinePayloadPresentationEntity.materializationDebtRevisionToken(): String = sourceRevision

internal fun TimelinePayloadPresentationEntity.isPdfPresentation(): Boolean =
    presentationKind.equals("pdf", ignoreCase = true) ||
        mimeType?.trim()?.lowercase(Locale.ROOT) == "application/pdf" ||
        fileName?.trim()?.lowercase(Locale.ROOT)?.endsWith(".pdf") == true ||
        fileExtension?.trim()?.trimStart('.')?.lowercase(Locale.ROOT) == "pdf"

/** A trimmed, non-blank path stored under [name], or null. */
internal fun JSONObject.optionalPath(name: String): String? =
    if (isNull(name)) null else optString(name).trim().takeIf(String::isNotEmpty)

/**
 * The compact postimage a restored row can get from its own files: the preview image first, else
 * the original by the row's kind (image, video or PDF); null when neither yields one.
 */
internal fun TimelinePayloadPresentationEntity.compactRestoredTimelinePresentationSource(
    previewPath: String?,
    localPath: String?,
): ByteArray? {
    fun readable(path: String?): java.io.File? =
        path?.trim()?.takeIf(String::isNotEmpty)?.let { java.io.File(it) }?.takeIf { it.isFile && it.canRead() && it.length() > 0L }
    readable(previewPath)?.compactImageFile()?.let { return it }
    val original = readable(localPath) ?: return null
    return when {
        presentationKind == "image" -> original.compactImageFile()
        presentationKind == "video" -> original.compactVideoFile()
        isPdfPresentation() -> original.compactPdfFile()
        else -> null
    }
}
