package com.alnemex.android.push

/**
 * Publishes a Synced-phase event with no changed count or peer address.
 */
private suspend fun publishSyncedEvent(payload: AlneMexPushPayload) {
    AlneMexPushSyncEvents.publish(
        AlneMexPushSyncEvent.fromPayload(payload, AlneMexPushSyncPhase.Synced),
    )
}
