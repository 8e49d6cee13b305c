package com.alnemex.android.push

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import kotlin.text.Charsets

data class AlneMexPushDeepLink(
    val type: String,
    val txId: String?,
    val postId: String?,
    val sender: String?,
    val smokeId: String?,
    val groupId: String?,
    val eventId: String?,
) {
    /**
     * True only when the type is a direct-chat kind and a sender is present. For example, type
     * "image" with no sender gives false.
     */
    val isDirectChatNotification: Boolean
        get() = type in directChatNotificationTypes && !sender.isNullOrBlank()

    /**
     * Requires both the group_message type and a group id, so a group link without group_id is not
     * treated as a group chat.
     */
    val isGroupChatNotification: Boolean
        get() = type == groupMessageType && !groupId.isNullOrBlank()

    companion object {
        private const val groupMessageType = "group_message"
        private val directChatNotificationTypes = setOf(
            "text",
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

        fun fromRaw(raw: String?): AlneMexPushDeepLink? {
            // Null, empty and whitespace-only input all give null before any URI parsing happens.
            val value = raw?.trim().orEmpty()
            if (value.isEmpty()) {
                return null
            }
            val uri = try {
                URI(value)
            } catch (_: Throwable) {
                return null
            }
            // The scheme and host must match exactly; any other link, including other apps' links,
            // gives null.
            if (uri.scheme != "alnemex" || uri.host != "push") {
                return null
            }

            val query = parseQuery(uri.rawQuery)
            // The type is trimmed and lowercased, so "Group_Message" matches the group type.
            val type = query["type"]?.trim()?.lowercase().orEmpty()
            if (type.isEmpty()) {
                return null
            }
            val txId = clean(query["tx_id"])
            val postId = clean(query["post_id"])
            val sender = clean(query["sender"])
            val smokeId = clean(query["smoke_id"])
            // Both snake_case and camelCase keys are accepted; the snake_case form wins when both
            // are non-blank.
            val groupId = clean(query["group_id"]) ?: clean(query["groupId"])
            val explicitEventId = clean(query["event_id"]) ?: clean(query["eventId"])
            // Group messages fall back to tx_id as the event id.
            val eventId = explicitEventId ?: clean(query["tx_id"]).takeIf { type == groupMessageType }

            return AlneMexPushDeepLink(
                type = type,
                txId = txId,
                postId = postId,
                sender = sender,
                smokeId = smokeId,
                groupId = groupId,
                eventId = eventId,
            )
        }

        fun groupMessageRaw(groupId: String, eventId: String): String {
            val cleanGroupId = groupId.trim()
            require(cleanGroupId.isNotEmpty()) { "groupId must not be blank" }
            val cleanEventId = eventId.trim()
            return buildString {
                append("alnemex://push?type=group_message&group_id=")
                append(encodeQueryComponent(cleanGroupId))
                if (cleanEventId.isNotEmpty()) {
                    append("&event_id=")
                    append(encodeQueryComponent(cleanEventId))
                    append("&tx_id=")
                    append(encodeQueryComponent(cleanEventId))
                }
            }
        }

        // Splits on '&' and decodes each key and value. If a key repeats, toMap keeps the last
        // value.
        private fun parseQuery(query: String?): Map<String, String> {
            if (query.isNullOrBlank()) {
                return emptyMap()
            }
            return query.split('&')
                .mapNotNull { item ->
                    val separator = item.indexOf('=')
                    // Skips pieces with no '=' or an empty key, such as "flag" or "=x".
                    if (separator <= 0) {
                        return@mapNotNull null
                    }
                    val key = decodeQueryComponent(item.substring(0, separator))
                    val value = decodeQueryComponent(item.substring(separator + 1))
                    key to value
                }
                .toMap()
        }

        private fun decodeQueryComponent(value: String): String {
            return URLDecoder.decode(value, Charsets.UTF_8.name())
        }

        // URLEncoder writes spaces as '+', and URLDecoder in parseQuery turns them back into
        // spaces.
        private fun encodeQueryComponent(value: String): String {
            return URLEncoder.encode(value, Charsets.UTF_8.name())
        }

        private fun clean(value: String?): String? {
            return value?.trim()?.takeIf { it.isNotEmpty() }
        }
    }
}
