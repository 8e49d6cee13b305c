/*
 * Reacts to a strip visibility change: hiding is ignored, while showing sets the strip visible and
 * extends its auto-hide delay using 5000.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

suspend fun chatFullscreenThumbnailStripChanged(
    visible: Boolean,
    showThumbnailStrip: MutableState<Boolean>,
    protectedThumbnailAutoHideUntilMillis: MutableState<Long>,
    thumbnailAutoHideDelayMillis: MutableState<Long>,
) {
    if (!visible) return
    showThumbnailStrip.value = true
    updateThumbnailAutoHideDelay(
        protectedThumbnailAutoHideUntilMillis,
        thumbnailAutoHideDelayMillis,
        5000L
    )
}
