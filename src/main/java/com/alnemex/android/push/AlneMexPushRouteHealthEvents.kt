/*
 * Exposes a read-only shared flow of Unit signals about route health, backed by a mutable shared
 * flow with eight extra buffer slots.
 */
package com.alnemex.android.push

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal object AlneMexPushRouteHealthEvents {
    private val mutableEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 8)

    val events: SharedFlow<Unit> = mutableEvents.asSharedFlow()

    internal fun publish() = Unit
}
