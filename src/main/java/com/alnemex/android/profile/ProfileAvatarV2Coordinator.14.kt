package com.alnemex.android.profile

import com.alnemex.android.db.ConversationEntity

class ProfileAvatarV2Coordinator(
    private val featureConfiguration: ProfileAvatarV2FeatureConfiguration,
    private val capabilityStore: ProfileAvatarV2CapabilityStore,
    private val transportState: ProfileAvatarV2TransportStateStore,
) {
    /**
     * Releases a claimed owner-response slot only when the claim boundary still allows it,
     * otherwise the claim stays held.
     */
    private suspend fun releaseOwnerResponseSemanticClaimIfPreIo(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        request: ProfileAvatarRequestV2,
        claimed: OwnerAvatarResponseSemanticDisposition.Claimed,
        claimBoundary: OwnerAvatarResponseSemanticClaimBoundary,
        ownerBoundary: ProfileAvatarExactOwnerControlBoundary,
    ) {
        // When release is not allowed, this returns with no state change, so the claim is left as
        // is.
        if (!canReleaseOwnerAvatarResponseSemanticClaim(claimBoundary)) {
            return
        }
        // The release runs inside the exact-owner boundary's mutate, tagged with a label, not as a
        // direct store call.
        ownerBoundary.mutate(
            "avatar_v2_owner_response_semantic_release",
        ) {
            transportState.releaseOwnerResponseSemanticClaim(
                binding.walletScope,
                stablePeer,
                request,
                claimed,
            )
        }
    }

    // Re-reads the live binding, conversation and contact state so that a stale admission is rejected.
    private suspend fun ownerResponseAdmissionIsCurrent(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        conversation: ConversationEntity,
        request: ProfileAvatarRequestV2,
        response: ProfileAvatarResponseV2,
        expectedOwnerMaterialFingerprint: String,
        nowMillis: Long,
    ): Boolean {
        // The binding is looked up again with the original authorities. If it is gone, every
        // current-side field below is null.
        val currentBinding = activeBinding(
            binding.ownerAuthority,
            binding.peerAuthorityIsHeld,
        )
        val currentConversation = conversationForPeer(stablePeer)
        // Owner material is read only when the live binding keeps the same wallet scope and
        // presentation owner. Otherwise its fingerprint is null and the material binding check is
        // false.
        val currentOwnerMaterial =
            currentBinding?.takeIf {
                it.walletScope == binding.walletScope &&
                    it.presentationOwner == binding.presentationOwner
            }?.let(this::currentOwnerMaterial)
        return isProfileAvatarV2OwnerResponseAdmissionValid(
            ProfileAvatarV2OwnerResponseAdmission(
                requestWalletScope = binding.walletScope,
                currentWalletScope = currentBinding?.walletScope,
                requestOwner = binding.presentationOwner,
                currentOwner = currentBinding?.presentationOwner,
                stablePeer = stablePeer,
                conversationPeer = conversation.peerAddress,
                conversationStillCurrent = currentConversation?.id == conversation.id,
                requestOwnerAddress = request.ownerAddress,
                requestRequesterAddress = request.requesterAddress,
                responseOwnerAddress = response.ownerAddress,
                responseRecipientAddress = response.recipientAddress,
                requestExpiresAtMillis = request.expiresAtMillis,
                nowMillis = nowMillis,
                stablePeerStillActive = isActiveContact(stablePeer),
                featureEnabled = featureConfiguration.canAnswerRequest(true),
                expectedOwnerMaterialFingerprint = expectedOwnerMaterialFingerprint,
                currentOwnerMaterialFingerprint = currentOwnerMaterial?.fingerprint,
                registeredOwnerMaterialBindingValid = currentOwnerMaterial?.let { material ->
                    isProfileAvatarV2OwnerResponseBoundToMaterial(
                        response = response,
                        material = material.snapshot,
                        nowMillis = nowMillis,
                    )
                } ?: false,
                currentCapability = capabilityStore.capabilityFor(
                    binding.walletScope,
                    stablePeer,
                    nowMillis,
                ),
            ),
        )
    }

    /**
     * Same re-check as the owner-response path, but for an incoming request, so no owner-material
     * or response-address fields are involved.
     */
    private suspend fun ownerRequestAdmissionIsCurrent(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        conversation: ConversationEntity,
        request: ProfileAvatarRequestV2,
        nowMillis: Long,
    ): Boolean {
        val currentBinding = activeBinding(
            binding.ownerAuthority,
            binding.peerAuthorityIsHeld,
        )
        val currentConversation = conversationForPeer(stablePeer)
        return isProfileAvatarV2OwnerRequestAdmissionValid(
            ProfileAvatarV2OwnerRequestAdmission(
                requestWalletScope = binding.walletScope,
                currentWalletScope = currentBinding?.walletScope,
                requestOwner = binding.presentationOwner,
                currentOwner = currentBinding?.presentationOwner,
                stablePeer = stablePeer,
                conversationPeer = conversation.peerAddress,
                conversationStillCurrent = currentConversation?.id == conversation.id,
                requestOwnerAddress = request.ownerAddress,
                requestRequesterAddress = request.requesterAddress,
                requestExpiresAtMillis = request.expiresAtMillis,
                nowMillis = nowMillis,
                stablePeerStillActive = isActiveContact(stablePeer),
                featureEnabled = featureConfiguration.canAnswerRequest(true),
                currentCapability = capabilityStore.capabilityFor(
                    binding.walletScope,
                    stablePeer,
                    nowMillis,
                ),
            ),
        )
    }

    /**
     * Requester-side check that the pending request behind a response still exists and matches the
     * one this flow started with.
     */
    private suspend fun requesterResponseAdmissionIsCurrent(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        response: ProfileAvatarResponseV2,
        expectedPending: PendingAvatarRequest,
        nowMillis: Long,
    ): Boolean {
        val currentBinding = activeBinding(
            binding.ownerAuthority,
            binding.peerAuthorityIsHeld,
        )
        // Looked up by the response's request id in the original wallet scope at nowMillis, not
        // taken from expectedPending.
        val currentPending = transportState.pendingRequest(
            binding.walletScope,
            response.requestId,
            nowMillis,
        )
        // Feature gating here uses canRequestFrom, while both owner-side checks use
        // canAnswerRequest.
        return isProfileAvatarV2RequesterResponseAdmissionValid(
            ProfileAvatarV2RequesterResponseAdmission(
                requestWalletScope = binding.walletScope,
                currentWalletScope = currentBinding?.walletScope,
                requestOwner = binding.presentationOwner,
                currentOwner = currentBinding?.presentationOwner,
                stablePeer = stablePeer,
                expectedPending = expectedPending,
                currentPending = currentPending,
                responseRequestId = response.requestId,
                responseOwnerAddress = response.ownerAddress,
                responseRecipientAddress = response.recipientAddress,
                responseExpiresAtMillis = response.expiresAtMillis,
                nowMillis = nowMillis,
                stablePeerStillActive = isActiveContact(stablePeer),
                featureEnabled = featureConfiguration.canRequestFrom(true),
                currentCapability = capabilityStore.capabilityFor(
                    binding.walletScope,
                    stablePeer,
                    nowMillis,
                ),
            ),
        )
    }
}
