package com.alnemex.android.chat

import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.groups.AlneMexSupportGroupPresentationPolicy
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexGroupPayload
import com.alnemex.android.protocol.AlneMexReadReceiptPayload
import java.util.Locale
import org.json.JSONObject

/**
 * Accepts group_msg_ followed by a lowercase hyphenated UUID of 8-4-4-4-12 hex digits. Uppercase
 * hex does not match.
 */
internal val acceptedAttachmentGroupEventPattern = Regex(
    "^group_msg_[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$",
)

/**
 * Trims and lowercases, drops empty and JSON-looking entries, and keeps first occurrences: [" Ab
 * ", "ab", "[x]", ""] gives ["ab"].
 */
internal fun List<String>.normalizedGroupAddresses(): List<String> =
    map { it.trim().lowercase(Locale.US) }
        .filter {
            it.isNotEmpty() && !it.startsWith("{") && !it.startsWith("[")
        }
        .distinctBy { it.lowercase(Locale.US) }

internal fun buildDirectGroupInvitePayload(
    group: GroupConversationEntity,
    eventId: String,
    actorAddress: String,
    targetAddress: String,
    participants: List<String>,
    createdAtMillis: Long,
): String = AlneMexGroupPayload.build(
    type = "group_invite_v1",
    groupId = group.groupId,
    eventId = eventId,
    name = AlneMexSupportGroupPresentationPolicy.canonicalGroupName(
        groupId = group.groupId,
        rawName = group.name,
    ),
    createdBy = group.createdBy,
    actorAddress = actorAddress,
    participants = participants,
    createdAt = createdAtMillis,
    targetAddress = targetAddress,
    avatarEmoji = group.avatarEmoji,
    avatarImageBase64 = group.avatarImageBase64,
    avatarUpdatedAt = group.avatarUpdatedAtMillis,
    avatarEventId = group.avatarEventId,
)

/**
 * Collects the target message ids of read receipts that this user has sent
 * into the group.
 */
fun groupReadReceiptTargetsSentBySelf(
    messages: List<GroupMessageEntity>,
    selfAddress: String,
): Set<String> {
    // A blank self address matches no sender, so nothing is collected.
    val self = selfAddress.trim().lowercase(Locale.US).ifEmpty { return emptySet() }
    return messages.mapNotNull { message ->
        if (message.senderAddress.trim().lowercase(Locale.US) != self) return@mapNotNull null
        val payload = runCatching { AlneMexChatPayload.parse(message.payload) }.getOrNull()
            ?: return@mapNotNull null
        val type = payload.type?.trim()?.lowercase(Locale.US)
        // seen_receipt_v1 always counts. Any other receipt type counts only when its state is
        // read, seen or opened.
        if (
            type != null &&
            (type == "seen_receipt_v1" ||
                type.contains("receipt")) &&
            groupReceiptIsRead(message.payload, type)
        ) {
            AlneMexReadReceiptPayload.normalizedTargetTxId(payload.targetTxId)
        } else {
            null
        }
    }.toSet()
}

/**
 * Returns the id to acknowledge for an inbound, non-system message from another sender, preferring
 * txId over groupMessageId. Returns null otherwise.
 */
fun groupReadReceiptTarget(
    message: GroupMessageEntity,
    selfAddress: String,
): String? {
    if (message.isSystem) return null
    if (!message.direction.trim().equals("inbound", ignoreCase = true)) return null
    if (
        message.senderAddress.trim().lowercase(Locale.US) ==
            selfAddress.trim().lowercase(Locale.US)
    ) {
        return null
    }
    val payloadType = message.payloadType.trim().lowercase(Locale.US)
    if (
        payloadType.startsWith("alnemex/internal-") ||
        payloadType.startsWith("alnemex/indexer-") ||
        payloadType.startsWith("alnemex/push-")
    ) {
        return null
    }
    // An unparseable payload still gets a receipt. Only a parsed internal payload is skipped.
    runCatching { AlneMexChatPayload.parse(message.payload) }.getOrNull()?.let { parsed ->
        if (parsed.isInternal) return null
    }
    return AlneMexReadReceiptPayload.normalizedTargetTxId(message.txId)
        ?: AlneMexReadReceiptPayload.normalizedTargetTxId(message.groupMessageId)
}

private fun groupReceiptIsRead(rawPayload: String, type: String): Boolean {
    if (type == "seen_receipt_v1") return true
    val json = runCatching { JSONObject(rawPayload) }.getOrNull() ?: return false
    // The first non-blank of state, receiptState and receipt_state decides. Invalid JSON yields
    // false.
    val state = json.optString("state").trim().ifBlank {
        json.optString("receiptState").trim()
    }.ifBlank {
        json.optString("receipt_state").trim()
    }.lowercase(Locale.US)
    return state == "read" || state == "seen" || state == "opened"
}

fun groupMessageDeleteTarget(message: GroupMessageEntity): String? =
    AlneMexReadReceiptPayload.normalizedTargetTxId(message.txId)
        ?: AlneMexReadReceiptPayload.normalizedTargetTxId(message.groupMessageId)
