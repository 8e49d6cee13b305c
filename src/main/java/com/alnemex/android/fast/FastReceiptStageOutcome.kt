/*
 * Models three results of staging a receipt retry; only Ready carries a retry handle.
 */
package com.alnemex.android.fast

internal sealed interface FastReceiptStageOutcome {
    data class Ready(
        val handle: FastReceiptRetryHandle,
    ) : FastReceiptStageOutcome

    data object AlreadyTerminal : FastReceiptStageOutcome

    data object Unavailable : FastReceiptStageOutcome
}
