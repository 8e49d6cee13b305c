/*
 * Publishes a sync event for an avatar push, in the Synced phase when processing resolved and
 * Failed otherwise, with its changed count.
 */
package com.alnemex.android.push

private suspend fun publishAvatarEvent(
    payload: AlneMexPushPayload,
    avatarResult: AlneMexPushMessageProcessingResult,
) {
    AlneMexPushSyncEvents.publish(
        AlneMexPushSyncEvent.fromPayload(
            payload,
            if (avatarResult.resolved) AlneMexPushSyncPhase.Synced else AlneMexPushSyncPhase.Failed,
            changedCount = avatarResult.changedCount,
        ),
    )
}
