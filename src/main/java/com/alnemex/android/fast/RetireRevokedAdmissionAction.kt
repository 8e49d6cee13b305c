/*
 * If the handle holds a claimed attempt, its entry goes to retireIneligible. Otherwise the unsent
 * stage is discarded, and the outbox result is returned.
 */
package com.alnemex.android.fast

internal class RetireRevokedAdmissionAction(
    private val handle: FastReceiptRetryHandle,
    private val outbox: FastReceiptRetryOutbox,
) {
    suspend fun execute(): Boolean {
        handle.attemptClaim?.attempted?.let { entry ->
            return outbox.retireIneligible(entry)
        }
        return outbox.discardUnsentStage(handle)
    }
}
