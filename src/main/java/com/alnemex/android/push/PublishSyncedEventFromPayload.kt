/*
 * Publishes a sync event in the Synced phase, built directly from the push payload.
 */
package com.alnemex.android.push

private suspend fun publishSyncedEventFromPayload(payload: AlneMexPushPayload) {
    AlneMexPushSyncEvents.publish(
        AlneMexPushSyncEvent.fromPayload(payload, AlneMexPushSyncPhase.Synced),
    )
}
