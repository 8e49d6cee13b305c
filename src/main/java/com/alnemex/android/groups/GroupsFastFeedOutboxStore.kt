/*
 * Storage contract for queued group feed events: enqueue returns a Long, and later calls keyed by
 * group id and event id record success, failure or a scheduled retry.
 */
package com.alnemex.android.groups

import org.json.JSONObject

interface GroupsFastFeedOutboxStore {
    suspend fun enqueue(
        groupId: String,
        eventId: String,
        clientLastKnownSeq: Long?,
        event: JSONObject,
        createdAtMillis: Long
    ): Long

    suspend fun markAppended(groupId: String, eventId: String)
    suspend fun markFailedByEvent(groupId: String, eventId: String, error: Throwable)
    suspend fun scheduleRetryByEvent(groupId: String, eventId: String, attemptCount: Int, error: Throwable)
}
