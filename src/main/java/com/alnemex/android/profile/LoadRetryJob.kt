/*
 * Loads the peer's stored retry job, scoped to the binding's wallet.
 */
package com.alnemex.android.profile

internal suspend fun ProfileAvatarV2Coordinator.loadRetryJob(
    binding: ProfileAvatarV2Coordinator.ActiveAvatarBinding,
    stablePeer: String,
) = retryStore.load(binding.walletScope, stablePeer)
