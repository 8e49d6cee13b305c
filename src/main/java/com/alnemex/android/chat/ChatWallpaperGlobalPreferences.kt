/*
 * Groups the global chat wallpaper choices together with their mutation revision fields and update
 * time.
 */
package com.alnemex.android.chat

data class ChatWallpaperGlobalPreferences(
    val skin: ChatWallpaperSkin,
    val profileAvatarWallpapersEnabled: Boolean,
    val profileAvatarWallpaperBrightnessPercent: Int,
    val mutationRevision: Long,
    val mutationRevisionId: String,
    val updatedAtMillis: Long
)
