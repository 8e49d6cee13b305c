/*
 * Forwards each emitted timeline presentation snapshot into a flow state through applyGeneration,
 * one call per emission, in order.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.TimelinePresentationSnapshot
import kotlinx.coroutines.flow.FlowCollector

private class TimelinePresentationFlowCollector(
    private val flowState: StableTimelinePresentationFlowState,
) : FlowCollector<TimelinePresentationSnapshot> {
    override suspend fun emit(value: TimelinePresentationSnapshot) {
        flowState.applyGeneration(value)
    }
}
