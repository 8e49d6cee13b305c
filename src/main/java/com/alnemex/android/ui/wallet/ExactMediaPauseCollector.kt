/*
 * Pauses the exact media resolver's active and pending work whenever the collected Boolean flow
 * emits true; false emissions do nothing.
 */
package com.alnemex.android.ui.wallet

import kotlinx.coroutines.flow.FlowCollector

private class ExactMediaPauseCollector(
    private val exactMediaResolver: FullscreenExactRevisionSingleFlight<ChatFullscreenMedia>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            exactMediaResolver.pauseActiveAndPending()
        }
    }
}
