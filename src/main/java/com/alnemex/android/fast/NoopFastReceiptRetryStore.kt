/*
 * Implements the retry store by doing nothing: staging always yields no handle and completion has
 * no effect.
 */
package com.alnemex.android.fast

internal object NoopFastReceiptRetryStore : FastReceiptRetryStore {
    override suspend fun stage(
        request: FastPushWakeRequest,
        ownerAuthority: FastReceiptOwnerAuthority,
    ): FastReceiptRetryHandle? = null

    override suspend fun completeAccepted(request: FastPushWakeRequest, handle: FastReceiptRetryHandle) = Unit
}
