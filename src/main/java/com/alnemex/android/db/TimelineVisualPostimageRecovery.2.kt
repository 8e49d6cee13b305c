package com.alnemex.android.db

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Yields "sourceKind:sourceId"; a kind of "a" with id "b" gives "a:b".
 */
internal fun TimelinePayloadPresentationEntity.ownerId(): String =
    "$sourceKind:$sourceId"

/**
 * Appends the revision to the owner ID, so "a:b" at revision 2 becomes "a:b:2".
 */
internal fun TimelinePayloadPresentationEntity.revisionKey(): String =
    "${ownerId()}:$sourceRevision"

/**
 * 64 MiB, so at most 2,048 reads of the 32 KiB hashing buffer.
 */
private const val maximumRecoverySourceBytes: Long = 64L * 1024L * 1024L
private const val maximumVisualDecodeMillis: Long = 5_000L
private const val maximumRelayHashMillis: Long = 5_000L
private const val maximumVisualRecoveryPriorityOwners = 96
private const val maximumDurableRetryMarkers = 2_000
private const val minimumRetryDelayMillis: Long = 30_000L

internal const val visualRecoveryCursorMarker =
    "timeline_visual_postimage_cursor_v1"
internal const val visualRecoveryRetryMarkerPrefix =
    "timeline_visual_postimage_retry_v1:"

private const val minimumHistoryRowsPerSlice = 1
internal const val defaultVisualRecoveryRowsPerSlice = 8
internal const val maximumVisualRecoveryRowsPerSlice = 12
private val sha256Regex = Regex("^[0-9a-f]{64}$")

/**
 * Accepts the file only if it is a readable, non-empty regular file within the
 * byte budget, matches the recorded size (when one is set), and, when a SHA-256
 * is recorded, has a valid hex ID whose digest equals the file contents.
 */
internal suspend fun File.matchesTypedRelayMetadata(
    presentation: TimelinePayloadPresentationEntity,
): Boolean {
    if (!isFile || !canRead() || length() <= 0L || length() > maximumRecoverySourceBytes) {
        return false
    }
    // Only a positive recorded size must match; a null, zero or negative size is ignored.
    if (presentation.sizeBytes?.takeIf { it > 0L }?.let { length() != it } == true) {
        return false
    }
    // Trimmed and lowercased so uppercase or padded hex still matches the lowercase digest below.
    val expected = presentation.sha256Hex?.trim()?.lowercase().orEmpty()
    if (expected.isEmpty()) {
        return true
    }
    if (!sha256Regex.matches(expected)) {
        return false
    }
    return sha256Hex() == expected
}

private suspend fun File.sha256Hex(): String {
    return FileInputStream(this).use { input ->
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(32 * 1024)
        while (true) {
            // Checked before each read, so cancellation stops hashing a large file partway
            // through.
            coroutineContext.ensureActive()
            val read = input.read(buffer)
            if (read < 0) {
                break
            }
            if (read > 0) {
                digest.update(buffer, 0, read)
            }
        }
        // Two lowercase hex digits per byte turn 32 digest bytes into 64 characters.
        digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}

internal fun retryMarkerSource(ownerId: String): String =
    "$visualRecoveryRetryMarkerPrefix$ownerId"
