/*
 * Holds one contact's settings for showing the avatar as chat wallpaper. sanitized() returns a
 * copy with every number clamped and a bad revision id replaced by the default id.
 * resolvedBrightnessPercent sanitizes first, then falls back to the global brightness when the
 * record still looks untouched.
 */
package com.alnemex.android.chat

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

data class ContactProfileAvatarWallpaperPreferences(
    val mode: ContactAvatarWallpaperMode = ContactAvatarWallpaperMode.Automatic,
    val sizePercent: Int = 90,
    val positionXPercent: Int = 0,
    val positionYPercent: Int = 0,
    val brightnessPercent: Int = 25,
    val mutationRevision: Long = 0,
    val mutationRevisionId: String = "00000000000000000000000000000000",
    val updatedAtMillis: Long = 0,
) {
    /**
     * Size is clamped to 25..200, each position to -50..50 and brightness to 0..100, while
     * revision and timestamp are floored at zero; for example, sizePercent 300 becomes 200 and
     * positionXPercent -80 becomes -50.
     */
    fun sanitized(): ContactProfileAvatarWallpaperPreferences = copy(
        mode = mode,
        sizePercent = sizePercent.coerceIn(
            25,
            200,
        ),
        positionXPercent = positionXPercent.coerceIn(
            -50,
            50,
        ),
        positionYPercent = positionYPercent.coerceIn(
            -50,
            50,
        ),
        brightnessPercent = brightnessPercent.coerceIn(
            0,
            100,
        ),
        mutationRevision = mutationRevision.coerceAtLeast(0),
        mutationRevisionId = mutationRevisionId.takeIf {
            // An id that fails wallpaperMutationRevisionIdPattern is replaced by the default id
            // rather than rejected.
            wallpaperMutationRevisionIdPattern.matches(it)
        } ?: "00000000000000000000000000000000",
        updatedAtMillis = updatedAtMillis.coerceAtLeast(0),
    )

    fun resolvedBrightnessPercent(globalBrightnessPercent: Int): Int {
        val sanitized = sanitized()
        // Untouched default brightness defers to the global setting.
        return if (
            sanitized.brightnessPercent == 25 &&
            sanitized.mutationRevision == 0L &&
            sanitized.mutationRevisionId == "00000000000000000000000000000000" &&
            sanitized.updatedAtMillis == 0L
        ) {
            // The global value is clamped the same way, so 140 becomes 100.
            globalBrightnessPercent.coerceIn(
                0,
                100,
            )
        } else {
            sanitized.brightnessPercent
        }
    }
}
