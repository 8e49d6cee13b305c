/*
 * Runs observe only while no scroll is in progress, else returns null.
 */
package com.alnemex.android.ui.wallet

internal object GroupTimelineViewportPublicationPolicy {
    fun <T> observeWhenIdle(
        isScrollInProgress: Boolean,
        observe: () -> T,
    ): T? = if (isScrollInProgress) null else observe()
}
