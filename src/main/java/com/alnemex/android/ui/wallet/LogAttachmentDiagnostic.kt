/*
 * Forwards one attachment diagnostic entry to the diagnostic log repository, suspending until log
 * returns, with every argument passed through by name; messageId is the only nullable one.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.DiagnosticLogRepository

internal suspend fun logAttachmentDiagnostic(
    diagnosticLogRepository: DiagnosticLogRepository,
    level: String,
    category: String,
    event: String,
    conversationId: String,
    messageId: Long?,
    txId: String,
    details: String
) {
    diagnosticLogRepository.log(
        level = level,
        category = category,
        event = event,
        conversationId = conversationId,
        messageId = messageId,
        txId = txId,
        details = details
    )
}
