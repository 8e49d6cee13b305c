/*
 * Publishes a sync event for a direct receipt push, in the Synced phase when processing resolved
 * and Failed otherwise, with its changed count.
 */
package com.alnemex.android.push

private suspend fun publishDirectReceiptEvent(
    payload: AlneMexPushPayload,
    directReceiptResult: AlneMexPushMessageProcessingResult,
) {
    AlneMexPushSyncEvents.publish(
        AlneMexPushSyncEvent.fromPayload(
            payload,
            if (directReceiptResult.resolved) AlneMexPushSyncPhase.Synced else AlneMexPushSyncPhase.Failed,
            changedCount = directReceiptResult.changedCount,
            senderOverride = directReceiptResult.routeRefreshPeerAddress,
        ),
    )
}
