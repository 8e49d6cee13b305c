/*
 * Broadcasts changed owner addresses without suspending; an event is dropped when no collector
 * listens or all 64 buffer slots are full.
 */
package com.alnemex.android.profile

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object AlneMexProfileAvatarUpdates {
  private val mutableEvents = MutableSharedFlow<String>(extraBufferCapacity = 64)
  val events: SharedFlow<String> = mutableEvents.asSharedFlow()

  internal fun publish(ownerAddress: String) {
    mutableEvents.tryEmit(ownerAddress)
  }
}
