package com.alnemex.android.profile

import com.alnemex.android.db.ConversationEntity

class ProfileAvatarV2Coordinator(
    private val nowMillis: () -> Long
) {
    /**
     * Returns a result code. Exits before the cache write only release the semantic claim. Exits
     * after it also clear the cached response through cleanupCachedOwnerResponseBeforeTransport. A
     * throttled claim or an ambiguous send leaves both in place.
     */
    internal suspend fun sendOwnerResponse(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        conversation: ConversationEntity,
        request: ProfileAvatarRequestV2,
        requestFingerprint: String,
        response: ProfileAvatarResponseV2,
        expectedOwnerMaterialFingerprint: String,
        successResult: String,
        claimed: OwnerAvatarResponseSemanticDisposition.Claimed,
        claimBoundary: OwnerAvatarResponseSemanticClaimBoundary,
        ownerBoundary: ProfileAvatarExactOwnerControlBoundary
    ): String {
        // Kill switch: no avatar response owner work may begin while outbound
        // push is not allowed.
        if (!pushOutboundAllowedNow()) {
            releaseOwnerResponseSemanticClaimIfPreIo(
                binding = binding,
                stablePeer = stablePeer,
                request = request,
                claimed = claimed,
                claimBoundary = claimBoundary,
                ownerBoundary = ownerBoundary
            )
            return "avatar_v2_push_disabled"
        }
        // This one clock reading drives the first admission check and the retime. It is also the
        // retention time for every later cleanup, so those cleanups never use a time later than
        // the one the response was built from.
        val nowBeforeRetime = nowMillis()
        if (
            !ownerResponseAdmissionIsCurrent(
                binding = binding,
                stablePeer = stablePeer,
                conversation = conversation,
                request = request,
                response = response,
                expectedOwnerMaterialFingerprint = expectedOwnerMaterialFingerprint,
                nowMillis = nowBeforeRetime
            )
        ) {
            releaseOwnerResponseSemanticClaimIfPreIo(
                binding = binding,
                stablePeer = stablePeer,
                request = request,
                claimed = claimed,
                claimBoundary = claimBoundary,
                ownerBoundary = ownerBoundary
            )
            return "avatar_v2_response_race_rejected"
        }
        // Retiming is bounded by the request's own expiry. A null result means no valid window is
        // left, which is reported as a race rather than a separate error.
        val retimedResponse = retimeProfileAvatarV2Response(response, nowBeforeRetime, request.expiresAtMillis)
        if (retimedResponse == null) {
            releaseOwnerResponseSemanticClaimIfPreIo(
                binding = binding,
                stablePeer = stablePeer,
                request = request,
                claimed = claimed,
                claimBoundary = claimBoundary,
                ownerBoundary = ownerBoundary
            )
            return "avatar_v2_response_race_rejected"
        }
        // Encoded once: this same string is stored as responseFingerprint and then sent. The
        // cached record and the sent bytes therefore always match.
        val payload = ProfileAvatarV2Codec.encode(retimedResponse)
        // Re-check the kill switch before any cache mutation starts.
        if (!pushOutboundAllowedNow()) {
            releaseOwnerResponseSemanticClaimIfPreIo(
                binding = binding,
                stablePeer = stablePeer,
                request = request,
                claimed = claimed,
                claimBoundary = claimBoundary,
                ownerBoundary = ownerBoundary
            )
            return "avatar_v2_push_disabled"
        }
        val cacheMutation = ownerBoundary.mutate(
            phase = "avatar_v2_response_cache"
        ) {
            repository.storePendingResponse(
                ownerStableNodeId = stablePeer,
                ownerMessageId = request.ownerAvatarMessageId,
                requesterStableNodeId = binding.localStableNodeId,
                canonicalOwnerRequestFingerprint = requestFingerprint,
                responseFingerprint = payload,
                expectedImageFingerprint = expectedOwnerMaterialFingerprint
            )
        }
        if (!cacheMutation) {
            releaseOwnerResponseSemanticClaimIfPreIo(
                binding = binding,
                stablePeer = stablePeer,
                request = request,
                claimed = claimed,
                claimBoundary = claimBoundary,
                ownerBoundary = ownerBoundary
            )
            return "avatar_v2_response_cache_failed"
        }
        // The cache write can suspend, so the clock is read again. This later time is used for the
        // second admission check and for the attempt claim.
        val nowAfterCacheMutation = nowMillis()
        // The check uses <=, so an expiry equal to the current time counts as expired. For
        // example, expiresAt 1000 with now 1000 is rejected.
        if (retimedResponse.expiresAtMillis <= nowAfterCacheMutation) {
            cleanupCachedOwnerResponseBeforeTransport(
                binding = binding,
                stablePeer = stablePeer,
                request = request,
                requestFingerprint = requestFingerprint,
                responsePayload = payload,
                expectedOwnerMaterialFingerprint = expectedOwnerMaterialFingerprint,
                claimed = claimed,
                claimBoundary = claimBoundary,
                ownerBoundary = ownerBoundary,
                cleanupNowMillis = nowBeforeRetime,
                operation = "avatar_v2_response_race_cache_cleanup"
            )
            return "avatar_v2_response_race_rejected"
        }
        // Admission is checked again with the retimed response, because conversation or owner
        // state may have changed while the cache write was in progress.
        if (
            !ownerResponseAdmissionIsCurrent(
                binding = binding,
                stablePeer = stablePeer,
                conversation = conversation,
                request = request,
                response = retimedResponse,
                expectedOwnerMaterialFingerprint = expectedOwnerMaterialFingerprint,
                nowMillis = nowAfterCacheMutation
            )
        ) {
            cleanupCachedOwnerResponseBeforeTransport(
                binding = binding,
                stablePeer = stablePeer,
                request = request,
                requestFingerprint = requestFingerprint,
                responsePayload = payload,
                expectedOwnerMaterialFingerprint = expectedOwnerMaterialFingerprint,
                claimed = claimed,
                claimBoundary = claimBoundary,
                ownerBoundary = ownerBoundary,
                cleanupNowMillis = nowBeforeRetime,
                operation = "avatar_v2_response_race_cache_cleanup"
            )
            return "avatar_v2_response_race_rejected"
        }
        // This is the third kill-switch check. The response is already cached here, so it must be
        // removed as well as releasing the claim.
        if (!pushOutboundAllowedNow()) {
            cleanupCachedOwnerResponseBeforeTransport(
                binding = binding,
                stablePeer = stablePeer,
                request = request,
                requestFingerprint = requestFingerprint,
                responsePayload = payload,
                expectedOwnerMaterialFingerprint = expectedOwnerMaterialFingerprint,
                claimed = claimed,
                claimBoundary = claimBoundary,
                ownerBoundary = ownerBoundary,
                cleanupNowMillis = nowBeforeRetime,
                operation = "avatar_v2_response_no_push_cache_cleanup"
            )
            return "avatar_v2_push_disabled"
        }
        val claimMutation = ownerBoundary.mutate(
            phase = "avatar_v2_response_claim"
        ) {
            repository.claimResponseAttempt(
                ownerStableNodeId = stablePeer,
                ownerMessageId = request.ownerAvatarMessageId,
                requesterStableNodeId = binding.localStableNodeId,
                canonicalOwnerRequestFingerprint = requestFingerprint,
                nowMillis = nowAfterCacheMutation
            )
        }
        // The repository refused the attempt, so no send happens. The cached response and the
        // semantic claim are left untouched on this path.
        if (!claimMutation) {
            return "avatar_v2_response_dispatch_throttled"
        }
        // Transport runs without the owner pin. Every branch after this point must confirm or
        // mutate through ownerBoundary again before returning.
        val sendOutcome = ownerBoundary.withoutOwnerPinForFastTransport(
            phase = "avatar_v2_response_transport"
        ) {
            outboundQueue.requestSendPayload(
                conversationId = conversation.id,
                payload = payload,
                peerHint = selectOwnerReplyPeerHint(binding),
                bypassGlobalSetupLock = true
            )
        }
        if (sendOutcome.accepted) {
            ownerBoundary.requireCurrent("avatar_v2_response_accepted_result")
            return successResult
        }
        // Any outcome that is neither accepted nor Failed is treated as a definite non-send. The
        // attempt is closed with candidateAccepted = false and the claim is released in the same
        // owner mutation.
        if (sendOutcome != AvatarInternalSendOutcome.Failed) {
            ownerBoundary.mutate(
                phase = "avatar_v2_response_denied_cleanup"
            ) {
                repository.completeResponseAttemptLifecycleBeforeSemanticRelease(
                    ownerStableNodeId = stablePeer,
                    ownerMessageId = request.ownerAvatarMessageId,
                    requesterStableNodeId = binding.localStableNodeId,
                    canonicalOwnerRequestFingerprint = requestFingerprint,
                    responseFingerprint = payload,
                    expectedImageFingerprint = expectedOwnerMaterialFingerprint,
                    retentionNowMillis = nowAfterCacheMutation,
                    candidateAccepted = false
                )
                // Throwing here aborts the mutation instead of reporting a denial whose claim is
                // still held.
                if (!claimed.releaseUnchangedForRepair(claimBoundary)) error("semantic_release_failed")
            }
            return "avatar_v2_push_disabled"
        }
        // Failed is ambiguous, because the payload may have left. The cache entry and claim are
        // kept, and only owner currency is confirmed.
        ownerBoundary.requireCurrent("avatar_v2_response_ambiguous_result")
        return "avatar_v2_response_send_failed"
    }

    /**
     * Removes a cached owner response that was stored but not handed to
     * transport, and releases the semantic claim, inside one exact-owner
     * mutation named by [operation].
     */
    private suspend fun cleanupCachedOwnerResponseBeforeTransport(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        request: ProfileAvatarRequestV2,
        requestFingerprint: String,
        responsePayload: String,
        expectedOwnerMaterialFingerprint: String,
        claimed: OwnerAvatarResponseSemanticDisposition.Claimed,
        claimBoundary: OwnerAvatarResponseSemanticClaimBoundary,
        ownerBoundary: ProfileAvatarExactOwnerControlBoundary,
        cleanupNowMillis: Long,
        operation: String
    ) {
        ownerBoundary.mutate(
            phase = operation
        ) {
            repository.completeResponseAttemptLifecycleBeforeSemanticRelease(
                ownerStableNodeId = stablePeer,
                ownerMessageId = request.ownerAvatarMessageId,
                requesterStableNodeId = binding.localStableNodeId,
                canonicalOwnerRequestFingerprint = requestFingerprint,
                responseFingerprint = responsePayload,
                expectedImageFingerprint = expectedOwnerMaterialFingerprint,
                retentionNowMillis = cleanupNowMillis,
                candidateAccepted = false
            )
            // The lifecycle completion and the claim release share one mutation. A release that
            // finds the claim changed throws, rather than leaving a half-cleaned state behind.
            if (!claimed.releaseUnchangedForRepair(claimBoundary)) error("semantic_release_failed")
        }
    }

}
