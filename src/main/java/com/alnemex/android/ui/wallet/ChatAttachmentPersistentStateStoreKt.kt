/*
 * Reads a stored preview file for backup within a size cap and defines which presentation kinds
 * count as media.
 */
@file:JvmName("ChatAttachmentPersistentStateStoreKt")

package com.alnemex.android.ui.wallet

import java.io.File

fun readBackupPreviewBytes(path: String?): ByteArray? {
    val normalizedPath = path?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val file = File(normalizedPath)
    // Missing, unreadable, empty or over-8 MiB files give null.
    if (!file.isFile || !file.canRead() || file.length() !in 1..maxBackupPreviewBytes) return null
    // Read failures also become null instead of throwing.
    return runCatching { file.readBytes() }.getOrNull()
}

private const val maxBackupPreviewBytes: Long = 8L * 1024L * 1024L

/**
 * loadUsableStates skips rows whose kind is not in this set.
 */
internal val mediaPresentationKinds = setOf("image", "video", "audio", "file")
