/*
 * Decides whether an inbound push payload or a stored direct, fast or group message should get a
 * delivered-message notification identity, returning null when it should not. Each entry point
 * filters on direction and payload type or kind, then passes a key to directKey or groupKey. Those
 * two builders trim and reject blank input, prefix the key into a tag, and use the key's hashCode
 * as the notification id.
 */
package com.alnemex.android.push

import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.protocol.AlneMexChatPayload
import java.util.Locale

internal object DeliveredMessageNotificationIdentityPolicy {
    const val extraKind = "alnemex.delivered_message.kind"
    const val extraExactKey = "alnemex.delivered_message.exact_key"

    /**
     * Types are compared after trimming and lowercasing, so a push type of " Image " matches
     * "image".
     */
    private val directMessagePushTypes =
        setOf(
            "contextual",
            "payment",
            "audio",
            "voice",
            "image",
            "photo",
            "video",
            "file",
            "pdf",
            "media",
        )

    fun directPayload(payload: AlneMexPushPayload): DeliveredMessageNotificationIdentity? {
        // Locale.US keeps the lowercasing the same whatever the device locale is.
        val type = payload.type.trim().lowercase(Locale.US)
        if (type !in directMessagePushTypes) return null
        return directKey(payload.getNotificationKey())
    }

    fun directMessage(message: MessageEntity): DeliveredMessageNotificationIdentity? {
        if (!message.direction.trim().equals("inbound", ignoreCase = true)) {
            return null
        }
        val payloadType = message.payloadType.trim().lowercase(Locale.US)
        // Handshake, push, internal and indexer types are excluded, except
        // "alnemex/indexer-payment", which still yields an identity.
        if (payloadType == "alnemex/handshake" ||
            payloadType == "alnemex/indexer-handshake" ||
            payloadType.startsWith("alnemex/push-") ||
            payloadType.startsWith("alnemex/internal-") ||
            (payloadType.startsWith("alnemex/indexer-") && payloadType != "alnemex/indexer-payment")
        ) {
            return null
        }
        // If parsing throws, getOrDefault(true) treats the payload as internal, so an unparseable
        // payload yields no identity.
        if (runCatching { AlneMexChatPayload.parse(message.payload).isInternal }.getOrDefault(true)) {
            return null
        }
        return directKey(message.txId)
    }

    fun fastMessage(message: FastMessageEntity): DeliveredMessageNotificationIdentity? {
        if (!message.direction.trim().equals("inbound", ignoreCase = true)) {
            return null
        }
        val kind = message.payloadKind.trim().lowercase(Locale.US)
        if (kind == "internal" ||
            kind == "group-event" ||
            kind == "contact-invite"
        ) {
            return null
        }
        // The fast message id goes into the same "alnemex.message.direct:" tag space as txId from
        // directMessage, so equal ids give the same identity.
        return directKey(message.fastMessageId)
    }

    fun groupMessage(message: GroupMessageEntity): DeliveredMessageNotificationIdentity? {
        if (message.isSystem ||
            !message.direction.trim().equals("inbound", ignoreCase = true)
        ) {
            return null
        }
        val payloadType = message.payloadType.trim().lowercase(Locale.US)
        // These rules differ from directMessage: any type starting with "alnemex/internal" is
        // excluded even without a hyphen, "alnemex/indexer-payment" is excluded too, and handshake
        // types are not filtered here.
        if (payloadType.startsWith("alnemex/internal") ||
            payloadType.startsWith("alnemex/indexer-") ||
            payloadType.startsWith("alnemex/push-")
        ) {
            return null
        }
        if (runCatching { AlneMexChatPayload.parse(message.payload).isInternal }.getOrDefault(true)) {
            return null
        }
        // A non-null but blank txId stops the fallback chain, because ?: only skips null, so
        // groupKey then returns null. groupMessageId and the row id are used only when txId is
        // null.
        return groupKey(
            groupId = message.groupId,
            eventId = message.txId ?: message.groupMessageId ?: message.id.toString(),
        )
    }

    /**
     * Trims the key and returns null for null or whitespace-only input. For example, " tx1 " gives
     * exact key "tx1" and tag "alnemex.message.direct:tx1", with "tx1".hashCode() as the id.
     * Distinct keys can share a hash, and the tag still tells them apart.
     */
    fun directKey(rawKey: String?): DeliveredMessageNotificationIdentity? {
        val key = rawKey?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: return null
        return DeliveredMessageNotificationIdentity(
            kind = DeliveredMessageNotificationKind.Direct,
            exactKey = key,
            notificationTag = "alnemex.message.direct:$key",
            notificationId = key.hashCode(),
        )
    }

    /**
     * Returns null unless both parts are non-blank after trimming.
     */
    fun groupKey(groupId: String?, eventId: String?): DeliveredMessageNotificationIdentity? {
        val cleanGroupId = groupId?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: return null
        val cleanEventId = eventId?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: return null
        // Example: group "g1" and event "tx9" give exact key "g1:tx9" and group key
        // "alnemex.message.group:g1:tx9".
        val key = "$cleanGroupId:$cleanEventId"
        return DeliveredMessageNotificationIdentity(
            kind = DeliveredMessageNotificationKind.Group,
            exactKey = key,
            notificationTag = "alnemex.message.group:$key",
            notificationId = key.hashCode(),
        )
    }
}
