package com.alnemex.android.ui.wallet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.alnemex.android.db.TimelinePresentationSnapshot

/**
 * Holds the current timeline presentation state. Generations with matching
 * metadata update bitmaps in place; any other generation replaces the state.
 */
internal class StableTimelinePresentationFlowState(
    initial: TimelinePresentationSnapshot
) {
    private var currentState by mutableStateOf(
        StableTimelinePresentationState.from(initial)
    )

    val current: StableTimelinePresentationState
        get() = currentState

    /**
     * Unlike the fullscreen holder, every mismatched generation replaces the state, including a
     * non-authoritative one.
     */
    fun applyGeneration(generation: TimelinePresentationSnapshot) {
        val state = currentState
        // A matching generation with a read failure is ignored by the state itself.
        if (state.acceptsMetadata(generation)) {
            state.applyGeneration(generation)
        } else {
            // A metadata change supplies a fresh presentation state.
            currentState = StableTimelinePresentationState.from(generation)
        }
    }
}
