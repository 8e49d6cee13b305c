/*
 * Publishes a route repair sync event, in the Synced phase when the result resolved and Failed
 * otherwise, with its changed count.
 */
package com.alnemex.android.push

private suspend fun publishRouteRepairEvent(
    payload: AlneMexPushPayload,
    routeRepairResult: AlneMexPushMessageProcessingResult,
) {
    AlneMexPushSyncEvents.publish(
        AlneMexPushSyncEvent.fromPayload(
            payload,
            if (routeRepairResult.resolved) AlneMexPushSyncPhase.Synced else AlneMexPushSyncPhase.Failed,
            changedCount = routeRepairResult.changedCount,
        ),
    )
}
