/*
 * Decides whether a new chat viewport snapshot must be captured. Capture is always needed before
 * the first publication or when the row count changes. Otherwise it happens only after scrolling
 * stops and the viewport differs from the published one.
 */
package com.alnemex.android.ui.wallet

internal object ChatViewportPublicationPolicy {
    fun shouldCapture(
        isScrollInProgress: Boolean,
        publicationInitialized: Boolean,
        publishedTimelineRowCount: Int,
        currentTimelineRowCount: Int,
        currentViewportMatchesPublished: () -> Boolean
    ): Boolean {
        if (!publicationInitialized) return true
        if (publishedTimelineRowCount != currentTimelineRowCount) return true
        // The row-count check comes first, so a count change still forces a capture mid-scroll,
        // while the viewport comparison lambda never runs during scrolling.
        if (isScrollInProgress) return false
        return !currentViewportMatchesPublished()
    }

    fun <T> captureIfNeeded(
        isScrollInProgress: Boolean,
        publicationInitialized: Boolean,
        publishedTimelineRowCount: Int,
        currentTimelineRowCount: Int,
        currentViewportMatchesPublished: () -> Boolean,
        capture: () -> T
    ): T? {
        // Same rule as shouldCapture, with short-circuiting that likewise skips the comparison
        // lambda while scrolling.
        val shouldCapture = !publicationInitialized ||
            publishedTimelineRowCount != currentTimelineRowCount ||
            (!isScrollInProgress && !currentViewportMatchesPublished())
        return if (shouldCapture) capture() else null
    }
}
