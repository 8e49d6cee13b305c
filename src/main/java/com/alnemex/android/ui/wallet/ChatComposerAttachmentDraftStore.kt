package com.alnemex.android.ui.wallet

import android.system.Os
import android.system.OsConstants
import java.io.File
import org.json.JSONObject

private const val composerDraftManifestSchema = "alnemex-composer-attachment-draft-v1"

private const val composerDraftManifestVersion = 1

private const val composerDraftManifestName = "manifest.enc"

private const val composerDraftRootName = "alnemex-composer-drafts-v1"

private const val composerDraftCleanupScanLimit = 160

/**
 * 1 MiB (2^20 bytes).
 */
private const val composerDraftMaxManifestBytes = 1 shl 20

private const val composerDraftCipherSchema = "alnemex-composer-attachment-draft-sealed-v1"

private const val composerDraftKeyAlias = "alnemex_composer_attachment_draft_v1"

private const val composerDraftCipherTransformation = "AES/GCM/NoPadding"

/**
 * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, seven days.
 */
private const val composerDraftTtlMillis = 7L * 24L * 60L * 60L * 1_000L

private const val composerDraftMaxRestoredItems = 100

/**
 * 256 MiB (2^28 bytes).
 */
private const val composerDraftMaxVoiceBytes = 268_435_456L

/**
 * 4 GiB (2^32 bytes).
 */
private const val composerDraftMaxItemBytes = 4_294_967_296L

/**
 * Only lowercase hyphenated UUID text, 36 characters.
 */
private val composerDraftIdRegex =
    Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

private val composerDraftKeyLock = Any()

private val composerDraftManifestIoLock = Any()

private val composerDraftDeletedIds = LinkedHashSet<String>()

private const val composerDraftDeletedIdLimit = 512

private fun JSONObject.optNullableString(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

private fun JSONObject.optNullableLong(key: String): Long? =
    if (isNull(key)) null else optLong(key)

private fun JSONObject.optNullableDouble(key: String): Double? =
    if (isNull(key)) null else optDouble(key)

private fun requireDraftId(value: String) {
    require(composerDraftIdRegex.matches(value))
}

private fun fsyncDirectory(directory: File) {
    // Fsyncing the directory itself makes entry creations and renames inside it durable.
    val descriptor = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
    try {
        Os.fsync(descriptor)
    } finally {
        Os.close(descriptor)
    }
}

private fun deleteDirectory(directory: File) {
    // If canonicalization fails, nothing is deleted.
    val root = runCatching { directory.canonicalFile }.getOrNull() ?: return
    // Children are removed first because a non-empty directory cannot be deleted.
    root.listFiles().orEmpty().forEach { child ->
        if (child.isDirectory) {
            deleteDirectory(child)
        } else {
            child.delete()
        }
    }
    root.delete()
}
