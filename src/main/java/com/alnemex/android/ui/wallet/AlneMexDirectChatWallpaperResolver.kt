/*
 * Chooses a direct chat's wallpaper by fixed priority: a custom image first, then the contact's
 * skin override, then the peer's avatar (image before emoji) when avatar wallpapers are on, and
 * otherwise the global skin. Each rule returns as soon as it matches, so later rules only see
 * contacts that failed every earlier one.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.ChatWallpaperSkin
import com.alnemex.android.chat.ContactAvatarWallpaperMode
import com.alnemex.android.chat.ContactChatPreferences

internal object AlneMexDirectChatWallpaperResolver {
    fun resolve(
        isDirectChat: Boolean,
        globalSkin: ChatWallpaperSkin,
        preferences: ContactChatPreferences?,
        peerAvatar: AlneMexPeerAvatarWallpaperVisual?,
        profileAvatarWallpaperEnabled: Boolean,
        profileAvatarWallpaperBrightnessPercent: Int = 25,
        isReadableLocalImage: (String) -> Boolean = { true }
    ): AlneMexDirectChatWallpaperPresentation {
        // Non-direct chats and contacts without stored preferences ignore every per-contact
        // setting.
        if (!isDirectChat || preferences == null) return AlneMexDirectChatWallpaperPresentation.global(globalSkin)
        // Only a non-null result of sanitized() selects the custom image rule.
        val customWallpaper = preferences.customWallpaperImage?.sanitized()
        val skinOverride = preferences.wallpaperSkinOverride
        val skin = skinOverride ?: globalSkin

        // The custom image still carries the contact's skin override if one exists, else the
        // global skin.
        if (customWallpaper != null) {
            return AlneMexDirectChatWallpaperPresentation(
                source = AlneMexDirectChatWallpaperSource.CustomImage,
                skin = skin,
                customImage = customWallpaper
            )
        }

        // Reached only without a custom image.
        if (skinOverride != null) {
            return AlneMexDirectChatWallpaperPresentation(
                source = AlneMexDirectChatWallpaperSource.ContactSkin,
                skin = skinOverride
            )
        }

        val avatarWallpaper = preferences.avatarWallpaper.sanitized()
        // Either the app-wide switch or the contact's Disabled mode turns the avatar layer off.
        if (
            !profileAvatarWallpaperEnabled ||
            avatarWallpaper.mode == ContactAvatarWallpaperMode.Disabled
        ) {
            return AlneMexDirectChatWallpaperPresentation.global(globalSkin)
        }
        // The stored brightness is replaced by resolvedBrightnessPercent given the global percent,
        // which defaults to 25.
        val effectiveAvatarWallpaper = avatarWallpaper.copy(
            brightnessPercent = avatarWallpaper.resolvedBrightnessPercent(
                profileAvatarWallpaperBrightnessPercent
            )
        )
        // A null peerAvatar leaves sanitizedAvatar null, so the when below ends in the global
        // fallback.
        val sanitizedAvatar = peerAvatar?.sanitized(isReadableLocalImage)

        // An avatar image takes precedence over an emoji avatar.
        return when {
            // Avatar layers sit on the global skin; no skin override exists here, since one would
            // have returned earlier.
            sanitizedAvatar?.imagePath != null -> AlneMexDirectChatWallpaperPresentation(
                source = AlneMexDirectChatWallpaperSource.PeerAvatarImage,
                skin = globalSkin,
                profileAvatar = AlneMexProfileAvatarWallpaperLayer(
                    imagePath = sanitizedAvatar.imagePath,
                    settings = effectiveAvatarWallpaper
                )
            )
            sanitizedAvatar?.emoji != null -> AlneMexDirectChatWallpaperPresentation(
                source = AlneMexDirectChatWallpaperSource.PeerAvatarEmoji,
                skin = globalSkin,
                profileAvatar = AlneMexProfileAvatarWallpaperLayer(
                    emoji = sanitizedAvatar.emoji,
                    settings = effectiveAvatarWallpaper
                )
            )
            else -> AlneMexDirectChatWallpaperPresentation.global(globalSkin)
        }
    }
}
