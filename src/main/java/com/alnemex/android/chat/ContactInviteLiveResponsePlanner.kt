/*
 * Derives a response time and deterministic ids for answering a live contact invite.
 * respondedAtMillis feeds dispatchSpec's positive-time check. dispatchSpec normalizes and checks
 * its inputs, then hashes the same invite and responder under two namespaces, so repeated calls
 * give identical ids.
 */
package com.alnemex.android.chat

import com.alnemex.android.db.ContactRequestEntity
import java.util.Locale
import java.util.UUID
import kotlin.ranges.coerceAtLeast

object ContactInviteLiveResponsePlanner {
    /**
     * A block time of 0 or below becomes 1, so this result always passes dispatchSpec's check.
     */
    fun respondedAtMillis(request: ContactRequestEntity): Long =
        request.requestBlockTimeMillis.coerceAtLeast(1L)

    fun dispatchSpec(
        inviteId: String,
        requestKey: String,
        responderAddress: String,
        respondedAtMillis: Long
    ): ContactInviteLiveResponseDispatchSpec {
        val cleanInviteId = inviteId.trim().takeIf { it.isNotEmpty() }
            ?: error("contact_invite_live_response_invite_missing")
        // Lowercasing with Locale.US makes " ABC " and "abc" give the same spec; blank values
        // throw IllegalStateException through error().
        val cleanRequestKey = requestKey.trim().lowercase(Locale.US).takeIf { it.isNotEmpty() }
            ?: error("contact_invite_live_response_request_missing")
        val cleanResponderAddress = responderAddress.trim().lowercase(Locale.US).takeIf { it.isNotEmpty() }
            ?: error("contact_invite_live_response_responder_missing")
        require(respondedAtMillis > 0L) { "contact_invite_live_response_time_invalid" }
        return ContactInviteLiveResponseDispatchSpec(
            inviteId = cleanInviteId,
            requestKey = cleanRequestKey,
            respondedAtMillis = respondedAtMillis,
            chainDispatchId = stableId(
                inviteId = cleanInviteId,
                responderAddress = cleanResponderAddress,
                namespace = "ALNEMEX_CONTACT_INVITE_LIVE_RESPONSE_CHAIN_V1",
                prefix = "contact_invite_live_response_"
            ),
            fastMessageId = stableId(
                inviteId = cleanInviteId,
                responderAddress = cleanResponderAddress,
                namespace = "ALNEMEX_CONTACT_INVITE_LIVE_RESPONSE_FAST_V1",
                prefix = "fast_"
            )
        )
    }

    /**
     * Joins the namespace, invite id and responder with newlines and hashes them into a version 3
     * UUID, so chain and fast ids for one pair differ only by namespace.
     */
    private fun stableId(
        inviteId: String,
        responderAddress: String,
        namespace: String,
        prefix: String
    ): String {
        val bytes = "$namespace\n$inviteId\n$responderAddress".toByteArray(Charsets.UTF_8)
        return prefix + UUID.nameUUIDFromBytes(bytes)
    }
}
