package com.alnemex.android.profile

import android.content.Context
import com.alnemex.android.chat.ProcessOwnedSendAuthorityRejectedException

class ProfileAvatarV2Coordinator(
    private val featureConfiguration: ProfileAvatarV2FeatureConfiguration,
    private val nowMillis: () -> Long,
    private val appContext: Context,
) {

    // Sends the current avatar hint after a fresh capability acknowledgement. The claim made
    // for the hint is released again when the hint could not be sent.
    internal suspend fun sendCurrentAvatarHintAfterFreshCapabilityAck(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        observation: ProfileAvatarV2CapabilityAckObservation,
    ): Boolean {
        // Checked first, so a blocked push skips the capability checks.
        if (!pushOutboundAllowedNow()) return false
        if (!observation.isFreshExactAuthority() ||
            !featureConfiguration.canAdvertiseTo(capabilityConfirmed = true) ||
            !observation.record.isConfirmed(nowMillis())
        ) return false
        val conversation = conversationForPeer(stablePeer)
        if (conversation == null || !isActiveContact(stablePeer)) return false
        // Without the exact boundary, no avatar state is prepared, claimed or sent.
        val boundary = acquireExactAvatarControlBoundary(binding, "avatar_v2_post_ack_hint") ?: return false
        return try {
            // The boundary is closed on every exit, including the early return@use paths and the
            // rejected-send exception.
            boundary.use {
                val walletScope = binding.walletScope
                val localProfile = KnsProfileClient(appContext).cached(binding.walletScope)
                val projection = localProfileKnsAvatarV2Source(walletScope, localProfile)
                val prepared = boundary.mutate("avatar_v2_post_ack_prepare") {
                    prepareAvatarForHint(binding, projection)
                } ?: return@use false
                // One timestamp serves both claim and release, so the release matches exactly the
                // claim made here.
                val now = nowMillis()
                val ackInstance = observation.record.capabilityInstanceId
                val claimed = boundary.mutate("avatar_v2_post_ack_claim") {
                    claimAvatarForHint(binding, stablePeer, ackInstance, prepared, now)
                }
                // A failed claim means nothing was sent and there is nothing to release.
                if (!claimed) return@use false
                val sentEnvelope = sendHintUnderExactOwner(conversation, prepared.state, ackInstance, binding, boundary)
                if (sentEnvelope) return@use true
                boundary.mutate("avatar_v2_post_ack_release") {
                    releaseAvatarAfterHint(binding, stablePeer, ackInstance, prepared, now)
                }
                false
            }
        } catch (_: ProcessOwnedSendAuthorityRejectedException) {
            activeBinding()
            false
        }
    }

}
