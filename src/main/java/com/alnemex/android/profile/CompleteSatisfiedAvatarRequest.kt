/*
 * Completes the peer's stored retry request when the current avatar state satisfies it; a non-null
 * result is then removed from the transport's pending requests, and a null result skips that step.
 */
package com.alnemex.android.profile

internal suspend fun ProfileAvatarV2Coordinator.completeSatisfiedAvatarRequest(
    binding: ProfileAvatarV2Coordinator.ActiveAvatarBinding,
    stablePeer: String,
    current: AvatarStateV2,
) = retryStore.completeIfSatisfied(binding.walletScope, stablePeer, current)
    ?.let { transportState.removePendingRequest(binding.walletScope, it) }
