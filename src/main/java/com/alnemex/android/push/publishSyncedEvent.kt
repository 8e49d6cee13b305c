/*
 * Broadcasts a Synced sync event built from the given push payload.
 */
package com.alnemex.android.push

internal fun publishSyncedEvent(payload: AlneMexPushPayload) {
    AlneMexPushSyncEvents.publish(AlneMexPushSyncEvent.fromPayload(payload = payload, phase = AlneMexPushSyncPhase.Synced))
}
