package com.alnemex.android.chat

import android.content.Context

/**
 * Global chat wallpaper settings in the "alnemex_chat_wallpaper_settings" preferences. A missing
 * skin reads as the default skin, the profile-avatar wallpapers default to on at 25 % brightness,
 * and a missing mutation is counter 0 with the all-zero revision id at time 0.
 */
class ChatWallpaperSettingsStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    fun loadGlobalPreferences(): ChatWallpaperGlobalPreferences = ChatWallpaperGlobalPreferences(
        skin = ChatWallpaperSkin.fromKey(prefs.getString("global_skin", null)) ?: ChatWallpaperSkin.Default,
        profileAvatarWallpapersEnabled = prefs.getBoolean("profile_avatar_wallpapers_enabled", true),
        profileAvatarWallpaperBrightnessPercent = prefs.getInt("profile_avatar_wallpaper_brightness_percent", 25),
        mutationRevision = prefs.getLong("mutation_revision", 0L),
        mutationRevisionId = prefs.getString("mutation_revision_id", null) ?: emptyMutationRevisionId,
        updatedAtMillis = prefs.getLong("mutation_updated_at_millis", 0L),
    )

    /** Stores the settings as the next mutation: the counter counts up, with a fresh id and time. */
    fun saveGlobalPreferences(skin: ChatWallpaperSkin, profileAvatarWallpapersEnabled: Boolean, profileAvatarWallpaperBrightnessPercent: Int) {
        prefs.edit()
            .putString("global_skin", skin.key)
            .putBoolean("profile_avatar_wallpapers_enabled", profileAvatarWallpapersEnabled)
            .putInt("profile_avatar_wallpaper_brightness_percent", profileAvatarWallpaperBrightnessPercent)
            .putLong("mutation_revision", (prefs.getLong("mutation_revision", 0L) + 1L).coerceAtMost(9007199254740991L))
            .putString("mutation_revision_id", randomWallpaperMutationRevisionId())
            .putLong("mutation_updated_at_millis", System.currentTimeMillis().coerceAtLeast(1L))
            .apply()
    }

    companion object {
        private const val prefsName = "alnemex_chat_wallpaper_settings"
        private const val emptyMutationRevisionId = "00000000000000000000000000000000"

        /**
         * 32 lowercase hex characters, the same form as a contact wallpaper mutation id.
         */
        val mutationRevisionIdPattern = Regex("^[a-f0-9]{32}$")
    }
}
