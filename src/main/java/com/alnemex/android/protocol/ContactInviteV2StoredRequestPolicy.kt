package com.alnemex.android.protocol

import com.alnemex.android.config.AlneMexRuntimeBuildConfig
import com.alnemex.android.db.ContactRequestEntity

/**
 * Android-local provenance policy for contact-invite v2 requests.
 *
 * Uses the v2 hints stored on [ContactRequestEntity] (`protocolPurpose="contact_invite_v2"`,
 * `inviteId`, `inviteMode`), and infers v2 from a stored open payload only when that payload
 * decodes and binds to the exact durable request identity.
 */
object ContactInviteV2StoredRequestPolicy {
    private const val contactInvitePurpose = "contact_invite_v2"

    data class Provenance(
        val protocolPurpose: String,
        val inviteId: String?,
        val inviteMode: String?,
    )

    /**
     * Fail-closed v2 detection: a stored request is v2 when its protocol purpose, invite id or
     * invite mode marks it as such.
     */
    fun isContactInviteV2(request: ContactRequestEntity): Boolean =
        request.protocolPurpose.equals(contactInvitePurpose, ignoreCase = true) ||
            !request.inviteId.isNullOrBlank() ||
            !request.inviteMode.isNullOrBlank()

    /** An action is allowed unless the request is identified as v2 and contact-invite v2 is disabled. */
    fun isActionAllowed(
        request: ContactRequestEntity,
        contactEnabled: Boolean = AlneMexRuntimeBuildConfig.contactInviteV2Enabled,
    ): Boolean = contactEnabled || !isContactInviteV2(request)

    /**
     * When contact-invite v2 is disabled, every request carrying any v2 hint is hidden; otherwise
     * the list is returned unchanged.
     */
    fun visibleRequests(
        requests: List<ContactRequestEntity>,
        contactEnabled: Boolean = AlneMexRuntimeBuildConfig.contactInviteV2Enabled,
    ): List<ContactRequestEntity> =
        if (contactEnabled) requests else requests.filterNot { isContactInviteV2(it) }

    /**
     * Derives v2 provenance only when the stored payload decodes to a v2 open payload bound to this
     * request's tx id and request key. Returns null for requests already identified as v2.
     */
    fun provenanceFromBoundOpenPayload(
        request: ContactRequestEntity,
        boundTxId: String,
        storedPayload: String?,
    ): Provenance? {
        // Already-v2 requests return null so stored hints are never overwritten by inferred ones.
        if (isContactInviteV2(request)) return null
        // Only the passed tx id is trimmed; the stored requestTxId is compared as stored, ignoring
        // case.
        if (!request.requestTxId.equals(boundTxId.trim(), ignoreCase = true)) return null
        // A null or whitespace-only payload becomes null here and is never handed to the decoder.
        val decoded = storedPayload
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let(AlneMexPayloadCodec::decodeIfNeeded)
        val open = ContactRequestPayloadCodec.parse(decoded) as? ContactRequestOpenPayload ?: return null
        // The binding uses the correlation key derived from the payload, not a raw payload field,
        // against the trimmed stored key.
        if (!ContactInviteV2IngressGate.correlationRequestKey(open).equals(request.requestKey.trim(), ignoreCase = true)) return null
        // Any single v2 marker is enough, mirroring isContactInviteV2; a legacy open payload
        // yields null.
        if (!open.purpose.equals(contactInvitePurpose, ignoreCase = true) &&
            open.inviteId.isNullOrBlank() &&
            open.inviteMode == null
        ) {
            return null
        }
        // The purpose is always written as the lowercase constant, whatever casing the payload
        // used, and a blank invite id is stored as null.
        return Provenance(
            protocolPurpose = contactInvitePurpose,
            inviteId = open.inviteId?.trim()?.takeIf { it.isNotEmpty() },
            inviteMode = open.inviteMode?.wireValue,
        )
    }

    /**
     * True when the stored payload decodes to a legacy open or request payload bound to this
     * request's tx id and request key. Undecodable payloads and v2 open payloads never qualify.
     */
    fun isBoundExplicitLegacyOpenOrHandshake(
        request: ContactRequestEntity,
        boundTxId: String,
        storedPayload: String?,
    ): Boolean {
        if (isContactInviteV2(request)) return false
        if (!request.requestTxId.equals(boundTxId.trim(), ignoreCase = true)) return false
        val decoded = storedPayload
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let(AlneMexPayloadCodec::decodeIfNeeded)
        val payload = ContactRequestPayloadCodec.parse(decoded) ?: return false
        if (!ContactInviteV2IngressGate.correlationRequestKey(payload).equals(request.requestKey.trim(), ignoreCase = true)) {
            return false
        }
        // A legacy open payload must carry no v2 marker and no auto-accept; any other payload type
        // does not qualify.
        return when (payload) {
            is ContactRequestRequestPayload -> true
            is ContactRequestOpenPayload ->
                !payload.purpose.equals(contactInvitePurpose, ignoreCase = true) &&
                    payload.inviteId.isNullOrBlank() &&
                    payload.inviteMode == null &&
                    !payload.inviteAutoAccept
            else -> false
        }
    }

    /** Reloads the request by its key and returns it only if the action is still allowed. */
    suspend fun authoritativeActionRequest(
        staleRequest: ContactRequestEntity,
        contactEnabled: Boolean = AlneMexRuntimeBuildConfig.contactInviteV2Enabled,
        loadCurrent: suspend (String) -> ContactRequestEntity?,
    ): ContactRequestEntity? {
        // A request deleted since the stale copy was read yields null, and permission is judged on
        // the reloaded state.
        val current = loadCurrent(staleRequest.requestKey) ?: return null
        return current.takeIf { isActionAllowed(it, contactEnabled) }
    }

    /** Re-checks action authority immediately before running [action]. */
    suspend fun runActionIfAllowed(
        request: ContactRequestEntity,
        contactEnabled: Boolean = AlneMexRuntimeBuildConfig.contactInviteV2Enabled,
        action: suspend () -> Unit,
    ): Boolean {
        if (!isActionAllowed(request, contactEnabled)) {
            return false
        }
        action()
        return true
    }
}
