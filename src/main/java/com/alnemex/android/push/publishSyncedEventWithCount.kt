/*
 * Broadcasts a Synced event that carries the changed count, with the sender replaced by the local
 * peer address from the ingest result.
 */
package com.alnemex.android.push

internal fun publishSyncedEventWithCount(
    payload: AlneMexPushPayload,
    changedCount: Int,
    localIngest: AlneMexPushIngestResult,
) {
    AlneMexPushSyncEvents.publish(
        AlneMexPushSyncEvent.fromPayload(
            payload = payload,
            phase = AlneMexPushSyncPhase.Synced,
            changedCount = changedCount,
            senderOverride = localIngest.localPeerAddress,
        ),
    )
}
