/*
 * Turns a Fast push wake's data and ingest result into a notification payload, or null for a
 * recognized contact request. Both builders pass the result's stored flag as
 * storedForActiveRecipient and its reason as ingestReason, with the caller's preview text
 * alongside. payload works from the data map alone, while materializedPayload suspends and also
 * hands the builder a database.
 */
package com.alnemex.android.push

import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.fast.FastPushWakeIngestResult

/**
 * Builds notification payloads for Fast push wakes; recognized contact requests get none.
 */
object FastPendingWakeNotificationPolicy {
    fun payload(
        data: Map<String, String>,
        result: FastPushWakeIngestResult,
        contactRequestRecognized: Boolean,
        previewText: String?,
    ): AlneMexPushPayload? {
        if (contactRequestRecognized) return null
        return FastPushNotificationPayload.fromData(
            data = data,
            storedForActiveRecipient = result.stored,
            localPreviewText = previewText,
            ingestReason = result.reason,
        )
    }

    /**
     * The pending-wake coordinator reaches this variant through payloadForStoredWake after it has
     * read the stored preview text.
     */
    suspend fun materializedPayload(
        database: AlneMexDatabase,
        data: Map<String, String>,
        result: FastPushWakeIngestResult,
        contactRequestRecognized: Boolean,
        previewText: String?,
    ): AlneMexPushPayload? {
        if (contactRequestRecognized) return null
        return FastPushNotificationPayload.fromMaterializedData(
            database = database,
            data = data,
            storedForActiveRecipient = result.stored,
            localPreviewText = previewText,
            ingestReason = result.reason,
        )
    }
}
