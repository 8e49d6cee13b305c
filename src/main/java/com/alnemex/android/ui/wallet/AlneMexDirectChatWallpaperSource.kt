/*
 * Labels which resolver rule chose a direct chat's wallpaper.
 */
package com.alnemex.android.ui.wallet

internal enum class AlneMexDirectChatWallpaperSource {
    CustomImage,
    ContactSkin,
    PeerAvatarImage,
    PeerAvatarEmoji,
    GlobalSkin
}
