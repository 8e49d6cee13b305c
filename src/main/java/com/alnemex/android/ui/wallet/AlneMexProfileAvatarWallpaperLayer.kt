/*
 * Pairs one avatar source with wallpaper preferences; construction throws IllegalArgumentException
 * when imagePath and emoji are both null or both set.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.ContactProfileAvatarWallpaperPreferences

data class AlneMexProfileAvatarWallpaperLayer(
    val imagePath: String? = null,
    val emoji: String? = null,
    val settings: ContactProfileAvatarWallpaperPreferences
) {
    init {
        require((imagePath == null) != (emoji == null)) {
            "An avatar wallpaper is exactly one local image or one emoji."
        }
    }
}
