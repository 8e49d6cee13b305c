package com.alnemex.android.profile

import android.content.Context
import com.alnemex.android.chat.ProcessOwnedSendAuthorityRejectedException
import com.alnemex.android.fast.AuthenticatedFastSenderContext

class ProfileAvatarV2Coordinator(
    private val context: Context,
) {
    // Runs an authenticated avatar request through the exact owner control boundary:
    // material read, semantic claim and capability checks, then hands an accepted
    // request on to handleRequest.
    internal suspend fun handleAuthenticatedAvatarRequestControl(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        senderWire: String,
        request: ProfileAvatarRequestV2,
        authenticatedSenderContext: AuthenticatedFastSenderContext,
    ): String {
        // A null boundary means the owner authority could not be taken, so the request is reported
        // stale without reading or claiming anything.
        val exactBoundary = acquireExactAvatarControlBoundary(
            binding = binding,
            operation = "avatar_v2_owner_response",
        ) ?: return "avatar_v2_owner_authority_stale"
        return try {
            exactBoundary.use { boundary ->
                if (!bindingIsCurrent(binding)) return "avatar_v2_owner_authority_stale"
                // The fingerprint is read under the boundary so the semantic claim is keyed on the
                // material as seen here.
                val fingerprint = boundary.mutate("avatar_v2_owner_response_material_read") {
                    ownerMaterialFingerprint(binding)
                }
                // A duplicate owner-response control is throttled by the semantic
                // claim before handleRequest runs.
                val claimed = when (
                    val disposition = boundary.mutate("avatar_v2_owner_response_semantic_claim") {
                        semanticClaimDisposition(
                            binding = binding,
                            stablePeer = stablePeer,
                            request = request,
                            fingerprint = fingerprint,
                        )
                    }
                ) {
                    is OwnerAvatarResponseSemanticDisposition.Claimed -> disposition
                    is OwnerAvatarResponseSemanticDisposition.Suppressed -> {
                        return "avatar_v2_response_semantic_throttled"
                    }
                    OwnerAvatarResponseSemanticDisposition.Rejected -> {
                        return "avatar_v2_response_semantic_rejected"
                    }
                }
                if (!canAcceptAuthenticatedAvatarRequestAfterSemanticClaim(binding, stablePeer, request)) {
                    return "avatar_v2_control_binding_rejected"
                }
                // This second currency check covers a binding that changed during the claim and
                // acceptance steps.
                if (!bindingIsCurrent(binding)) return "avatar_v2_owner_authority_stale"
                // The observation is recorded before the eligibility read, so that read can
                // reflect this sender's context.
                boundary.mutate("avatar_v2_owner_response_capability_observation") {
                    observeCapability(
                        binding = binding,
                        stablePeer = stablePeer,
                        authenticatedSenderContext = authenticatedSenderContext,
                        request = request,
                    )
                }
                val eligible = boundary.mutate("avatar_v2_owner_response_capability_read") {
                    capabilityEligible(binding, stablePeer)
                }
                if (!eligible) {
                    return "avatar_v2_capability_unconfirmed_dropped"
                }
                // Returning from inside use still closes the boundary, after handleRequest has
                // finished with it.
                return handleRequest(
                    binding = binding,
                    stablePeer = stablePeer,
                    senderWire = senderWire,
                    request = request,
                    semanticClaim = claimed,
                    controlBoundary = boundary,
                )
            }
        } catch (exception: ProcessOwnedSendAuthorityRejectedException) {
            // Any rejected send authority ends as stale; activeBinding()'s result is not used
            // here.
            activeBinding()
            "avatar_v2_owner_authority_stale"
        }
    }

}
