/*
 * Copies a verified inline full-content asset for a timeline source into a file in the app's
 * private storage, on the IO dispatcher. The source's current presentation revision gates the
 * lookup, and a debt binding for that revision throws TimelineFullContentDebtException. A missing
 * presentation, a stale revision or an unverifiable asset returns null. Files are named by content
 * hash and reused while they still match; otherwise the bytes go through a synced temporary file
 * that is checked before and after it is renamed into place.
 */
package com.alnemex.android.db

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TimelineFullContentMaterializer(
  context: Context,
  private val database: AlneMexDatabase = AlneMexDatabaseProvider.get(context.applicationContext),
) {
  private val managedRoot = File(context.applicationContext.filesDir, "alnemex-relay/sql-inline-v1")

  suspend fun materializeForExplicitUse(
    sourceKind: String,
    sourceId: String,
    expectedSourceRevision: String? = null,
  ): TimelineFullContentMaterializedFile? = withContext(Dispatchers.IO) {
    require(sourceKind in AlneMexTimelineSourceKind.all) { "Unsupported timeline source kind." }
    require(sourceId.isNotBlank()) { "Timeline source id is required." }
    val presentation = database.timelinePresentationDao().get(sourceKind, sourceId) ?: return@withContext null
    // With no expected revision, the current one is used, so the check below always passes.
    val revision = expectedSourceRevision ?: presentation.sourceRevision
    if (revision != presentation.sourceRevision) return@withContext null
    // The resolved query returns only ready rows, so a debt binding of this revision is read
    // apart and reaches the debt check below.
    val row = database.timelineFullContentDao().resolvedForRevision(sourceKind, sourceId, revision)
      ?: database.timelineFullContentDao().getBinding(sourceKind, sourceId)
        ?.takeIf { it.state == "debt" && it.sourceRevision == revision }
        ?.let { TimelineFullContentResolvedRow(it, null, null, null) }
      ?: return@withContext null
    if (row.binding.state == "debt") {
      throw TimelineFullContentDebtException(row.binding.debtCode ?: "inline_content_unavailable")
    }
    val asset = row.asVerifiedFullContentAsset() ?: return@withContext null
    // A zero-byte asset fails this check and throws rather than returning null.
    check(asset.byteCount in 1L..49152L) { "Inline full-content byte limit exceeded." }
    val extension = managedExtension(asset.mimeType)
    // Naming by content hash lets sources with identical bytes share one file.
    val target = File(managedRoot, "${asset.contentSha256Hex}.$extension")
    if (target.isVerifiedManagedCopyOf(asset)) {
      return@withContext TimelineFullContentMaterializedFile(target, asset.mimeType, asset.byteCount, asset.contentSha256Hex, revision)
    }
    if (!managedRoot.exists() && !managedRoot.mkdirs()) {
      error("Unable to create managed inline-content directory.")
    }
    // Write to a temporary file, verify it, then move it into place.
    val partial = File(managedRoot, ".${asset.contentSha256Hex}.${System.nanoTime()}.part")
    try {
      FileOutputStream(partial).use { output ->
        output.write(asset.contentBytes)
        output.fd.sync()
      }
      // The partial copy is checked before the existing target is deleted, so a bad write leaves
      // the old file in place.
      check(partial.isVerifiedManagedCopyOf(asset)) { "Managed inline-content write verification failed." }
      if (target.exists() && !target.delete()) {
        error("Unable to replace invalid managed inline-content file.")
      }
      // A failed rename is tolerated if the target already holds matching bytes.
      if (!partial.renameTo(target) && !target.isVerifiedManagedCopyOf(asset)) {
        error("Unable to activate managed inline-content file.")
      }
      check(target.isVerifiedManagedCopyOf(asset)) { "Activated managed inline-content file failed verification." }
    } finally {
      // After a successful rename the partial no longer exists, so this only removes leftovers
      // from a failure.
      if (partial.exists()) partial.delete()
    }
    TimelineFullContentMaterializedFile(target, asset.mimeType, asset.byteCount, asset.contentSha256Hex, revision)
  }
}

/**
 * The length is compared first so that mismatched files are never read; the bytes must then match
 * both the asset bytes and its SHA-256 hex.
 */
private fun File.isVerifiedManagedCopyOf(asset: TimelineFullContentAssetEntity): Boolean {
  if (!isFile || !canRead() || length() != asset.byteCount) return false
  val bytes = runCatching { readBytes() }.getOrNull() ?: return false
  if (bytes.size > 49152) return false
  return bytes.contentEquals(asset.contentBytes) && bytes.sha256Hex() == asset.contentSha256Hex
}

/**
 * The type is matched after trimming and lowercasing, so " Image/JPEG " gives "jpg"; unlisted
 * types give "bin".
 */
private fun managedExtension(mimeType: String): String = when (mimeType.trim().lowercase()) {
  "text/plain" -> "txt"
  "application/pdf" -> "pdf"
  "audio/aac" -> "aac"
  "audio/mp4", "audio/m4a", "audio/x-m4a" -> "m4a"
  "audio/mpeg" -> "mp3"
  "audio/ogg" -> "ogg"
  "video/webm" -> "webm"
  "video/mp4" -> "mp4"
  "image/png" -> "png"
  "image/jpeg" -> "jpg"
  "image/webp" -> "webp"
  else -> "bin"
}
