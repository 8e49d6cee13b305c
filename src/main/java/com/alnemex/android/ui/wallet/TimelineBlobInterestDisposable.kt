/*
 * Removes an owner's published gallery viewport interest from the shared registry when the effect
 * that returned it is disposed.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.DisposableEffectResult
import com.alnemex.android.db.TimelinePresentationGalleryViewportRegistry

internal class TimelineBlobInterestDisposable(
    private val ownerId: String
) : DisposableEffectResult {
    override fun dispose() {
        TimelinePresentationGalleryViewportRegistry.clear(ownerId)
    }
}
