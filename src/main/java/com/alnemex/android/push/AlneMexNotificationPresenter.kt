package com.alnemex.android.push

import com.alnemex.android.R
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.groups.AlneMexSupportGroupPresentationPolicy
import com.alnemex.android.protocol.AlneMexGroupPayload
import org.json.JSONObject

internal fun AlneMexPushPayload.withMaterializedGroupInviteTarget(plaintext: String?): AlneMexPushPayload {
    val groupEvent = AlneMexGroupPayload.parseOrNull(plaintext)
    if (groupEvent?.type == "group_invite_v1") {
        return copy(
            groupId = groupEvent.groupId,
            eventId = groupEvent.eventId,
            groupName = groupEvent.groupName,
        )
    }
    return this
}

internal fun AlneMexPushPayload.groupInviteDeepLinkRawOrNull(): String? {
    // Both ids are required. A blank id means no invite link.
    val groupId = groupId.cleanOrNull() ?: return null
    val eventId = eventId.cleanOrNull() ?: return null
    return AlneMexPushDeepLink.groupMessageRaw(groupId, eventId)
}

internal suspend fun AlneMexPushPayload.withMaterializedSqlPresentation(database: AlneMexDatabase): AlneMexPushPayload {
    val candidates = listOfNotNull(
        txId?.trim()?.takeIf { it.isNotEmpty() },
        targetTxId?.trim()?.takeIf { it.isNotEmpty() },
    ).distinctBy { it.lowercase() }
    if (candidates.isEmpty()) return this

    val walletMessage = candidates
        .firstNotNullOfOrNull { database.messageDao().getByTxId(it.lowercase()) }
    val legacyWalletMessage = if (walletMessage == null) {
        // Legacy lookup runs only when no wallet message was found.
        candidates.firstNotNullOfOrNull { database.fastMessageDao().getByFastMessageId(it) }
    } else {
        null
    }
    val groupMessage = candidates
        .firstNotNullOfOrNull { database.groupMessageDao().getByTxId(it) }

    val senderAddress = (walletMessage?.conversationId ?: legacyWalletMessage?.conversationId)
        ?.let { database.conversationDao().get(it)?.peerAddress?.trim()?.takeIf(String::isNotEmpty) }
        ?: sender
    val presentationBody = groupMessage?.payload
        ?: walletMessage?.payload
    return copy(sender = senderAddress)
        .withMaterializedGroupInviteTarget(presentationBody)
}


internal fun groupInviteNotificationTitleResourceId(
    payload: AlneMexPushPayload,
    previewMode: AlneMexNotificationPreviewMode,
): Int? {
    return if (
        previewMode != AlneMexNotificationPreviewMode.Hidden &&
        payload.groupInviteDeepLinkRawOrNull() != null
    ) {
        R.string.notification_group_invite_title
    } else {
        null
    }
}

internal fun alnemexGroupEventNotificationDecision(plaintext: String): AlneMexGroupEventNotificationDecision {
    val groupEvent = AlneMexGroupPayload.parseOrNull(plaintext)
    if (groupEvent != null) {
        // Message events, including those in a support group, are never suppressed here.
        if (groupEvent.isMessage() || alnemexGroupEventTypeIsMessage(groupEvent.type)) {
            return AlneMexGroupEventNotificationDecision.NotGroupEvent
        }
        // The support-group check runs before the invite check, so invites to a support group are
        // suppressed rather than shown.
        return if (AlneMexSupportGroupPresentationPolicy.matches(groupEvent.groupId)) {
            AlneMexGroupEventNotificationDecision.Suppress
        } else {
            if (groupEvent.type == "group_invite_v1") {
                AlneMexGroupEventNotificationDecision.ShowGroupInvite
            } else {
                AlneMexGroupEventNotificationDecision.NotGroupEvent
            }
        }
    }

    val json = runCatching { JSONObject(plaintext) }.getOrNull()
    // A missing "type" gives "", which matches no prefix, so the result is NotGroupEvent.
    val normalizedType = json?.optString("type")?.trim()?.lowercase()
    val groupId = json?.optString("groupId")?.cleanOrNull() ?: json?.optString("group_id")?.cleanOrNull()
    if (
        groupId != null &&
        normalizedType != null &&
        (normalizedType.startsWith("group_") || normalizedType.startsWith("groups_")) &&
        alnemexGroupEventTypeIsMessage(normalizedType).not() &&
        AlneMexSupportGroupPresentationPolicy.matches(groupId)
    ) {
        return AlneMexGroupEventNotificationDecision.Suppress
    }

    return AlneMexGroupEventNotificationDecision.NotGroupEvent
}

private fun alnemexGroupEventTypeIsMessage(normalizedType: String): Boolean =
    normalizedType == "group_message" ||
        normalizedType == "groups_message" ||
        normalizedType.startsWith("group_msg_") ||
        normalizedType.startsWith("group_message_") ||
        normalizedType.startsWith("groups_msg_") ||
        normalizedType.startsWith("groups_message_")

internal fun JSONObject.firstNonBlankString(vararg keys: String): String? {
    for (key in keys) {
        // Skips explicit JSON null, which optString would otherwise turn into the text "null".
        if (has(key) && !isNull(key)) {
            val value = optString(key).trim()
            if (value.isNotEmpty()) return value
        }
    }
    return null
}

internal fun sompiToKas(value: String): String? {
    val sompi = value.trim().toBigDecimalOrNull() ?: return null
    // For example, "1000000000" becomes 10.00000000, which strips to 1E+1 and prints as "10".
    // "150000000" prints as "1.5".
    return sompi.movePointLeft(8).stripTrailingZeros().toPlainString()
}

internal fun String.isAlneMexTechnicalContextualAlias(): Boolean {
    val normalized = trim().lowercase()
    // The input is lowercased first, so uppercase hex also matches. For example, "ABCDEF012345__2"
    // matches.
    return Regex("^([0-9a-f]{12,}|crin_[a-z0-9_]+|kbr1_[a-z0-9_]+)(?:__[a-z0-9]+)?$").matches(normalized)
}
