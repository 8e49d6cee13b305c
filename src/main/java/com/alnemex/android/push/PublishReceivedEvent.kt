/*
 * Publishes a sync event in the Received phase, built from a push payload.
 */
package com.alnemex.android.push

internal suspend fun publishReceivedEvent(payload: AlneMexPushPayload) {
    AlneMexPushSyncEvents.publish(
        AlneMexPushSyncEvent.fromPayload(payload, AlneMexPushSyncPhase.Received),
    )
}
