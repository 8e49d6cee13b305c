/*
 * Front for the diagnostic log table. Each write is cleaned by DiagnosticLogSanitizer, inserted,
 * and then the table is pruned back to maxStoredLogs. Reads clamp their limit into the same range.
 */
package com.alnemex.android.db

import kotlinx.coroutines.flow.Flow

class DiagnosticLogRepository(
    private val database: AlneMexDatabase,
) {
    /**
     * Limits are clamped to 1..maxStoredLogs, so a limit of 0 reads one row and 1000 reads 500.
     */
    fun observeRecent(limit: Int = defaultReadLimit): Flow<List<DiagnosticLogEntity>> =
        database.diagnosticLogDao().observeRecent(limit.coerceIn(1, maxStoredLogs))

    suspend fun listRecent(limit: Int = defaultReadLimit): List<DiagnosticLogEntity> =
        database.diagnosticLogDao().listRecent(limit.coerceIn(1, maxStoredLogs))

    /**
     * Level falls back to INFO, category to "general" and event to "event" when sanitizing leaves
     * them blank. Conversation and transaction ids are trimmed and cut to at most 96 characters.
     */
    suspend fun log(
        level: String,
        category: String,
        event: String,
        conversationId: String? = null,
        messageId: Long? = null,
        txId: String? = null,
        details: String? = null,
        createdAtMillis: Long = System.currentTimeMillis(),
    ) {
        val dao = database.diagnosticLogDao()
        dao.insert(
            DiagnosticLogEntity(
                createdAtMillis = createdAtMillis,
                level = DiagnosticLogSanitizer.level(level),
                category = DiagnosticLogSanitizer.token(category, fallback = "general"),
                event = DiagnosticLogSanitizer.token(event, fallback = "event"),
                conversationId = DiagnosticLogSanitizer.compactNullable(conversationId, 96),
                messageId = messageId,
                txId = DiagnosticLogSanitizer.compactNullable(txId, 96),
                details = DiagnosticLogSanitizer.details(details),
            ),
        )
        // Pruning after each insert holds rows written here to maxStoredLogs. With 500 stored, the
        // new row makes 501 and the oldest row is deleted.
        dao.prune(maxStoredLogs)
    }

    suspend fun clear() {
        database.diagnosticLogDao().clear()
    }

    companion object {
        /**
         * Upper bound both for stored rows and for any read limit.
         */
        const val maxStoredLogs = 500
        const val defaultReadLimit = 200
    }
}
