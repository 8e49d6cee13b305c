package com.alnemex.android.profile

import android.content.Context
import com.alnemex.android.chat.ProcessOwnedSendAuthorityRejectedException
import com.alnemex.android.fast.AuthenticatedFastSenderContext
import kotlin.io.use
import org.json.JSONObject

class ProfileAvatarV2Coordinator(
    context: Context,
    private val owner: OwnerStateHandle,
    private val dataDir: String,
    private val directLanding: DirectLandingActiveChatPreparation = DefaultDirectLandingActiveChatPreparation,
    private val systemCancellation: DirectChatSystemCancellationMonitor =
        DefaultDirectChatSystemCancellationMonitor(context.applicationContext),
) {
    /**
     * Only the application context is kept, so this coordinator never holds on to a shorter-lived
     * context passed in by the caller.
     */
    private val context = context.applicationContext

    private suspend fun handleAuthenticatedCapabilityAckControl(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        payload: JSONObject,
    ): String {
        val boundary = acquireExactAvatarControlBoundary(binding, "avatar_v2_capability_ack_observation")
            ?: return "avatar_v2_owner_authority_stale"
        // A null result from the mutation means the ack changed nothing and is reported as
        // ignored.
        val transition = try {
            // The boundary closes when this block ends, so the drain and hint sends below run
            // outside it.
            boundary.use {
                it.mutate("avatar_v2_capability_ack_transition") {
                    capabilityAckTransition(binding, stablePeer, payload)
                }
            }
        } catch (_: ProcessOwnedSendAuthorityRejectedException) {
            // The owner authority went stale; refresh the active binding.
            activeBinding()
            return "avatar_v2_owner_authority_stale"
        } ?: return "avatar_v2_capability_ignored"
        return when (transition) {
            is ProfileAvatarV2CapabilityAckTransition.Confirmed -> {
                // A confirmed ack on a stale observation is still reported as confirmed, but
                // triggers no sends.
                if (transition.observation.isFreshExactAuthority()) {
                    drainPendingAvatarRequests(
                        trigger = ProfileAvatarV2RetryTrigger.OwnerActivity,
                        peerAddress = stablePeer,
                    )
                    sendCurrentAvatarHintAfterFreshCapabilityAck(
                        binding = binding,
                        stablePeer = stablePeer,
                        observation = transition.observation,
                    )
                }
                "avatar_v2_capability_confirmed"
            }
            is ProfileAvatarV2CapabilityAckTransition.Revoked -> "avatar_v2_capability_revoked"
        }
    }

    private suspend fun handleAuthenticatedNonRequestAvatarControl(
        binding: ActiveAvatarBinding,
        stablePeer: String,
        senderWire: String,
        recipientWire: String,
        control: ProfileAvatarControlV2,
        authenticatedSenderContext: AuthenticatedFastSenderContext,
    ): String {
        val boundary = acquireExactAvatarControlBoundary(binding, "avatar_v2_inbound_control")
            ?: return "avatar_v2_owner_authority_stale"
        return try {
            boundary.use {
                // Capability is recorded before eligibility is read, so a peer's first hint or
                // response can confirm its own capability. Requests never record capability.
                it.mutate("avatar_v2_inbound_capability_observation") {
                    when (control) {
                        is ProfileAvatarRequestV2 -> Unit
                        else -> observeAuthenticatedPeerCapability(
                            binding, stablePeer, authenticatedSenderContext,
                        )
                    }
                }
                val capabilityEligible: Boolean = it.mutate("avatar_v2_inbound_capability_read") {
                    capabilityEligible(binding, stablePeer)
                }
                // Hints and responses run inside the open boundary and receive it. A request must
                // be routed elsewhere: if one gets here while eligible, error() throws
                // IllegalStateException, which is not caught here.
                if (!capabilityEligible) {
                    "avatar_v2_capability_unconfirmed_dropped"
                } else when (control) {
                    is ProfileAvatarHintV2 -> handleHint(
                        binding,
                        stablePeer,
                        senderWire,
                        recipientWire,
                        control,
                        boundary,
                    )
                    is ProfileAvatarRequestV2 -> error("Request handled separately")
                    is ProfileAvatarResponseV2 -> handleResponse(
                        binding,
                        stablePeer,
                        senderWire,
                        recipientWire,
                        control,
                        boundary,
                    )
                }
            }
        } catch (_: ProcessOwnedSendAuthorityRejectedException) {
            // The owner authority went stale; refresh the active binding.
            activeBinding()
            "avatar_v2_owner_authority_stale"
        }
    }
}
