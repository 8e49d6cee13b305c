/*
 * Shares one process-wide stream of push sync events among all collectors.
 */
package com.alnemex.android.push

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object AlneMexPushSyncEvents {
    private val mutableEvents = MutableSharedFlow<AlneMexPushSyncEvent>(
        extraBufferCapacity = 32,
    )

    val events: SharedFlow<AlneMexPushSyncEvent> = mutableEvents.asSharedFlow()

    fun publish(event: AlneMexPushSyncEvent) {
        // Never suspends: an event is lost when there are no collectors or once the 32-slot buffer
        // is full.
        mutableEvents.tryEmit(event)
    }
}
