/*
 * Wraps one PulseV2ReactionState as the reaction UI state.
 */
package com.alnemex.android.pulse

data class PulseV2ReactionUiState(
    val reactionState: PulseV2ReactionState,
)
