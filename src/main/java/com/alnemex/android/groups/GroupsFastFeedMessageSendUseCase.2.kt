package com.alnemex.android.groups

import com.alnemex.android.db.GroupsFastFeedJoinGroupRepository
import com.alnemex.android.protocol.AlneMexGroupPayload
import com.alnemex.android.protocol.AlneMexGroupsV2AesGcmBodyCryptoProvider
import com.alnemex.android.protocol.AlneMexGroupsV2Base64Url
import com.alnemex.android.protocol.AlneMexGroupsV2BodyCryptoContext
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKey
import com.alnemex.android.protocol.AlneMexGroupsV2Event
import com.alnemex.android.protocol.AlneMexGroupsV2LocalBodyTranslator
import org.json.JSONObject

/**
 * Returns false when either input is null or any check below fails; otherwise returns whatever the
 * repository returns.
 */
suspend fun materializeOpenLinkJoinAvatarEvent(
    avatarEventJson: JSONObject?,
    responseGroupId: String,
    expectedGroupId: String,
    epochKey: AlneMexGroupsV2EpochKey?,
    groupRepository: GroupsFastFeedJoinGroupRepository,
    nowMillis: Long,
): Boolean {
    val json = avatarEventJson ?: return false
    val key = epochKey ?: return false
    // Group ids are compared trimmed and case-insensitively everywhere below, and an empty
    // expected id is rejected.
    val groupId = expectedGroupId.trim()
    return runCatching {
        require(groupId.isNotEmpty())
        require(responseGroupId.trim().equals(groupId, ignoreCase = true))
        require(key.groupId.trim().equals(groupId, ignoreCase = true))
        // Parses a fresh copy from the serialized text, so the caller's JSONObject is not handed
        // to the event.
        val v2Event = AlneMexGroupsV2Event(JSONObject(json.toString()))
        require(v2Event.isGroupsV2Event)
        require(v2Event.eventHashMatches())
        require(v2Event.groupId.trim().equals(groupId, ignoreCase = true))
        require(v2Event.type.equals("group_members_v2", ignoreCase = true))
        require(v2Event.bodyKind.equals("admin", ignoreCase = true))
        require(v2Event.eventId.startsWith("group_avatar_", ignoreCase = true))
        require(!v2Event.senderWallet.isNullOrBlank())
        val ciphertext = v2Event.bodyCiphertext ?: error("avatar ciphertext missing")
        val epochId = v2Event.epochId?.takeIf(String::isNotBlank) ?: error("avatar epoch missing")
        // Accepts only 1..2147483647 before narrowing to Int, so zero, negatives and oversized
        // values fail instead of wrapping.
        val membershipVersion = v2Event.membershipVersion
            ?.takeIf { it in 1L..Int.MAX_VALUE.toLong() }
            ?.toInt()
            ?: error("avatar membership version missing")
        // The supplied key must belong to the same epoch and membership version as the event.
        require(key.epochId == epochId)
        require(key.membershipVersion == membershipVersion)
        val context = AlneMexGroupsV2BodyCryptoContext(
            groupId = v2Event.groupId,
            eventId = v2Event.eventId,
            epochId = epochId,
            membershipVersion = membershipVersion,
            bodyKind = v2Event.bodyKind ?: error("avatar body kind missing"),
        )
        require(ciphertext.algorithm == "alnemex-group-xchacha20poly1305-v1")
        // The envelope's AAD must equal the base64url of the context bytes, binding group, event,
        // epoch, version and body kind.
        require(ciphertext.aad == AlneMexGroupsV2Base64Url.encode(context.aadBytes))
        // The lookup yields the key only for a context matching its group, epoch and version; any
        // other request gets null.
        val provider = AlneMexGroupsV2AesGcmBodyCryptoProvider({ requestedContext ->
            key.takeIf {
                it.groupId.trim().equals(requestedContext.groupId.trim(), ignoreCase = true) &&
                    it.epochId == requestedContext.epochId &&
                    it.membershipVersion == requestedContext.membershipVersion
            }
        })
        val plaintextJson = provider.decryptBody(ciphertext, context)
        val groupPayloadJson = AlneMexGroupsV2LocalBodyTranslator.localGroupPayload(plaintextJson, v2Event)
            ?: error("avatar payload missing")
        val payload = AlneMexGroupPayload.parseOrNull(groupPayloadJson) ?: error("avatar payload invalid")
        // The decrypted payload must repeat the outer group and event ids.
        require(payload.groupId.trim().equals(groupId, ignoreCase = true))
        require(payload.eventId == v2Event.eventId)
        require(payload.isMemberUpdate)
        require(payload.hasAvatarUpdate)
        groupRepository.materializeJoinAvatarEvent(payload, v2Event.eventId, nowMillis)
    }.getOrDefault(false)
}

/**
 * Null when the field is absent, JSON null, or blank after trimming.
 */
private fun JSONObject.optCleanString(name: String): String? {
    if (!has(name) || isNull(name)) return null
    return optString(name).trim().takeIf { it.isNotEmpty() }
}
