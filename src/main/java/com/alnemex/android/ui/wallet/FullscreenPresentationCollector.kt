/*
 * Forwards each snapshot from a timeline presentation flow to a fullscreen presentation state
 * through applyGeneration, in emission order.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.TimelinePresentationSnapshot
import kotlinx.coroutines.flow.FlowCollector

private class FullscreenPresentationCollector(
    private val state: StableFullscreenTimelinePresentationState,
) : FlowCollector<TimelinePresentationSnapshot> {
    override suspend fun emit(value: TimelinePresentationSnapshot) {
        state.applyGeneration(value)
    }
}
