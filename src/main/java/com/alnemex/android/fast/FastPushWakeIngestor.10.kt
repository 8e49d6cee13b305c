package com.alnemex.android.fast

import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.protocol.ContactInviteV2IngressGate
import com.alnemex.android.protocol.ContactRequestPayload
import com.alnemex.android.protocol.ParsedAlneMexGroupEvent
import org.json.JSONObject

internal const val fastAvatarPushDisabledReason = "avatar_v2_push_disabled"

internal const val fastReceiptTargetMismatchReason = "receipt_target_mismatch"

private suspend fun shouldDropContactInviteV2(
    database: AlneMexDatabase,
    payload: ContactRequestPayload,
): Boolean {
    // With the v2 contact gate enabled, no invite is dropped here.
    if (ContactInviteV2IngressGate.contactEnabled()) return false
    // Only payloads that need stored provenance reach the database; the rest are judged with no
    // provenance.
    if (!ContactInviteV2IngressGate.requiresStoredProvenanceLookup(payload)) {
        return ContactInviteV2IngressGate.shouldDrop(payload, false)
    }

    val contactRequestRepository = ContactRequestRepository(database)
    // Without a correlation key there is no stored request to look up.
    val existing = ContactInviteV2IngressGate.correlationRequestKey(payload)?.let {
        contactRequestRepository.getWithInviteV2Provenance(it)
    }
    return ContactInviteV2IngressGate.shouldDrop(
        payload,
        false,
        contactRequestRepository.storedIngressProvenance(existing),
    )
}

internal fun fastInternalControlIngestResult(reason: String): FastPushWakeIngestResult {
    // Only these three reasons give an unhandled, unacknowledged result; any other reason is
    // handled and acked.
    val dropped =
        reason == "delete_authority_unavailable" ||
            reason == "delete_ack_authority_unavailable" ||
            reason == fastAvatarPushDisabledReason
    return FastPushWakeIngestResult(
        handled = !dropped,
        shouldAck = !dropped,
        ackReason = reason,
    )
}

internal fun isProfileAvatarV2FastRoutedControlType(rawType: String): Boolean =
    when (rawType) {
        "profile_avatar_hint_v2",
        "profile_avatar_request_v2",
        "profile_avatar_response_v2",
        "alnemex_capability_ack_v1",
        -> true
        else -> false
    }

/**
 * Only a whole JSON number above zero counts. Doubles, strings, zero, negatives and null all give
 * null.
 */
private fun JSONObject.strictFastCapabilityAckSentAt(): Long? {
    if (!has("sentAt") || isNull("sentAt")) return null
    val sentAt =
        when (val value = get("sentAt")) {
            is Byte -> value.toLong()
            is Short -> value.toLong()
            is Int -> value.toLong()
            is Long -> value
            else -> null
        }
    return sentAt?.takeIf { it > 0L }
}

internal fun fastReceiptMutationIngestResult(
    state: FastReceiptState,
    changed: Int,
): FastPushWakeIngestResult = when {
    // A negative count means the receipt authority was unavailable, so it is neither handled nor
    // acked. Zero is still acked: state "read" gives "receipt_read_already_applied".
    changed < 0 ->
        FastPushWakeIngestResult(
            handled = false,
            shouldAck = false,
            ackReason = "receipt_${state.wireValue}_authority_unavailable",
        )
    changed > 0 ->
        FastPushWakeIngestResult(
            handled = true,
            shouldAck = true,
            ackReason = "receipt_${state.wireValue}",
        )
    else ->
        FastPushWakeIngestResult(
            handled = true,
            shouldAck = true,
            ackReason = "receipt_${state.wireValue}_already_applied",
        )
}

/**
 * A delete that changed zero rows is not durable.
 */
internal fun fastDeleteMutationWasDurable(changed: Int): Boolean =
    changed > 0

internal fun ParsedAlneMexGroupEvent.isRelevantToWallet(walletAddress: String): Boolean {
    // The wallet is trimmed but the event fields are not. A blank wallet matches nothing, and all
    // comparisons ignore case.
    val wallet = walletAddress.trim()
    if (wallet.isEmpty()) return false
    if (targetAddress.equals(wallet, ignoreCase = true)) return true
    if (actorAddress.equals(wallet, ignoreCase = true)) return true
    if (createdBy.equals(wallet, ignoreCase = true)) return true
    return participants.any { it.equals(wallet, ignoreCase = true) }
}
