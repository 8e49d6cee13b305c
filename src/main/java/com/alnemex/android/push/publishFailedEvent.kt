/*
 * Broadcasts a Failed sync event built from the given push payload.
 */
package com.alnemex.android.push

internal fun publishFailedEvent(payload: AlneMexPushPayload) {
    AlneMexPushSyncEvents.publish(AlneMexPushSyncEvent.fromPayload(payload = payload, phase = AlneMexPushSyncPhase.Failed))
}
