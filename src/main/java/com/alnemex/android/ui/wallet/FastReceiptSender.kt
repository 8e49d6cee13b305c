package com.alnemex.android.ui.wallet

import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.fast.FastReceiptUseCase
import com.alnemex.android.protocol.AlneMexReadReceiptState

private class FastReceiptSender(
    private val action: ChatReceiptStateAction,
    private val receipts: FastReceiptUseCase,
    private val fastMessage: FastMessageEntity
) {
    suspend operator fun invoke(): Boolean {
        // This when must cover every AlneMexReadReceiptState, so adding a state breaks compilation
        // until it is handled here.
        return when (action.state) {
            AlneMexReadReceiptState.Received -> receipts.acknowledgeStored(fastMessage)
            AlneMexReadReceiptState.Read -> receipts.markReadAndAcknowledge(fastMessage)
        }
    }
}
