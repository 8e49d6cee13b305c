/*
 * Holds a message, its expected read authority and a wake request, so a later suspending call can
 * pass them to markReadAndAcknowledgePeerLocked.
 */
package com.alnemex.android.fast

import com.alnemex.android.db.FastMessageEntity

class MarkReadAndAcknowledgeLambda(private val receiptUseCase: FastReceiptUseCase, private val message: FastMessageEntity, private val expectedAuthority: FastObservedReadAuthority, private val request: FastPushWakeRequest) {
    suspend operator fun invoke(): Boolean = receiptUseCase.markReadAndAcknowledgePeerLocked(message, expectedAuthority, request)
}
