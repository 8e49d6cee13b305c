/*
 * Defers a retry by first clearing the job's open request from the transport's pending requests,
 * then marking the stored job deferred at the given time.
 */
package com.alnemex.android.profile

internal suspend fun ProfileAvatarV2Coordinator.retryDeferredAvatarRequest(
    currentJob: ProfileAvatarV2RetryJob,
    binding: ProfileAvatarV2Coordinator.ActiveAvatarBinding,
    stablePeer: String,
    now: Long,
) = run {
    // When the job has no open request id, only the deferral is recorded.
    currentJob.openRequestId?.let {
        transportState.removePendingRequest(binding.walletScope, it)
    }
    retryStore.markDeferred(binding.walletScope, stablePeer, now)
}
