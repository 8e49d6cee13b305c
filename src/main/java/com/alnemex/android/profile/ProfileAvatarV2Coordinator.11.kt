package com.alnemex.android.profile

import com.alnemex.android.db.ConversationEntity

internal class ProfileAvatarV2Coordinator(
    private val repository: AlneMexSdkRepository,
    private val identity: ProfileIdentityStore,
    private val uploads: ProfileAvatarV2UploadCacheStore,
    private val thumbnails: ProfileAvatarV2ThumbnailCache,
    private val cloud: ProfileAvatarCloudClient,
    private val nowMillis: () -> Long,
) {
    /**
     * Answers an avatar request under a semantic claim that has already been taken, and returns a
     * reason string. Failure paths pass the claim on together with the boundary reached so far.
     */
    suspend fun handleNewRequest(
        binding: ProfileAvatarV2Coordinator.ActiveAvatarBinding,
        stablePeer: String,
        conversation: ConversationEntity,
        request: ProfileAvatarRequestV2,
        requestFingerprint: String,
        claimed: OwnerAvatarResponseSemanticDisposition.Claimed,
        ownerBoundary: ProfileAvatarExactOwnerControlBoundary,
    ): String {
        // Push is checked before any material read or upload, so the claim is released at the
        // earliest boundary.
        if (!pushOutboundAllowedNow()) {
            releaseOwnerResponseSemanticClaimIfPreIo(
                binding = binding,
                senderAddress = stablePeer,
                request = request,
                claim = claimed,
                boundary = OwnerAvatarResponseSemanticClaimBoundary.BeforeAnyUploadOrTransportIo,
                ownerControlBoundary = ownerBoundary,
            )
            return "avatar_v2_push_disabled"
        }
        val currentMaterial = ownerBoundary.mutate(
            reason = "avatar_v2_new_response_material_read",
        ) {
            ownerMaterial(binding)
        }
        // The claim was made against one owner material fingerprint; if the material changed since
        // then, no response is sent for the newer state.
        if (currentMaterial.fingerprint != claimed.ownerMaterialFingerprint) return "avatar_v2_response_race_rejected"
        // With no current state, the requester is told to retry in 15 minutes (15 * 60_000 =
        // 900,000 ms).
        val state = currentMaterial.state
            ?: return sendTemporarilyUnavailable(
                binding,
                stablePeer,
                conversation,
                request,
                requestFingerprint,
                ownerMaterialFingerprint = currentMaterial.fingerprint,
                retryAfter = nowMillis() + 15 * 60_000L,
                claim = claimed,
                ownerControlBoundary = ownerBoundary,
            )
        val now = nowMillis()
        var semanticBoundary = OwnerAvatarResponseSemanticClaimBoundary.BeforeAnyUploadOrTransportIo
        // An image cannot be answered NotModified when the requester's content hash differs or no
        // local asset exists, so either case forces a full State response.
        val mediaOmitted = state.kind == ProfileAvatarKindV2.Image &&
            (request.knownContentSha256Hex != state.contentSha256Hex || currentMaterial.asset == null)
        val response = if (
            request.knownRevisionCounter == state.revisionCounter &&
            request.knownRevisionId == state.revisionId &&
            !mediaOmitted
        ) {
            ProfileAvatarResponseV2(
                requestId = request.requestId,
                servingOwnerAddress = state.ownerAddress,
                avatarSubjectAddress = request.requesterAddress,
                status = ProfileAvatarResponseStatusV2.NotModified,
                revisionCounter = state.revisionCounter,
                revisionId = state.revisionId,
                state = null,
                htk = null,
                createdAtEpochMillis = now,
                expiresAtEpochMillis = now + 7L * 24L * 60L * 60L * 1_000L,
            )
        } else {
            val htk = if (state.kind == ProfileAvatarKindV2.Image) {
                val asset = currentMaterial.asset ?: return sendTemporarilyUnavailable(
                    binding,
                    stablePeer,
                    conversation,
                    request,
                    requestFingerprint,
                    ownerMaterialFingerprint = currentMaterial.fingerprint,
                    retryAfter = now + 15 * 60_000L,
                    claim = claimed,
                    semanticClaimBoundary = semanticBoundary,
                    ownerControlBoundary = ownerBoundary,
                )
                val mediaResult = run {
                    // The boundary moves before the call, so any later failure passes on the claim
                    // as if media generation or upload had started, even when the call returned
                    // before any I/O.
                    semanticBoundary = OwnerAvatarResponseSemanticClaimBoundary.MediaGenerationOrUploadMayHaveStarted
                    loadOrUploadMediaReference(
                        binding = binding,
                        requesterAddress = stablePeer,
                        state = state,
                        asset = asset,
                        nowMillis = now,
                        ownerBoundary = ownerBoundary,
                    )
                }
                when (mediaResult) {
                    is AvatarMediaReferenceResult.Available -> mediaResult.payload
                    is AvatarMediaReferenceResult.RateLimited -> return sendTemporarilyUnavailable(
                        binding,
                        stablePeer,
                        conversation,
                        request,
                        requestFingerprint,
                        ownerMaterialFingerprint = currentMaterial.fingerprint,
                        retryAfter = mediaResult.retryAfterMillis,
                        claim = claimed,
                        semanticClaimBoundary = semanticBoundary,
                        ownerControlBoundary = ownerBoundary,
                    )

                    AvatarMediaReferenceResult.Unavailable -> return sendTemporarilyUnavailable(
                        binding,
                        stablePeer,
                        conversation,
                        request,
                        requestFingerprint,
                        ownerMaterialFingerprint = currentMaterial.fingerprint,
                        retryAfter = now + 15 * 60_000L,
                        claim = claimed,
                        semanticClaimBoundary = semanticBoundary,
                        ownerControlBoundary = ownerBoundary,
                    )
                }
            } else {
                // Non-image kinds carry no htk.
                null
            }
            ProfileAvatarResponseV2(
                requestId = request.requestId,
                servingOwnerAddress = state.ownerAddress,
                avatarSubjectAddress = request.requesterAddress,
                status = ProfileAvatarResponseStatusV2.State,
                state = state,
                htk = htk,
                createdAtEpochMillis = now,
                expiresAtEpochMillis = now + 7L * 24L * 60L * 60L * 1_000L,
            )
        }
        return sendOwnerResponse(
            binding,
            stablePeer,
            conversation,
            request,
            requestFingerprint,
            response,
            ownerMaterialFingerprint = currentMaterial.fingerprint,
            acceptedResultReason = "avatar_v2_response_sent",
            claim = claimed,
            semanticClaimBoundary = semanticBoundary,
            ownerControlBoundary = ownerBoundary,
        )
    }

    suspend fun loadOrUploadMediaReference(
        binding: ProfileAvatarV2Coordinator.ActiveAvatarBinding,
        requesterAddress: String,
        state: AvatarStateV2,
        asset: AlneMexVisualAsset,
        nowMillis: Long,
        ownerBoundary: ProfileAvatarExactOwnerControlBoundary,
    ): AvatarMediaReferenceResult {
        ownerBoundary.requireCurrent("avatar_v2_media_reference_entry")
        if (!pushOutboundAllowedNow()) return AvatarMediaReferenceResult.Unavailable
        val mediaBinding = ProfileAvatarV2MediaBinding.from(state, asset) ?: return AvatarMediaReferenceResult.Unavailable
        // A valid cached lease is returned without taking the lock, so a revision that was already
        // uploaded skips serialization.
        val cachedBeforeMutex = validUploadLeaseForExactOwner(
            binding,
            state,
            mediaBinding,
            nowMillis,
            ownerBoundary,
        )
        if (cachedBeforeMutex != null) return cachedBeforeMutex
        // Uploads are serialized per wallet scope and avatar revision.
        val uploadMutex = uploadMutex(binding.walletScope, state.revisionId)
        // The boundary and push checks run again once the lock is held, since either may have
        // changed while waiting for it.
        uploadMutex.withLock {
            ownerBoundary.requireCurrent("avatar_v2_media_reference_locked")
            if (!pushOutboundAllowedNow()) return AvatarMediaReferenceResult.Unavailable
            // The global permit is taken only inside the per-revision lock, so callers queued on
            // the same revision hold no transfer permit while they wait.
            return ProfileAvatarGlobalTransferLimiter.withPermit {
                uploadWithPermit(
                    binding,
                    requesterAddress,
                    state,
                    asset,
                    mediaBinding,
                    nowMillis,
                    ownerBoundary,
                )
            }
        }
    }

    /**
     * Reads the lease under the owner boundary. A null result means no lease is valid for this
     * state and media binding at nowMillis.
     */
    private suspend fun validUploadLeaseForExactOwner(
        binding: ProfileAvatarV2Coordinator.ActiveAvatarBinding,
        state: AvatarStateV2,
        mediaBinding: ProfileAvatarV2MediaBinding,
        nowMillis: Long,
        ownerBoundary: ProfileAvatarExactOwnerControlBoundary,
    ): AvatarMediaReferenceResult.Available? =
        ownerBoundary.mutate(
            reason = "avatar_v2_cached_upload_lease_read",
        ) {
            validUploadLease(binding, state, nowMillis, mediaBinding)
        }

}
