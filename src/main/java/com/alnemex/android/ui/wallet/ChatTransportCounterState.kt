package com.alnemex.android.ui.wallet

/**
 * Transport log counts for the chat diagnostics line. receiptTxOut + messageTxOut equals txOut.
 */
data class ChatTransportCounterState(
    val messageTxOut: Int,
    val receiptTxOut: Int,
    val txOut: Int,
    val pushIn: Int,
    val pushExpected: Int,
    val pushTargetResolved: Int,
    val pushTargetUnresolved: Int,
) {
    /**
     * Null while nothing was counted.
     */
    val summaryLine: String?
        get() = if (txOut == 0 && pushIn == 0 && pushExpected == 0 && pushTargetResolved == 0 && pushTargetUnresolved == 0) {
            null
        } else {
            "Transport: tx $txOut (msg $messageTxOut, receipt $receiptTxOut), push in $pushIn, " +
                "push erwartet $pushExpected, Ziel $pushTargetResolved/$pushTargetUnresolved"
        }
}
