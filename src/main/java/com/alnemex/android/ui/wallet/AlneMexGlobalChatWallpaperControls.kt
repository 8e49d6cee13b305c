/*
 * Bundles the chat wallpaper skin with its change callback and the profile-avatar wallpaper
 * controls, so one value carries the state and its handlers.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.ChatWallpaperSkin

data class AlneMexGlobalChatWallpaperControls(
    val skin: ChatWallpaperSkin,
    val onSkinChange: (ChatWallpaperSkin) -> Unit,
    val profileAvatar: AlneMexGlobalProfileAvatarWallpaperControls
)
