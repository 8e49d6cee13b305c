/*
 * Describes the wallpaper a direct chat should draw: which rule chose it, the skin to use, and at
 * most one image-backed layer, either a contact's custom image or a profile-avatar layer.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.ChatWallpaperSkin
import com.alnemex.android.chat.ContactChatWallpaperImagePreferences

internal data class AlneMexDirectChatWallpaperPresentation(
    val source: AlneMexDirectChatWallpaperSource,
    val skin: ChatWallpaperSkin,
    val customImage: ContactChatWallpaperImagePreferences? = null,
    val profileAvatar: AlneMexProfileAvatarWallpaperLayer? = null
) {
    init {
        // Setting both layers throws IllegalArgumentException.
        require(customImage == null || profileAvatar == null) {
            "Only one bitmap-backed wallpaper layer may be active."
        }
    }

    companion object {
        /**
         * The fallback presentation: global skin with no image layer.
         */
        fun global(skin: ChatWallpaperSkin): AlneMexDirectChatWallpaperPresentation = AlneMexDirectChatWallpaperPresentation(
            source = AlneMexDirectChatWallpaperSource.GlobalSkin,
            skin = skin
        )
    }
}
