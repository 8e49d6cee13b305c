package com.alnemex.android.profile

class ProfileAvatarV2Coordinator(
    private val transportState: ProfileAvatarV2TransportStateStore,
    private val profileStore: AlneMexProfileStore,
    private val nowMillis: () -> Long,
    private val featureConfiguration: ProfileAvatarV2FeatureConfiguration,
) {

    suspend fun fullyValidateCapabilityBootstrapControl(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        senderWire: String,
        recipientWire: String,
        control: ProfileAvatarControlV2,
    ): Boolean {
        // Controls from an inactive contact fail, whatever their type.
        if (!isActiveContact(stablePeer)) return false
        return when (control) {
            is ProfileAvatarHintV2 -> {
                // A hint must come from the peer itself and be addressed to the active presentation owner.
                featureConfiguration.canRequestFrom(true) &&
                    control.ownerAddress == senderWire &&
                    control.ownerAddress == stablePeer &&
                    control.recipientAddress == recipientWire &&
                    control.recipientAddress == binding.presentationOwner &&
                    conversationForPeer(stablePeer) != null
            }
            is ProfileAvatarRequestV2 -> {
                // A request needs a conversation whose normalized peer address equals stablePeer.
                val conversation = conversationForPeer(stablePeer) ?: return false
                featureConfiguration.canAnswerRequest(true) &&
                    control.ownerAddress == binding.presentationOwner &&
                    control.requesterAddress == senderWire &&
                    control.requesterAddress == stablePeer &&
                    normalizedAddress(conversation.peerAddress) == stablePeer
            }
            is ProfileAvatarResponseV2 ->
                fullyValidateCapabilityBootstrapResponse(binding, stablePeer, senderWire, recipientWire, control)
        }
    }

    private fun canAcceptAuthenticatedAvatarRequestAfterSemanticClaim(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        request: ProfileAvatarRequestV2,
    ): Boolean {
        // The hash covers the whole encoded request, so reusing a requestId with different content
        // gives a different hash.
        val requestHash = sha256(ProfileAvatarV2Codec.encode(request))
        return transportState.canAcceptInboundRequest(
            binding.walletScope,
            stablePeer,
            request.requestId,
            requestHash,
            nowMillis(),
        )
    }

    private fun fullyValidateCapabilityBootstrapResponse(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        senderWire: String,
        recipientWire: String,
        response: ProfileAvatarResponseV2,
    ): Boolean {
        if (!featureConfiguration.canRequestFrom(true)) return false
        val now = nowMillis()
        // A response with no pending request for its requestId at this time fails before any
        // address check.
        val request = transportState.pendingRequest(binding.walletScope, response.requestId, now) ?: return false
        // The response has to match both the wire envelope and the pending request it answers.
        if (response.ownerAddress != senderWire ||
            response.ownerAddress != stablePeer ||
            response.recipientAddress != recipientWire ||
            response.recipientAddress != binding.presentationOwner ||
            request.stablePeerAddress != stablePeer ||
            request.ownerAddress != response.ownerAddress ||
            request.requesterAddress != response.recipientAddress
        ) {
            return false
        }
        return when (response.status) {
            ProfileAvatarResponseStatusV2.NotModified -> {
                // NotModified is only accepted if a stored state exists with the same counter and
                // id and, for images, its asset is still on hand.
                val current = profileStore.loadRemote(stablePeer)?.avatarStateV2 ?: return false
                current.revisionCounter == response.revisionCounter &&
                    current.revisionId == response.revisionId &&
                    !(current.kind == ProfileAvatarKindV2.Image &&
                        profileStore.remoteAvatarAssetForState(stablePeer, current) == null)
            }
            ProfileAvatarResponseStatusV2.TemporarilyUnavailable -> {
                val retryAfter = response.retryAfterMillis
                // A null retry time fails. Both ends are inclusive: with created 1000 and expires
                // 5000, a retryAfter of 5000 passes and 5001 fails.
                retryAfter != null && retryAfter in response.createdAtMillis..response.expiresAtMillis
            }
            ProfileAvatarResponseStatusV2.State -> {
                val verified = response.state?.verifiedForInbound(stablePeer) ?: return false
                // Image states need a valid media reference; other kinds must carry none.
                val mediaValid = if (verified.kind == ProfileAvatarKindV2.Image) {
                    // An image state with no media reference, or one whose binding cannot be
                    // derived, fails.
                    val mediaBinding = ProfileAvatarV2MediaBinding.from(verified) ?: return false
                    response.mediaReferenceJson?.let { reference ->
                        validateProfileAvatarV2MediaReference(reference, mediaBinding, now)
                    } != null
                } else {
                    response.mediaReferenceJson == null
                }
                val stored = profileStore.loadRemote(stablePeer)?.avatarStateV2
                // A missing stored state accepts any verified state, and compare >= 0 also accepts
                // a state equal to the stored one, so only older states are refused.
                mediaValid && (stored == null || AvatarStateV2.compare(verified, stored) >= 0)
            }
        }
    }
}
