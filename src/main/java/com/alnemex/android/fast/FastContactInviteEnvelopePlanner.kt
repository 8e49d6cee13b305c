/*
 * Derives FAST message ids and wraps an already encrypted contact invite into an inline
 * FastMessageEnvelope routed to the receiver's contact request inbox alias. An id is either a
 * random UUID or a name-based UUID over a canonical identity string. Identical inputs always give
 * the same name-based id.
 */
package com.alnemex.android.fast

import com.alnemex.android.protocol.ContextualAliasPolicy
import java.util.Locale
import java.util.UUID

/**
 * Builds compact FAST metadata around an already encrypted Contact-Invite
 * transaction.
 */
internal object FastContactInviteEnvelopePlanner {
    /**
     * Derives a deterministic FAST id from the invite id, the normalized sender
     * and receiver and, if positive, the admission epoch, so that retries of the
     * same invite reuse the same id.
     */
    fun idempotentFastMessageId(
        inviteId: String,
        senderWallet: String,
        receiverWallet: String,
        admissionEpochMillis: Long? = null
    ): String {
        // The invite id keeps its case, while sender and receiver are lowercased. So "ABC" and
        // "abc" as invite ids yield different FAST ids.
        val normalizedInviteId = inviteId.trim().takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException("Contact Invite ID fehlt.")
        val normalizedSender = senderWallet.trim().lowercase(Locale.US).takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException("Absender fehlt.")
        val normalizedReceiver = receiverWallet.trim().lowercase(Locale.US).takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException("Empfaenger fehlt.")
        // Null, zero and negative epochs are all treated as absent. They select the non-attempt
        // domain tag and add no epoch line.
        val normalizedAdmissionEpoch = admissionEpochMillis
            ?.takeIf { it > 0L }
        // The fields are separated by newlines under a domain tag. With epoch 5, the string is the
        // attempt tag, then the invite id, sender, receiver and "5", each on its own line.
        val canonicalIdentity = buildString {
            append(
                if (normalizedAdmissionEpoch == null) {
                    "ALNEMEX_CONTACT_INVITE_FAST_IDEMPOTENCY_V1\n"
                } else {
                    "ALNEMEX_CONTACT_INVITE_FAST_ATTEMPT_IDEMPOTENCY_V1\n"
                }
            )
            append(normalizedInviteId)
            append('\n')
            append(normalizedSender)
            append('\n')
            append(normalizedReceiver)
            normalizedAdmissionEpoch?.let {
                append('\n')
                append(it)
            }
        }
        // nameUUIDFromBytes yields a version 3, MD5-based UUID. The result is "fast_" plus 36
        // characters and is stable across calls and devices.
        return "fast_" + UUID.nameUUIDFromBytes(canonicalIdentity.toByteArray(Charsets.UTF_8))
    }

    /**
     * A random version 4 UUID, so each call returns a different id.
     */
    fun newFastMessageId(): String = "fast_${UUID.randomUUID()}"

    fun inlineEnvelope(
        senderWallet: String,
        receiverWallet: String,
        encryptedHex: String,
        recipientPublicKeyHex: String,
        createdAtMillis: Long,
        fastMessageId: String = newFastMessageId()
    ): FastMessageEnvelope {
        // A blank alias counts as a failure, so no envelope is built without an inbox route.
        val receiverInbox = ContextualAliasPolicy.contactRequestInboxAlias(receiverWallet)
            .takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("Fast Contact-Inbox-Route konnte nicht abgeleitet werden.")
        return FastMessageEnvelope.create(
            fromWallet = senderWallet,
            toWallet = receiverWallet,
            payloadKind = fastContactInvitePayloadKind,
            deliveryKind = FastMessageDeliveryKind.Inline,
            encrypted = FastTextEnvelopePlanner.encryptedEnvelope(
                encryptedHex = encryptedHex,
                recipientPublicKeyHex = recipientPublicKeyHex
            ),
            routeAlias = receiverInbox,
            // Invites stay deliverable for seven days.
            expiresAtMillis = createdAtMillis + 7L * 24L * 60L * 60L * 1_000L,
            createdAtMillis = createdAtMillis,
            fastMessageId = fastMessageId
        )
    }
}
