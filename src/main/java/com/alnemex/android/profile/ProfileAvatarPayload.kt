/*
 * Encodes and decodes the JSON payload that announces a profile avatar as an emoji, a file
 * reference, or both. build tags it with the type, a random lowercase event id, the trimmed
 * lowercase owner address and a timestamp. parse reverses this and returns null for any other
 * type, a blank owner or no avatar field.
 */
package com.alnemex.android.profile

import java.util.Locale
import java.util.UUID
import org.json.JSONObject

object ProfileAvatarPayload {
    const val type = "profile_avatar_v1"

    fun build(
        ownerAddress: String,
        emoji: String?,
        fileReferenceJson: String?,
        updatedAtMillis: Long = System.currentTimeMillis(),
    ): String {
        val json = JSONObject()
            .put("type", type)
            .put("eventId", UUID.randomUUID().toString().lowercase(Locale.US))
            .put("ownerAddress", ownerAddress.trim().lowercase(Locale.US))
            .put("updatedAt", updatedAtMillis)
        emoji?.trim()?.takeIf { it.isNotEmpty() }?.let { json.put("emoji", it) }
        // The reference text must parse as a JSON object, otherwise build throws.
        fileReferenceJson?.trim()?.takeIf { it.isNotEmpty() }?.let { json.put("fileRef", JSONObject(it)) }
        return json.toString()
    }

    fun parse(content: String): ParsedProfileAvatarPayload? =
        runCatching {
            val json = JSONObject(content)
            if (json.optString("type") != type) return@runCatching null
            val owner = json.optString("ownerAddress").trim().lowercase(Locale.US)
            if (owner.isEmpty()) return@runCatching null
            val emoji = json.optString("emoji").trim().takeIf { it.isNotEmpty() }
            val fileReference = json.optJSONObject("fileRef")?.toString()
            if (emoji == null && fileReference == null) return@runCatching null
            ParsedProfileAvatarPayload(
                ownerAddress = owner,
                updatedAtMillis = json.optLong("updatedAt", System.currentTimeMillis()),
                emoji = emoji,
                fileReferenceJson = fileReference,
            )
        }.getOrNull()
}
