/*
 * Observed result for one step. By default nothing is seen and the step is not completed, so it
 * fails evaluation.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.protocol.AlneMexReadReceiptState

data class ChatReceiptSmokeStepObservation(
    val observedSenderLabel: String? = null,
    val observedReceiptState: AlneMexReadReceiptState? = null,
    val completed: Boolean = false
)
