/*
 * Pairs the detail state with optional error text, where null means no error.
 */
package com.alnemex.android.pulse

data class PulseV2PostDetailUiState(
    val detailState: PulseV2PostDetailState,
    val errorText: String? = null,
)
