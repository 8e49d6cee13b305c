/*
 * Describes how a chat wallpaper is drawn: a custom image, a profile avatar emoji or a profile
 * avatar image, each with its settings; the two file-backed variants share BitmapBacked for their
 * imagePath.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.ContactChatWallpaperImagePreferences
import com.alnemex.android.chat.ContactProfileAvatarWallpaperPreferences

sealed interface AlneMexWallpaperVisualPresentation {
    sealed interface BitmapBacked : AlneMexWallpaperVisualPresentation {
        val imagePath: String
    }

    data class CustomImage(
        val settings: ContactChatWallpaperImagePreferences,
    ) : BitmapBacked {
        /**
         * Read from settings on every access rather than stored, so it always matches the saved
         * preference.
         */
        override val imagePath: String
            get() = settings.imagePath
    }

    data class ProfileAvatarEmoji(
        val emoji: String,
        val settings: ContactProfileAvatarWallpaperPreferences,
    ) : AlneMexWallpaperVisualPresentation

    data class ProfileAvatarImage(
        override val imagePath: String,
        val settings: ContactProfileAvatarWallpaperPreferences,
    ) : BitmapBacked
}
