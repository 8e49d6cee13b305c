package com.alnemex.android.ui.wallet

import java.util.Locale

private val chatVideoExtensions = listOf(".mp4", ".m4v", ".mov", ".webm", ".3gp", ".mkv")

/**
 * A "video/" MIME type or a video file name is enough; a null argument counts as empty.
 */
fun isChatVideoAttachment(mimeType: String?, fileName: String?): Boolean {
    val normalizedMime = mimeType?.trim()?.lowercase(Locale.US).orEmpty()
    val normalizedName = fileName?.trim()?.lowercase(Locale.US).orEmpty()
    return normalizedMime.startsWith("video/") || chatVideoExtensions.any(normalizedName::endsWith)
}
