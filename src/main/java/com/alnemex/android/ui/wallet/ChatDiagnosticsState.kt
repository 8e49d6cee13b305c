package com.alnemex.android.ui.wallet

data class ChatDiagnosticsState(
    val counterLine: String?,
    val receiptLine: String?,
    val outboxLine: String?,
    val smokeLine: String?,
    val smokeNextActionLine: String?,
    val shouldPrioritizeSync: Boolean,
) {
    /**
     * Null lines are skipped and the order is fixed; shouldPrioritizeSync is never included.
     */
    val statusLines: List<String>
        get() = listOfNotNull(counterLine, receiptLine, outboxLine, smokeLine, smokeNextActionLine)
}
