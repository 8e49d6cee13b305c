/*
 * Suspend lambda that marks the attempted receipt sent via direct push, keyed by target
 * transaction id and the state's wire value.
 */
package com.alnemex.android.push

import com.alnemex.android.db.SentReadReceiptRepository
import com.alnemex.android.db.SentReadReceiptTransport

private class SentCheckpointed(
    private val sentReceiptRepository: SentReadReceiptRepository,
    private val attempted: PendingDirectReceiptRetry,
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean {
        sentReceiptRepository.markSent(
            attempted.targetTxId,
            attempted.state.wireValue,
            SentReadReceiptTransport.DirectPush,
        )
        // True once markSent returns without throwing.
        return true
    }
}
