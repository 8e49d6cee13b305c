package com.alnemex.android.profile

import com.alnemex.android.chat.ProcessOwnedSendAuthorityRejectedException
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.AlneMexDatabase

class ProfileAvatarV2Coordinator(
    private val database: AlneMexDatabase,
    private val nowMillis: () -> Long,
) {

    /**
     * Order matters: a cached lease is tried first, then the outbound gate, the rate-limit marker,
     * the upload, an owner re-check, validation and lease save, so each step runs only once the
     * cheaper ones have passed.
     */
    private suspend fun uploadMediaReferenceForExactOwner(
        binding: ActiveAvatarBinding,
        requesterAddress: String,
        state: AvatarStateV2,
        asset: AlneMexVisualAsset,
        mediaBinding: ProfileAvatarV2MediaBinding,
        requestObservedAtMillis: Long,
        ownerBoundary: ProfileAvatarExactOwnerControlBoundary,
    ): AvatarMediaReferenceResult {
        val now = nowMillis()
        // Reuse a still-valid upload lease for this exact media binding if one exists.
        val cachedLease: AvatarMediaReferenceResult.Available? =
            ownerBoundary.mutate("avatar_v2_relay_upload_lease_read") {
                readCachedUploadLease(binding, state, now, mediaBinding)
            }
        if (cachedLease != null) {
            return cachedLease
        }
        // Checked before the marker is consumed, so a blocked outbound push never spends upload
        // budget.
        if (!pushOutboundAllowedNow()) {
            return AvatarMediaReferenceResult.Unavailable
        }
        // A non-null value means the upload budget is exhausted until that time.
        val retryAfter: Long? = ownerBoundary.mutate("avatar_v2_consume_upload_marker") {
            consumeUploadMarker(binding, requesterAddress, requestObservedAtMillis)
        }
        if (retryAfter != null) {
            return AvatarMediaReferenceResult.RateLimited(retryAfter)
        }
        // Checked again because the outbound state may have changed during the suspended marker
        // mutation.
        if (!pushOutboundAllowedNow()) {
            return AvatarMediaReferenceResult.Unavailable
        }
        // A null payload from the external upload yields Unavailable, and the marker consumed
        // above is not restored.
        val payload: String = ownerBoundary.external("avatar_v2_relay_upload") {
            uploadProfileAvatarV2Media(asset)
        } ?: return AvatarMediaReferenceResult.Unavailable
        // The owner may have changed while the upload was in flight.
        ownerBoundary.requireCurrent("avatar_v2_relay_upload_result")
        // Takes a fresh time rather than `now`, because the upload may have taken long enough to
        // change whether the reference is still valid.
        val reference = validateProfileAvatarV2MediaReference(payload, mediaBinding, nowMillis())
            ?: return AvatarMediaReferenceResult.Unavailable
        // Saving the lease lets later requests for the same media binding reuse this reference
        // through the cached-lease read.
        ownerBoundary.mutate("avatar_v2_save_upload_lease") {
            saveUploadLease(binding, state, reference)
        }
        return AvatarMediaReferenceResult.Available(reference.canonicalPayload)
    }

    private suspend fun acquireExactAvatarControlBoundary(
        binding: ActiveAvatarBinding,
        operation: String,
    ): ProfileAvatarExactOwnerControlBoundary? =
        try {
            ProfileAvatarExactOwnerControlBoundary.acquire(
                database,
                binding.expectedProcessOwnedOwner(),
                operation,
            )
        } catch (e: ProcessOwnedSendAuthorityRejectedException) {
            // Re-check the active binding after the owner rejected the send authority.
            activeBinding()
            // Callers get null instead of an exception when the send authority is rejected.
            null
        }

    private suspend fun sendTemporarilyUnavailable(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        conversation: ConversationEntity,
        request: ProfileAvatarRequestV2,
        requestFingerprint: String,
        expectedOwnerMaterialFingerprint: String,
        retryAfterMillis: Long,
        claimed: OwnerAvatarResponseSemanticDisposition.Claimed,
        claimBoundary: OwnerAvatarResponseSemanticClaimBoundary =
            OwnerAvatarResponseSemanticClaimBoundary.BeforeAnyUploadOrTransportIo,
        ownerBoundary: ProfileAvatarExactOwnerControlBoundary,
    ): String {
        // One timestamp keeps `createdAtMillis` and `expiresAtMillis` exactly seven days apart
        // (604,800,000 ms).
        val now = nowMillis()
        return sendOwnerResponse(
            binding,
            stablePeer,
            conversation,
            request,
            requestFingerprint,
            ProfileAvatarResponseV2(
                request.requestId,
                binding.presentationOwner,
                request.requesterAddress,
                ProfileAvatarResponseStatusV2.TemporarilyUnavailable,
                mediaReference = null,
                keyMaterial = null,
                retryAfterMillis = retryAfterMillis,
                createdAtMillis = now,
                expiresAtMillis = now + 7L * 24L * 60L * 60L * 1_000L,
            ),
            expectedOwnerMaterialFingerprint,
            "avatar_v2_temporarily_unavailable_sent",
            claimed,
            claimBoundary,
            ownerBoundary,
        )
    }
}
