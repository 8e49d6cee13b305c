/*
 * A Flow that collects its source through SnapshotPreservingCollector. Every collection shares the
 * lastPublishedSnapshot holder given at construction, so collecting twice reuses the same holder
 * and previous value.
 */
package com.alnemex.android.db

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

class SnapshotPreservingFlow(
    private val source: Flow<TimelinePresentationSnapshot>,
    private val lastPublishedSnapshot: Ref.ObjectRef<TimelinePresentationSnapshot>,
) : Flow<TimelinePresentationSnapshot> {
    override suspend fun collect(collector: FlowCollector<TimelinePresentationSnapshot>) {
        source.collect(
            SnapshotPreservingCollector(collector, lastPublishedSnapshot),
        )
    }
}
