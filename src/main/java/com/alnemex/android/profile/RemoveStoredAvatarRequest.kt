/*
 * Removes the peer's stored retry request; a non-null result is also removed from the transport's
 * pending requests under the same wallet scope.
 */
package com.alnemex.android.profile

internal suspend fun ProfileAvatarV2Coordinator.removeStoredAvatarRequest(
    binding: ProfileAvatarV2Coordinator.ActiveAvatarBinding,
    stablePeer: String,
) = retryStore.remove(binding.walletScope, stablePeer)
    ?.let { transportState.removePendingRequest(binding.walletScope, it) }
