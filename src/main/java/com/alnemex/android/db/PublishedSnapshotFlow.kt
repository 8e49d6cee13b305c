/*
 * Adapts a snapshot flow so each collection forwards its emissions through a SnapshotPublisher,
 * and all collections of one instance share the same lastPublishedSnapshot reference.
 */
package com.alnemex.android.db

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

private class PublishedSnapshotFlow(
    private val source: Flow<TimelinePresentationSnapshot>,
    private val lastPublishedSnapshot: Ref.ObjectRef<TimelinePresentationSnapshot?>,
) : Flow<TimelinePresentationSnapshot> {
    override suspend fun collect(collector: FlowCollector<TimelinePresentationSnapshot>) {
        source.collect(
            SnapshotPublisher(
                collector = collector,
                lastPublishedSnapshot = lastPublishedSnapshot,
            ),
        )
    }
}
