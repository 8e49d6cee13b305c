package com.alnemex.android.profile

import kotlinx.coroutines.sync.withLock

class ProfileAvatarV2Coordinator(
    private val featureConfiguration: ProfileAvatarV2FeatureConfiguration,
    private val nowMillis: () -> Long,
) {
    /**
     * Owner-side handler for an inbound avatar request. Checks the binding and push authority,
     * takes the per-request lock, then replays a stored answer, answers the request afresh, or
     * rejects it.
     */
    suspend fun handleRequest(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        senderWire: String,
        request: ProfileAvatarRequestV2,
        claimed: OwnerAvatarResponseSemanticDisposition.Claimed,
        ownerBoundary: ProfileAvatarExactOwnerControlBoundary,
    ): String {
        if (!bindingIsCurrent(binding)) return "avatar_v2_owner_authority_stale"
        // When push is off, the claim is released before returning so it is not left held.
        if (!pushOutboundAllowedNow()) {
            ownerBoundary.mutate("avatar_v2_owner_response_no_push_release") {
                avatarStore.releaseOwnerResponseClaim(binding.walletScope, stablePeer, request.requestId, claimed)
            }
            return "avatar_v2_push_disabled"
        }
        if (request.ownerAddress != binding.presentationOwner || request.requesterAddress != senderWire) return "avatar_v2_request_rejected"
        if (!featureConfiguration.canAnswerRequest(true)) return "avatar_v2_request_rejected"
        val capability = ownerBoundary.mutate("avatar_v2_owner_response_confirmed_capability_read") {
            avatarStore.peerCapability(binding.walletScope, stablePeer)
        }
        if (capability != ProfileAvatarV2PeerCapability.Confirmed) return "avatar_v2_request_rejected"
        val conversation = conversationForPeer(stablePeer) ?: return "avatar_v2_request_no_conversation"
        // The hash of the encoded request is passed with the request id to every later store call
        // on this request.
        val fingerprint = sha256(ProfileAvatarV2Codec.encode(request))
        // Holding a lock per wallet scope, peer and request id keeps duplicate deliveries of one
        // request from being answered at the same time. The checks above are repeated inside
        // because the binding or push setting may change while waiting for the lock.
        inboundRequestMutex(binding.walletScope, stablePeer, request.requestId).withLock {
            if (!bindingIsCurrent(binding)) return "avatar_v2_owner_authority_stale"
            if (!pushOutboundAllowedNow()) {
                ownerBoundary.mutate("avatar_v2_owner_response_locked_no_push_release") {
                    avatarStore.releaseOwnerResponseClaim(binding.walletScope, stablePeer, request.requestId, claimed)
                }
                return "avatar_v2_push_disabled"
            }
            when (val disposition = ownerBoundary.mutate("avatar_v2_owner_response_begin_request") { avatarStore.beginInboundRequest(binding.walletScope, stablePeer, request.requestId, fingerprint, nowMillis()) }) {
                is InboundAvatarRequestDisposition.Replay -> {
                    // The time is read again because the lock wait may have been long.
                    val now = nowMillis()
                    // A payload that fails to parse or is not a response gives null. It is then
                    // not replayed and falls through to invalidation.
                    val message = ProfileAvatarV2Codec.parse(disposition.responsePayload, now) as? ProfileAvatarResponseV2
                    if (!ownerRequestAdmissionIsCurrent(binding, stablePeer, conversation, request, now)) return "avatar_v2_request_rejected"
                    // The stored response is replayed only while it still matches this request and the claimed owner material.
                    if (message != null && message.requestId == request.requestId && disposition.ownerMaterialFingerprint == claimed.ownerMaterialFingerprint &&
                        ownerResponseAdmissionIsCurrent(binding, stablePeer, conversation, request, message, disposition.ownerMaterialFingerprint, now)
                    ) {
                        // Push is checked once more right before sending, since the store calls
                        // above may have taken time.
                        if (!pushOutboundAllowedNow()) {
                            ownerBoundary.mutate("avatar_v2_replay_no_push_release") {
                                avatarStore.releaseOwnerResponseClaim(binding.walletScope, stablePeer, request.requestId, claimed)
                            }
                            return "avatar_v2_push_disabled"
                        }
                        // A false result means the replay claim was refused, so nothing is sent.
                        if (!ownerBoundary.mutate("avatar_v2_replay_claim") { avatarStore.claimInboundReplay(binding.walletScope, stablePeer, request.requestId, fingerprint, now) }) return "avatar_v2_response_replay_throttled"
                        val outcome = ownerBoundary.withoutOwnerPinForFastTransport("avatar_v2_replay_transport") { sendAvatarControl(conversation, disposition.responsePayload, binding) }
                        when {
                            outcome.accepted -> { ownerBoundary.requireCurrent("avatar_v2_replay_accepted_result"); return "avatar_v2_response_replayed" }
                            // A failed send may still have reached the peer, so the response is
                            // not denied. Only the boundary is rechecked.
                            outcome == AvatarInternalSendOutcome.Failed -> { ownerBoundary.requireCurrent("avatar_v2_replay_ambiguous_result"); return "avatar_v2_response_send_failed" }
                            else -> { ownerBoundary.mutate("avatar_v2_replay_denied_release") { avatarStore.denyInboundResponse(binding.walletScope, stablePeer, request.requestId, fingerprint, claimed.ownerMaterialFingerprint, now) }; return "avatar_v2_push_disabled" }
                        }
                    }
                    // Otherwise the cached response is dropped and the request is answered afresh.
                    if (!ownerBoundary.mutate("avatar_v2_replay_invalidate_cache") { avatarStore.invalidateInboundReplay(binding.walletScope, stablePeer, request.requestId, fingerprint, disposition.ownerMaterialFingerprint, now) }) return "avatar_v2_response_race_rejected"
                    return handleNewRequest(binding, stablePeer, conversation, request, fingerprint, claimed, ownerBoundary)
                }
                InboundAvatarRequestDisposition.Rejected -> return "avatar_v2_request_rejected"
                InboundAvatarRequestDisposition.New -> return handleNewRequest(binding, stablePeer, conversation, request, fingerprint, claimed, ownerBoundary)
            }
        }
    }

}
