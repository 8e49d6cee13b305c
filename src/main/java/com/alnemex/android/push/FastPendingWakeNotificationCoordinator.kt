package com.alnemex.android.push

import android.content.Context
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.fast.FastPushWakeIngestResult

/**
 * Shows a notification for a Fast push wake that was stored in the local inbox.
 */
object FastPendingWakeNotificationCoordinator {
    /**
     * Delegates to the materialized variant, which reads the local database.
     */
    internal suspend fun payloadForStoredWake(
        database: AlneMexDatabase,
        data: Map<String, String>,
        result: FastPushWakeIngestResult,
        contactRequestRecognized: Boolean,
        previewText: String?,
    ): AlneMexPushPayload? = FastPendingWakeNotificationPolicy.materializedPayload(
        database = database,
        data = data,
        result = result,
        contactRequestRecognized = contactRequestRecognized,
        previewText = previewText,
    )

    /**
     * Returns true once a notification for a stored wake has been shown. Wakes that were not
     * stored, recognized contact requests, and wakes without a payload return false.
     */
    suspend fun presentForPendingWake(
        context: Context,
        data: Map<String, String>,
        result: FastPushWakeIngestResult,
        contactRequestRecognized: Boolean,
    ): Boolean {
        // Checked before touching the database, so unstored wakes and contact requests never build
        // a preview or payload.
        if (!result.stored || contactRequestRecognized) return false
        // The application context backs the preview lookup, the database and the presenter alike.
        val appContext = context.applicationContext
        val previewText = FastPushNotificationPayload.storedPreviewText(appContext, data)
        // A null payload means nothing is shown, and the caller gets false.
        val payload = payloadForStoredWake(
            database = AlneMexDatabaseProvider.get(appContext),
            data = data,
            result = result,
            contactRequestRecognized = contactRequestRecognized,
            previewText = previewText,
        ) ?: return false
        AlneMexNotificationPresenter.showNotification(appContext, payload)
        return true
    }
}
