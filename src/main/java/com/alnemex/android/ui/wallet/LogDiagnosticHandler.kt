/*
 * Packages diagnostic logging as a seven-argument function object. The scope and repository are
 * bound at construction, and each call forwards the source, level, category and the optional
 * address, sompi amount, outcome and message to logDiagnostic.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.DiagnosticLogRepository
import kotlinx.coroutines.CoroutineScope

private class LogDiagnosticHandler(
    private val scope: CoroutineScope,
    private val diagnosticLogRepository: DiagnosticLogRepository
) : (String, String, String, String?, Long?, String?, String?) -> Unit {
    /**
     * Nullable fields go through as given; no defaults are filled in here.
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
