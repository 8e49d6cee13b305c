/*
 * Turns a decrypted v2 group body into the v1 group payload string used locally, or returns null
 * when the body cannot be mapped. Text that already parses as a v1 payload is returned unchanged.
 * Otherwise it must be a JSON object for the event's group, and its type selects the members,
 * message or leave mapping. The event supplies the id, the sender and the timestamp, which falls
 * back to the current time. Participant entries pass through a bounded recursive extractor that
 * accepts bare addresses, nested objects or arrays, and JSON serialized inside strings.
 */
package com.alnemex.android.protocol

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

internal object AlneMexGroupsV2LocalBodyTranslator {
    fun localGroupPayload(plaintext: String, event: AlneMexGroupsV2Event): String? {
        AlneMexGroupPayload.parseOrNull(plaintext)?.let { return plaintext }
        // Plaintext that is not a JSON object yields null instead of throwing.
        val json = runCatching { JSONObject(plaintext) }.getOrNull() ?: return null
        // A missing group_id, or one that differs from the event's group, rejects the body.
        if (json.cleanString("group_id") != event.groupId) return null
        // For the member fields, the snake_case key is read first and the camelCase key is the
        // fallback.
        return when (json.cleanString("type")) {
            "group_members_v2" -> AlneMexGroupPayload.build(
                type = "group_members_v1",
                groupId = event.groupId,
                eventId = event.eventId,
                groupName = json.cleanString("title") ?: json.cleanString("group_name"),
                createdBy = json.cleanString("created_by_wallet"),
                actorAddress = event.senderWallet.orEmpty(),
                participants = json.optJSONArray("participants").toAddressList(),
                createdAtMillis = event.createdAtMillis ?: System.currentTimeMillis(),
                avatarEmoji = json.cleanString("avatar_emoji") ?: json.cleanString("avatarEmoji"),
                avatarImageBase64 = json.cleanString("avatar_image_base64") ?: json.cleanString("avatarImageBase64"),
                avatarUpdatedAtMillis = json.optLongOrNull("avatar_updated_at_millis") ?: json.optLongOrNull("avatarUpdatedAtMillis"),
                avatarEventId = json.cleanString("avatar_event_id") ?: json.cleanString("avatarEventId")
            )
            "group_msg_v2" -> AlneMexGroupPayload.build(
                type = "group_msg_v1",
                groupId = event.groupId,
                eventId = event.eventId,
                groupName = null,
                createdBy = null,
                actorAddress = event.senderWallet.orEmpty(),
                participants = emptyList(),
                createdAtMillis = event.createdAtMillis ?: System.currentTimeMillis(),
                groupMessageId = json.cleanString("message_id") ?: event.eventId,
                message = json.cleanString("text").orEmpty()
            )
            "group_leave_v2" -> {
                // With no explicit target, the sender is taken as the one leaving; if the sender
                // is also null, the target becomes an empty string.
                val targetWallet = json.cleanString("target_wallet")
                    ?: json.cleanString("target_address")
                    ?: event.senderWallet.orEmpty()
                AlneMexGroupPayload.build(
                    type = "group_leave_v1",
                    groupId = event.groupId,
                    eventId = event.eventId,
                    groupName = null,
                    createdBy = null,
                    actorAddress = event.senderWallet.orEmpty(),
                    participants = listOf(targetWallet),
                    createdAtMillis = event.createdAtMillis ?: System.currentTimeMillis(),
                    targetAddress = targetWallet
                )
            }
            else -> null
        }
    }

    /**
     * Duplicates are compared case-insensitively and the first spelling is kept, so "kaspa:Ab1…"
     * followed by {"wallet":"KASPA:AB1…"} yields one entry.
     */
    private fun JSONArray?.toAddressList(): List<String> {
        if (this == null) return emptyList()
        return (0 until length())
            .mapNotNull { index -> groupMemberAddressOrNull(opt(index)) }
            .distinctBy { it.lowercase() }
    }

    /**
     * Recursion stops past depth 4. Object keys are tried in the listed order, and the first one
     * that yields an address wins. An array yields its first element that resolves.
     */
    private fun groupMemberAddressOrNull(value: Any?, depth: Int = 0): String? {
        if (depth > 4 || value == null || value == JSONObject.NULL) return null
        return when (value) {
            is JSONObject -> listOf("address", "wallet", "walletAddress", "requesterWallet", "target_wallet", "target_address")
                .asSequence()
                .mapNotNull { key ->
                    value.takeIf { it.has(key) && !it.isNull(key) }
                        ?.let { groupMemberAddressOrNull(it.opt(key), depth + 1) }
                }
                .firstOrNull()
            is JSONArray -> (0 until value.length())
                .asSequence()
                .mapNotNull { index -> groupMemberAddressOrNull(value.opt(index), depth + 1) }
                .firstOrNull()
            else -> extractGroupMemberAddress(value.toString(), depth)
        }
    }

    /**
     * Checks run in order: a prefixed address, embedded JSON, a regex over escaped field text,
     * then a generic token test.
     */
    private fun extractGroupMemberAddress(raw: String, depth: Int): String? {
        val text = raw.trim()
        if (text.isEmpty()) return null
        // A plain kaspa address is accepted as-is
        if ((text.startsWith("kaspa:", ignoreCase = true) || text.startsWith("kaspatest:", ignoreCase = true)) &&
            text.length in 8..128 &&
            text.none { it.isWhitespace() || it == '"' || it == '{' || it == '}' || it == '[' || it == ']' }
        ) return text
        // The value may itself be serialized JSON holding the address
        val embedded = runCatching { JSONTokener(text).nextValue() }
            .getOrNull()
            ?.takeIf { it !is String || it.trim() != text }
        // The takeIf skips cases where the tokener just returns the same bare text, which would
        // otherwise recurse on identical input. A quoted string such as "\"x\"" unwraps to x and
        // is checked again.
        if (embedded != null) return groupMemberAddressOrNull(embedded, depth + 1)
        // Fall back to pulling an address field out of malformed or escaped JSON text
        Regex(
            """\\?"(?:address|wallet|walletAddress|requesterWallet|target_wallet|target_address)\\?"\s*:\s*\\?"([^"\\]+)\\?"""",
            RegexOption.IGNORE_CASE
        ).find(text)?.groupValues?.getOrNull(1)?.let { candidate ->
            return extractGroupMemberAddress(candidate, depth + 1)
        }
        // Text that still looks like JSON but produced no address is rejected rather than kept as
        // a token.
        if (text.startsWith("{") || text.startsWith("[")) return null
        // Membership status words are not addresses
        val lower = text.lowercase()
        if (lower == "joined" || lower == "left" || lower == "declined") return null
        // The generic rule needs 18–128 characters with no whitespace, quotes or brackets, and at
        // least one digit and one letter.
        return text.takeIf {
            it.length in 18..128 &&
                !it.any { char -> char.isWhitespace() || char == '"' || char == '{' || char == '}' || char == '[' || char == ']' } &&
                it.any { char -> char.isDigit() } &&
                it.any { char -> char.isLetter() }
        }
    }
}
