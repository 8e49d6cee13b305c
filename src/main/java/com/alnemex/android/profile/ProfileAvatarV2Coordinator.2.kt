package com.alnemex.android.profile

import com.alnemex.android.db.ContactConnectionEligibilityPolicy
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexLocalTruthPolicy
import com.alnemex.android.fast.AuthenticatedFastSenderContext
import com.alnemex.android.wallet.DirectChatLocalAuthorityToken
import org.json.JSONObject

class ProfileAvatarV2Coordinator(
    private val database: AlneMexDatabase,
    private val featureConfiguration: ProfileAvatarV2FeatureConfiguration,
    private val nowMillis: () -> Long
) {

    // The capability read runs inside the owner boundary; the transport runs without the owner pin,
    // and the boundary is re-checked before the send outcome is reported.
    private suspend fun sendHintUnderExactOwner(
        conversation: ConversationEntity,
        state: AvatarStateV2,
        expectedCapabilityInstanceId: String?,
        binding: ActiveAvatarBinding,
        ownerBoundary: ProfileAvatarExactOwnerControlBoundary
    ): Boolean {
        // State that fails verification for the presentation owner ends the send before any
        // capability read or transport.
        val verifiedState = state.verifiedForInbound(binding.presentationOwner)
            ?: return false
        // The capability is read only while the exact owner holds, so it belongs to the same owner
        // the binding names.
        val visibleCapability = ownerBoundary.mutate("avatar_v2_hint_capability_read") {
            database.profileAvatarV2CapabilityDao().capability(
                binding.presentationOwner,
                normalizedAddress(conversation.peerAddress)
            )
        }
        // A null expected instance id accepts any confirmed capability; a non-null one must match
        // exactly.
        if (!isActiveContact(conversation.peerAddress) ||
            visibleCapability == null ||
            !visibleCapability.isConfirmed(nowMillis()) ||
            (expectedCapabilityInstanceId != null &&
                visibleCapability.capabilityInstanceId != expectedCapabilityInstanceId) ||
            !featureConfiguration.canAdvertiseTo(true)
        ) {
            return false
        }
        // The clock is read again after the checks, so the hint carries the time it is built, not
        // the time the checks began.
        val now = nowMillis()
        val outcome = ownerBoundary.withoutOwnerPinForFastTransport("avatar_v2_hint_transport") {
            sendInternalControl(
                conversation,
                ProfileAvatarV2Codec.hint(verifiedState, now),
                binding
            )
        }
        // The owner may change while the transport runs unpinned; this check keeps an outcome from
        // a stale owner from being reported.
        ownerBoundary.requireCurrent("avatar_v2_hint_result")
        return outcome.accepted
    }

    internal suspend fun handleAuthenticatedInternalControl(
        senderWireAddress: String,
        stablePeerAddress: String,
        localRecipientWireAddress: String,
        plaintext: String,
        authenticatedSenderContext: AuthenticatedFastSenderContext,
        inboundOwnerAuthority: DirectChatLocalAuthorityToken,
        peerAuthorityIsHeld: () -> Boolean
    ): String? {
        // Each return is a reason code for the drop; unknown control types fall through to null.
        val root = runCatching { JSONObject(plaintext) }.getOrNull()
            ?: return "avatar_v2_malformed_dropped"
        val controlType = root.optString("type")
        // Capability acks are still processed when receiving is turned off.
        if (!featureConfiguration.receiveEnabled &&
            controlType != "alnemex_capability_ack_v1"
        ) {
            return "avatar_v2_receive_disabled"
        }
        val binding = activeBinding(inboundOwnerAuthority, peerAuthorityIsHeld)
            ?: return "avatar_v2_owner_authority_stale"
        val senderWire = normalizedAddress(senderWireAddress)
        val stablePeer = normalizedAddress(stablePeerAddress)
        val localRecipient = normalizedAddress(localRecipientWireAddress)
        // Empty addresses are rejected first, so two empty values can never count as a match
        // below.
        if (senderWire.isEmpty() || stablePeer.isEmpty() || localRecipient.isEmpty()) {
            return "avatar_v2_binding_rejected"
        }
        // The wire sender must be the stable peer and the recipient the presentation owner.
        if (senderWire != stablePeer || localRecipient != binding.presentationOwner) {
            return "avatar_v2_stable_binding_rejected"
        }
        if (authenticatedSenderContext.payloadKind != "internal" ||
            authenticatedSenderContext.wireSenderAddress != senderWire ||
            authenticatedSenderContext.wireRecipientAddress != localRecipient
        ) {
            return "avatar_v2_proof_binding_rejected"
        }
        val contact = ContactRepository(database).getContact(stablePeer)
        val contactDeleted = AlneMexLocalTruthPolicy.isContactDeleted(database, stablePeer)
        // An ack needs only an existing, non-deleted contact; every other control type also needs
        // a connected contact.
        if (contact == null ||
            contactDeleted ||
            (controlType != "alnemex_capability_ack_v1" &&
                !ContactConnectionEligibilityPolicy.isConnected(contact))
        ) {
            return "avatar_v2_non_contact_dropped"
        }
        return when (controlType) {
            "alnemex_capability_ack_v1" -> {
                // The addresses inside the ack must match the authenticated wire addresses, not
                // only the envelope.
                if (normalizedAddress(root.optString("senderAddress")) != senderWire ||
                    normalizedAddress(root.optString("recipientAddress")) != localRecipient
                ) {
                    return "avatar_v2_capability_binding_rejected"
                }
                handleAuthenticatedCapabilityAckControl(binding, stablePeer, root)
            }

            "profile_avatar_hint_v2",
            "profile_avatar_request_v2",
            "profile_avatar_response_v2" -> {
                // The full plaintext is parsed again by the codec, which also checks it against
                // the current time.
                val control = ProfileAvatarV2Codec.parse(plaintext, nowMillis())
                    ?: return "avatar_v2_invalid_dropped"
                if (!fullyValidateCapabilityBootstrapControl(
                        binding = binding,
                        stablePeer = stablePeer,
                        senderWire = senderWire,
                        recipientWire = localRecipient,
                        control = control
                    )
                ) {
                    return "avatar_v2_control_binding_rejected"
                }
                if (control is ProfileAvatarRequestV2) {
                    handleAuthenticatedAvatarRequestControl(
                        binding,
                        stablePeer,
                        senderWire,
                        control,
                        authenticatedSenderContext
                    )
                } else {
                    handleAuthenticatedNonRequestAvatarControl(
                        binding,
                        stablePeer,
                        senderWire,
                        localRecipient,
                        control,
                        authenticatedSenderContext
                    )
                }
            }

            else -> null
        }
    }

}
