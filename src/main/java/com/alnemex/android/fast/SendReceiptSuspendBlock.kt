/*
 * Callable that runs sendReceiptPeerLocked with a captured authority and request, returning its
 * result.
 */
package com.alnemex.android.fast

private class SendReceiptSuspendBlock(
    private val useCase: FastReceiptUseCase,
    private val expectedAuthority: FastObservedReadAuthority,
    private val request: FastPushWakeRequest
) {
    suspend operator fun invoke(): Boolean =
        useCase.sendReceiptPeerLocked(expectedAuthority, request)
}
