/*
 * Decides, under the contact-invite build flag, whether an incoming contact-request payload is
 * dropped, whether it needs a stored provenance lookup, and which key ties it to earlier messages.
 * Follow-up types are kept only with ExplicitLegacy provenance, so that lookup must come before
 * shouldDrop.
 */
package com.alnemex.android.protocol

import com.alnemex.android.config.AlneMexRuntimeBuildConfig
import java.util.Locale

internal object ContactInviteV2IngressGate {
    private const val contactInvitePurpose = "contact_invite_v2"

    fun contactEnabled(): Boolean {
        return AlneMexRuntimeBuildConfig.contactInviteV2Enabled
    }

    /**
     * True for exactly the follow-up types whose drop decision in shouldDrop depends on stored
     * provenance; opens, plain requests and null return false.
     */
    fun requiresStoredProvenanceLookup(payload: ContactRequestPayload?): Boolean {
        return when (payload) {
            is ContactRequestResponsePayload,
            is ContactRequestRetractPayload,
            is ContactRequestQuarantineAckPayload,
            is ContactRequestHintPayload -> true
            else -> false
        }
    }

    fun correlationRequestKey(payload: ContactRequestPayload?): String? {
        if (payload == null) return null
        // An explicit request key wins, trimmed and lowercased with Locale.US so case differences
        // match, e.g. " AbC " gives "abc".
        val requestKey = payload.requestKey?.trim()?.takeIf { it.isNotEmpty() }
        if (requestKey != null) return requestKey.lowercase(Locale.US)
        val from = payload.requesterAddress?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // The counterparty depends on type: responses use the responder, hints fall back to the
        // responder when no target is set, and a blank or missing side yields null.
        val to = when (payload) {
            is ContactRequestOpenPayload -> payload.targetAddress
            is ContactRequestRequestPayload -> payload.targetAddress
            is ContactRequestResponsePayload -> payload.responderAddress
            is ContactRequestRetractPayload -> payload.targetAddress
            is ContactRequestQuarantineAckPayload -> payload.targetAddress
            is ContactRequestHintPayload -> payload.targetAddress ?: payload.responderAddress
        }?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return ContactRequestPayloadCodec.pairKey(from, to).takeIf { it.isNotEmpty() }
    }

    // When invites are disabled, drop invite opens and follow-ups not explicitly marked as legacy.
    fun shouldDrop(
        payload: ContactRequestPayload?,
        contactEnabled: Boolean = contactEnabled(),
        storedProvenance: ContactInviteV2StoredIngressProvenance = ContactInviteV2StoredIngressProvenance.Ambiguous,
    ): Boolean {
        if (contactEnabled) return false
        // With the Ambiguous default, follow-ups are dropped unless the caller passes
        // ExplicitLegacy.
        return when (payload) {
            is ContactRequestOpenPayload -> {
                // Any one invite marker is enough: the purpose matched ignoring case, a set
                // inviteMode, or a non-blank inviteId.
                payload.purpose.equals(contactInvitePurpose, ignoreCase = true) ||
                    payload.inviteMode != null ||
                    payload.inviteId?.isNotBlank() == true
            }
            is ContactRequestRequestPayload,
            null -> false
            is ContactRequestResponsePayload,
            is ContactRequestRetractPayload,
            is ContactRequestQuarantineAckPayload,
            is ContactRequestHintPayload -> storedProvenance != ContactInviteV2StoredIngressProvenance.ExplicitLegacy
        }
    }
}
