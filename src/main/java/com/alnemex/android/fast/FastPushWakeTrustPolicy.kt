/*
 * Stateless checks that decide whether a wake for a peer in an unusual local state may be
 * processed, acknowledged or quarantined. Each check returns true only for the inline or ref type
 * string.
 */
package com.alnemex.android.fast

import java.util.Locale

internal object FastPushWakeTrustPolicy {
    /**
     * The payload kind plays no part here; only deletion state and type count.
     */
    fun canProcessDeletedPeerContent(type: String, isLocallyDeleted: Boolean): Boolean {
        if (!isLocallyDeleted) {
            return false
        }
        return type == "alnemex_fast_inline_v1" || type == "alnemex_fast_ref_v1"
    }

    fun canProcessPendingOutgoingContactControl(
        type: String,
        payloadKind: String,
        hasPendingOutgoingRequest: Boolean,
    ): Boolean =
        hasPendingOutgoingRequest &&
            type == "alnemex_fast_inline_v1" &&
            payloadKind.equals("contact-invite", ignoreCase = true)

    /**
     * Unlike the contact-invite check above, payloadKind is trimmed before its case-insensitive
     * match.
     */
    fun canAttemptAddressOnlyCapabilityAck(
        type: String,
        payloadKind: String,
        isAddressOnlyContact: Boolean,
        isLocallyDeleted: Boolean,
    ): Boolean =
        isAddressOnlyContact &&
            !isLocallyDeleted &&
            type == "alnemex_fast_inline_v1" &&
            payloadKind.trim().equals("internal", ignoreCase = true)

    fun canQuarantineUnknownPeerContent(type: String, payloadKind: String): Boolean {
        if (type != "alnemex_fast_inline_v1" && type != "alnemex_fast_ref_v1") return false
        // Example: " Group-Event " trims and lowercases to group-event, so it is not quarantined;
        // any other kind, even empty, is.
        return payloadKind.trim().lowercase(Locale.US) !in setOf(
            "internal",
            "group-event",
            "contact-invite",
        )
    }
}
