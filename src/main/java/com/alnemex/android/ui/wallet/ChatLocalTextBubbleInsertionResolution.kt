/*
 * Result of ChatLocalTextBubbleInsertionPolicy.resolve: the keys to animate and the updated
 * handled request counter.
 */
package com.alnemex.android.ui.wallet

internal data class ChatLocalTextBubbleInsertionResolution(
    val animatedKeys: Set<String>,
    val handledRequest: Int,
)
