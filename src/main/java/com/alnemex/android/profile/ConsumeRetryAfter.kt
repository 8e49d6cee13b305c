/*
 * Consumes an upload-generating request for this requester in the binding's wallet scope and
 * returns the transport state's Long result, which may be null.
 */
package com.alnemex.android.profile

private suspend fun ProfileAvatarV2Coordinator.consumeRetryAfter(
    binding: ProfileAvatarV2Coordinator.ActiveAvatarBinding,
    requesterAddress: String,
    requestObservedAtMillis: Long,
): Long? {
    return transportState.consumeUploadGeneratingRequest(
        walletScope = binding.walletScope,
        requesterAddress = requesterAddress,
        nowMillis = requestObservedAtMillis,
    )
}
