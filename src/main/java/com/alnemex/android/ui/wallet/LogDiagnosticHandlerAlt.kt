/*
 * Binds a coroutine scope and a diagnostic log repository once. The result is a function object
 * whose seven arguments describe one diagnostic entry and are forwarded by name to logDiagnostic.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.DiagnosticLogRepository
import kotlinx.coroutines.CoroutineScope

private class LogDiagnosticHandlerAlt(
    private val scope: CoroutineScope,
    private val diagnosticLogRepository: DiagnosticLogRepository
) : (String, String, String, String?, Long?, String?, String?) -> Unit {
    /**
     * Behaves the same as LogDiagnosticHandler: the address, sompi amount, outcome and message may
     * be null and pass through unchanged.
     */
    override fun invoke(
        source: String,
        level: String,
        category: String,
        addressOrNull: String?,
        amountSompiOrNull: Long?,
        outcome: String?,
        message: String?
    ) {
        logDiagnostic(
            scope = scope,
            diagnosticLogRepository = diagnosticLogRepository,
            source = source,
            level = level,
            category = category,
            addressOrNull = addressOrNull,
            amountSompiOrNull = amountSompiOrNull,
            outcome = outcome,
            message = message
        )
    }
}
