package com.alnemex.android.profile

import android.content.Context
import kotlin.coroutines.coroutineContext

class ProfileAvatarV2Coordinator internal constructor(
    private val context: Context,
    private val profileStore: AlneMexProfileStore,
    private val nowMillis: () -> Long = { System.currentTimeMillis() }
) {
    // Takes an inbound avatar response, checks it against the pending request and the current
    // state, and applies, imports or rejects it. Returns a short outcome code.
    private suspend fun handleResponse(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        senderWire: String,
        recipientWire: String,
        response: ProfileAvatarResponseV2,
        ownerBoundary: ProfileAvatarExactOwnerControlBoundary
    ): String {
        // Fails fast if this owner boundary is no longer current, before any store access.
        ownerBoundary.requireCurrent("avatar_v2_response_entry")
        val pending = ownerBoundary.mutate("avatar_v2_response_pending_read") {
            profileStore.loadPendingAvatarV2Request(
                activeBinding = binding,
                ownerAddress = response.ownerAddress,
                requesterAddress = response.recipientAddress,
                pendingRequestId = response.requestId
            )
        }
            ?: return "avatar_v2_response_without_request"
        // Fields inside the response must match the transport sender and recipient and the stored
        // pending request. This stops a response relayed by another peer, or naming another
        // requester, from being applied.
        if (
            response.ownerAddress != senderWire ||
            response.recipientAddress != recipientWire ||
            pending.stablePeerAddress != stablePeer ||
            pending.ownerAddress != response.ownerAddress ||
            pending.requesterAddress != response.recipientAddress
        ) {
            return "avatar_v2_response_binding_rejected"
        }
        val nowAfterLoad = nowMillis()
        // Checked right after the pending read, using the time taken after that read.
        if (!requesterResponseAdmissionIsCurrent(
                binding = binding,
                stablePeer = stablePeer,
                response = response,
                expectedPending = pending,
                nowMillis = nowAfterLoad
            )
        ) {
            return "avatar_v2_response_race_rejected"
        }

        when (response.status) {
            ProfileAvatarResponseStatusV2.NotModified -> {
                val remote = profileStore.loadRemote(stablePeer)
                val current = remote?.avatarStateV2
                    ?: return "avatar_v2_not_modified_without_state"
                // NotModified is accepted only when the local state has the same revision counter
                // and id. For an image, the matching asset must also be installed locally.
                if (
                    response.revisionCounter != current.revisionCounter ||
                    response.revisionId != current.revisionId ||
                    current.kind == ProfileAvatarKindV2.Image && profileStore.remoteAvatarAssetForState(
                        stablePeerAddress = stablePeer,
                        state = current
                    ) == null
                ) {
                    return "avatar_v2_not_modified_binding_rejected"
                }
                ownerBoundary.mutate("avatar_v2_response_not_modified_cleanup") {
                    profileStore.completeAvatarV2RequestSuccess(
                        activeBinding = binding,
                        stablePeerAddress = stablePeer,
                        ownerAddress = response.ownerAddress,
                        requesterAddress = response.recipientAddress,
                        pendingRequestId = response.requestId,
                        ownBinding = ownerAuthorizedOwnBindingSnapshot(
                            response,
                            bindingId = current.revisionId,
                            publishedAtMillis = current.validFromMillis
                        ),
                        includesOwnerAuthorizedBinding = true
                    )
                }
                return "avatar_v2_not_modified"
            }
            ProfileAvatarResponseStatusV2.TemporarilyUnavailable -> {
                // A TemporarilyUnavailable response must carry a retry delay. A missing one throws
                // instead of deferring with no delay.
                val retryAfterMillis = requireNotNull(response.retryAfterMillis)
                ownerBoundary.mutate("avatar_v2_response_retry_cleanup") {
                    profileStore.deferAvatarV2Request(
                        activeBinding = binding,
                        stablePeerAddress = stablePeer,
                        ownerAddress = response.ownerAddress,
                        requesterAddress = response.recipientAddress,
                        pendingRequestId = response.requestId,
                        retryAfterMillis = retryAfterMillis
                    )
                }
                return "avatar_v2_temporarily_unavailable"
            }
            ProfileAvatarResponseStatusV2.State -> Unit
        }

        // A missing state uses the same outcome as a failed signature check.
        val incoming = response.state
            ?: return "avatar_v2_state_signature_rejected"
        val verified = incoming.verifiedForInbound(response.ownerAddress)
            ?: return "avatar_v2_state_signature_rejected"
        val expectedMedia = if (verified.kind == ProfileAvatarKindV2.Image) {
            ProfileAvatarV2MediaBinding.from(verified) ?: return "avatar_v2_media_reference_rejected"
        } else {
            null
        }
        // A media reference is accepted only for an image state, and only if it validates against
        // the binding taken from the verified state. An image response without a reference leaves
        // this null, and it can then succeed only from a locally installed asset.
        val validatedMedia = when {
            expectedMedia != null -> expectedMedia
                .let { response.mediaReferenceJson?.let { descriptor ->
                    validateProfileAvatarV2MediaReference(
                        descriptorJson = descriptor,
                        binding = it,
                        nowMillis = nowMillis()
                    ) ?: return "avatar_v2_media_reference_rejected"
                } }
            response.mediaReferenceJson != null -> return "avatar_v2_media_reference_rejected"
            else -> null
        }
        val current = profileStore.loadRemote(stablePeer)?.avatarStateV2
        val relation = current?.let { AvatarStateV2.compare(verified, it) }
        // The incoming state is older than the installed one. The request is cleared and the
        // current state is kept.
        if (relation != null && relation < 0) {
            ownerBoundary.mutate("avatar_v2_response_stale_cleanup") {
                profileStore.clearAvatarV2Request(
                    activeBinding = binding,
                    stablePeerAddress = stablePeer,
                    currentState = current
                )
            }
            return "avatar_v2_state_stale"
        }
        // The same revision counts as installed only if an image also has its asset present.
        // Otherwise it falls through and is fetched again.
        val hasInstalledState = relation == 0 && (
            verified.kind != ProfileAvatarKindV2.Image || profileStore.remoteAvatarAssetForState(
                stablePeerAddress = stablePeer,
                state = verified
            ) != null
        )
        val resolvedAsset = when {
            hasInstalledState -> {
                ownerBoundary.mutate("avatar_v2_response_already_active_cleanup") {
                    profileStore.completeAvatarV2RequestSuccess(
                        activeBinding = binding,
                        stablePeerAddress = stablePeer,
                        ownerAddress = response.ownerAddress,
                        requesterAddress = response.recipientAddress,
                        pendingRequestId = response.requestId,
                        ownBinding = ownerAuthorizedOwnBindingSnapshot(
                            response,
                            bindingId = verified.revisionId,
                            publishedAtMillis = verified.validFromMillis
                        ),
                        includesOwnerAuthorizedBinding = true
                    )
                }
                return "avatar_v2_state_already_active"
            }
            // A newer image whose asset is already stored locally is activated without
            // downloading.
            verified.kind == ProfileAvatarKindV2.Image -> profileStore.remoteAvatarAssetForState(
                stablePeerAddress = stablePeer,
                state = verified
            )
            else -> null
        }
        // Only an image without a locally installed asset is downloaded, and only with a validated reference.
        val source = when {
            verified.kind != ProfileAvatarKindV2.Image -> null
            resolvedAsset != null -> null
            else -> validatedMedia?.let { media ->
                ProfileAvatarGlobalTransferLimiter.withPermit {
                    // Downloads run under a permit from the global transfer limiter, which limits
                    // concurrent transfers.
                    downloadedSource(
                        media = media,
                        binding = expectedMedia,
                        ownerBoundary = ownerBoundary
                    )
                }
            }
        }
        if (verified.kind == ProfileAvatarKindV2.Image && resolvedAsset == null && source == null) {
            return "avatar_v2_media_unavailable"
        }
        // Downloading can take a long time, so admission is checked again with a fresh clock
        // before anything is installed. A request replaced or expired meanwhile rejects the
        // response.
        if (
            !requesterResponseAdmissionIsCurrent(
                binding = binding,
                stablePeer = stablePeer,
                response = response,
                expectedPending = pending,
                nowMillis = nowMillis()
            )
        ) {
            return "avatar_v2_response_race_rejected"
        }
        // Captured before the external import so the import can be tied to this caller's coroutine
        // context.
        val callerContext = coroutineContext
        val activated = if (source == null) {
            ownerBoundary.mutate("avatar_v2_remote_avatar_apply") {
                profileStore.activateRemoteAvatarV2(
                    stablePeerAddress = stablePeer,
                    verifiedState = verified,
                    asset = resolvedAsset
                )
            }
        } else {
            // The import runs as an external step rather than a mutation. Currency is asserted
            // again once it returns, before its result is used.
            ownerBoundary.external(
                "avatar_v2_remote_avatar_import",
                import@{
                    profileStore.importRemoteAvatarV2ForRequestedCompleting(
                        stablePeerAddress = stablePeer,
                        source = source,
                        contentHash = verified.contentHash ?: return@import false,
                        revisionCounter = verified.revisionCounter,
                        revisionId = verified.revisionId,
                        supersedesHash = verified.supersedesHash,
                        validFromMillis = verified.validFromMillis,
                        expectedPeerAddress = response.ownerAddress,
                        requesterAddress = response.recipientAddress,
                        pendingRequestId = pending.requestId,
                        callerContext = callerContext,
                        activeBinding = binding
                    )
                }
            ).also { ownerBoundary.requireCurrent("avatar_v2_remote_avatar_import_result") }
        }
        // On failure the pending request is left in place rather than completed.
        if (!activated) {
            return "avatar_v2_state_not_activated"
        }
        // The request is marked successful only after the new state has been activated.
        ownerBoundary.mutate("avatar_v2_response_activation_cleanup") {
            profileStore.completeAvatarV2RequestSuccess(
                activeBinding = binding,
                stablePeerAddress = stablePeer,
                ownerAddress = response.ownerAddress,
                requesterAddress = response.recipientAddress,
                pendingRequestId = response.requestId,
                ownBinding = ownerAuthorizedOwnBindingSnapshot(
                    response,
                    bindingId = verified.revisionId,
                    publishedAtMillis = verified.validFromMillis
                ),
                includesOwnerAuthorizedBinding = true
            )
        }
        return "avatar_v2_state_activated"
    }

}
