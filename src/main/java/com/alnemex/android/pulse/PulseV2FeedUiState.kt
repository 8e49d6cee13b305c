/*
 * Pairs a feed view state with optional error text, defaulting to none.
 */
package com.alnemex.android.pulse

data class PulseV2FeedUiState(
    val feedState: PulseV2FeedViewState,
    val errorText: String? = null,
)
