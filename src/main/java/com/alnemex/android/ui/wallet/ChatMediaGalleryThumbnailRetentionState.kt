/*
 * Holds retained gallery thumbnails in order, oldest first, with lookups by stable key that scan
 * the list and return the first match.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.SqlCompactBitmap

internal data class ChatMediaGalleryThumbnailRetentionState(
    val orderedThumbnails: List<ChatMediaGalleryRetainedThumbnail> = emptyList(),
) {
    val size: Int
        get() = orderedThumbnails.size

    operator fun contains(stableKey: String): Boolean = orderedThumbnails.any {
        it.stableKey == stableKey
    }

    operator fun get(stableKey: String): SqlCompactBitmap? = orderedThumbnails
        .firstOrNull { it.stableKey == stableKey }
        ?.compactBitmap

    /**
     * Keeps list order; a repeated key stays at its first position but takes the later bitmap.
     */
    fun asMap(): Map<String, SqlCompactBitmap> = orderedThumbnails.associateTo(
        LinkedHashMap(orderedThumbnails.size),
    ) { it.stableKey to it.compactBitmap }
}
