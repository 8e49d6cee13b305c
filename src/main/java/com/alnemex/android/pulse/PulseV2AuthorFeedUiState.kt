/*
 * Pairs an author feed state with optional error text for display.
 */
package com.alnemex.android.pulse

data class PulseV2AuthorFeedUiState(
    val authorFeedState: PulseV2AuthorFeedState,
    val errorText: String? = null,
)
