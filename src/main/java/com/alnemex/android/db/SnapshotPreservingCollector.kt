/*
 * Wraps a downstream collector so that preserveExactTimelineBitmapContinuity reconciles each
 * snapshot with the previously published one before it is emitted.
 */
package com.alnemex.android.db

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

class SnapshotPreservingCollector(
    private val downstream: FlowCollector<TimelinePresentationSnapshot>,
    private val lastPublishedSnapshot: Ref.ObjectRef<TimelinePresentationSnapshot>,
) : FlowCollector<TimelinePresentationSnapshot> {
    override suspend fun emit(value: TimelinePresentationSnapshot) {
        val stabilized =
            preserveExactTimelineBitmapContinuity(
                previous = lastPublishedSnapshot.element,
                current = value,
            )
        // The value is stored before emitting, so the next snapshot is compared with this one even
        // if the downstream emit suspends or throws.
        lastPublishedSnapshot.element = stabilized
        downstream.emit(stabilized)
    }
}
