/*
 * Keeps the fullscreen timeline state and picks, for each incoming generation, how to apply it. An
 * authoritative generation with a matching metadata key updates bitmaps in place, and one with
 * another key replaces the state. A non-authoritative generation replaces the state only while the
 * current state is itself non-authoritative; otherwise the last authoritative state is kept.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.alnemex.android.db.TimelinePresentationSnapshot

internal class StableFullscreenTimelinePresentationState(
    initial: TimelinePresentationSnapshot
) {
    private var currentPresentationState by mutableStateOf(
        StableTimelinePresentationState.from(initial)
    )
    /**
     * Follows the latest generation even when the state is kept, so it can read false while
     * metadataSnapshot is still authoritative.
     */
    private var currentMetadataAuthoritative by mutableStateOf(
        initial.metadataAuthoritative
    )

    val presentationState: StableTimelinePresentationState
        get() = currentPresentationState

    val metadataSnapshot: TimelinePresentationSnapshot
        get() = presentationState.metadataSnapshot

    val metadataAuthoritative: Boolean
        get() = currentMetadataAuthoritative

    fun applyGeneration(generation: TimelinePresentationSnapshot) {
        currentMetadataAuthoritative = generation.metadataAuthoritative
        val state = currentPresentationState
        when {
            generation.metadataAuthoritative &&
                state.acceptsMetadata(generation) -> state.applyGeneration(generation)
            generation.metadataAuthoritative -> {
                currentPresentationState = StableTimelinePresentationState.from(generation)
            }
            // While metadata is being repaired, retain the last authoritative card
            // shell so fullscreen cannot show an empty state.
            !state.metadataSnapshot.metadataAuthoritative -> {
                currentPresentationState = StableTimelinePresentationState.from(generation)
            }
        }
    }
}
