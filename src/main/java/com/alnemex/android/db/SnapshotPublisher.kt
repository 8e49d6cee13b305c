package com.alnemex.android.db

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

/**
 * Publishes each snapshot with bitmap continuity preserved from the previously published
 * one, and keeps the result as the baseline for the next snapshot.
 */
internal class SnapshotPublisher(
    private val collector: FlowCollector<TimelinePresentationSnapshot>,
    private val lastPublishedSnapshot: Ref.ObjectRef<TimelinePresentationSnapshot?>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Any value that is not a snapshot throws ClassCastException here.
        val snapshot = value as TimelinePresentationSnapshot
        val output = preserveExactTimelineBitmapContinuity(
            previous = lastPublishedSnapshot.element,
            current = snapshot
        )
        // The baseline is set before emitting, so the next snapshot is compared against this
        // output, not the raw input.
        lastPublishedSnapshot.element = output
        collector.emit(output)
    }
}
