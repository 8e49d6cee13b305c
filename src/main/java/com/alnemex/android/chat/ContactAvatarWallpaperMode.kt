/*
 * Maps wire strings to avatar wallpaper modes. fromWireValue trims and lowercases its input, so "
 * Enabled " gives Enabled, and null or unknown text gives Automatic.
 */
package com.alnemex.android.chat

import java.util.Locale

enum class ContactAvatarWallpaperMode(
    val wireValue: String,
) {
    Automatic("automatic"),
    Enabled("enabled"),
    Disabled("disabled");

    companion object {
        fun fromWireValue(value: String?): ContactAvatarWallpaperMode {
            val normalized = value?.trim()?.lowercase(Locale.US)
            return entries.firstOrNull { mode -> mode.wireValue == normalized } ?: Automatic
        }
    }
}
