package com.alnemex.android.ui.wallet

import com.alnemex.android.db.DiagnosticLogRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Writes one diagnostic row in the background. The seven values go to the repository's log in
 * order (level, category, event, conversation id, message id, tx id, details); a failed write is
 * dropped, since diagnostics must never break the action that logs them.
 */
internal fun logDiagnostic(
    scope: CoroutineScope,
    diagnosticLogRepository: DiagnosticLogRepository,
    source: String,
    level: String,
    category: String,
    addressOrNull: String?,
    amountSompiOrNull: Long?,
    outcome: String?,
    message: String?,
) {
    scope.launch(Dispatchers.IO) {
        runCatching {
            diagnosticLogRepository.log(source, level, category, addressOrNull, amountSompiOrNull, outcome, message)
        }
    }
}

/** The same background write from named values; with no repository nothing is written. */
internal fun logDiagnostic(
    scope: CoroutineScope,
    logRepository: DiagnosticLogRepository?,
    level: String,
    category: String,
    message: String,
    messageId: Long?,
    details: String?,
) {
    logDiagnostic(scope, logRepository ?: return, level, category, message, null, messageId, null, details)
}
