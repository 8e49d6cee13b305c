/*
 * Writes a push notification decision to the diagnostic log at INFO level, and swallows any
 * failure so a logging error does not reach the caller.
 */
package com.alnemex.android.push

import android.content.Context
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.AlneMexDatabaseProvider

suspend fun logNotificationDecision(
    context: Context,
    event: String,
    payload: AlneMexPushPayload,
    details: String?,
) {
    runCatching {
        DiagnosticLogRepository(AlneMexDatabaseProvider.get(context.applicationContext)).log(
            level = "INFO",
            category = "push",
            event = event,
            txId = payload.txId,
            details = listOfNotNull(
                "type=${payload.type}",
                payload.sender?.take(32)?.let { "sender=$it" },
                details,
            ).joinToString("; "),
        )
    }
}
