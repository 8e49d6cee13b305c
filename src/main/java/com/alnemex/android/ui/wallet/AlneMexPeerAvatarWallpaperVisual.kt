/*
 * Normalizes a peer avatar wallpaper choice to at most one trimmed source, preferring a readable
 * image over an emoji.
 */
package com.alnemex.android.ui.wallet

data class AlneMexPeerAvatarWallpaperVisual(
    val imagePath: String? = null,
    val emoji: String? = null
) {
    fun sanitized(isReadableLocalImage: (String) -> Boolean = { true }): AlneMexPeerAvatarWallpaperVisual? {
        val cleanImagePath = imagePath
            ?.trim()
            ?.takeIf { it.isNotEmpty() && isReadableLocalImage(it) }
        val cleanEmoji = emoji
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        // Image wins: " a.png " with emoji "x" yields only "a.png"; blank or rejected paths fall
        // to emoji, else null.
        return when {
            cleanImagePath != null -> AlneMexPeerAvatarWallpaperVisual(imagePath = cleanImagePath)
            cleanEmoji != null -> AlneMexPeerAvatarWallpaperVisual(emoji = cleanEmoji)
            else -> null
        }
    }
}
