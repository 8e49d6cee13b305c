/*
 * Sends encrypted group messages and accepts avatar events delivered with an open-link join.
 * `sendMessage` encrypts the body, builds a signed event, optionally records it in an outbox and
 * appends it through the networking client. Retryable network failures leave the event queued and
 * return a pending result. `materializeOpenLinkJoinAvatarEvent` checks an avatar event against the
 * expected group and the supplied epoch key, decrypts it and hands the parsed payload to the join
 * repository. A small JSON helper reads trimmed, non-empty strings.
 */
package com.alnemex.android.groups

import com.alnemex.android.db.GroupsFastFeedJoinGroupRepository
import com.alnemex.android.protocol.AlneMexGroupPayload
import com.alnemex.android.protocol.AlneMexGroupsV2AesGcmBodyCryptoProvider
import com.alnemex.android.protocol.AlneMexGroupsV2Base64Url
import com.alnemex.android.protocol.AlneMexGroupsV2BodyCryptoContext
import com.alnemex.android.protocol.AlneMexGroupsV2BodyCryptoProvider
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKey
import com.alnemex.android.protocol.AlneMexGroupsV2Event
import com.alnemex.android.protocol.AlneMexGroupsV2EventCodec
import com.alnemex.android.protocol.AlneMexGroupsV2LocalBodyTranslator
import com.alnemex.android.protocol.AlneMexGroupsV2MessageBody
import com.alnemex.android.protocol.newMessageEventId
import com.alnemex.android.protocol.newMessageId
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONObject

/**
 * With a null outbox nothing is queued or retried, so every append failure reaches the caller.
 * `nowMillis` is injectable so timestamps can be fixed.
 */
class GroupsFastFeedMessageSendUseCase(
    private val client: GroupsFastFeedNetworking = GroupsFastFeedClient(),
    private val cryptoProvider: AlneMexGroupsV2BodyCryptoProvider,
    private val enabled: Boolean = GroupsFastFeedFeatureFlags.enabled,
    private val outbox: GroupsFastFeedOutboxStore? = null,
    private val nowMillis: () -> Long = { System.currentTimeMillis() }
) {
    internal suspend fun sendMessage(
        groupId: String,
        text: String,
        epochId: String,
        membershipVersion: Int,
        senderWallet: String,
        senderDeviceId: String,
        publicKeyHint: String,
        clientLastKnownSeq: Long?,
        signer: (String) -> String
    ): GroupsFastFeedMessageSendResult {
        // The flag is checked on each call, before any ids are generated or crypto work is done,
        // and failing it throws IllegalArgumentException.
        require(enabled) { "Groups Fast Feed is disabled." }
        val eventId = AlneMexGroupsV2Event.newMessageEventId()
        val messageId = AlneMexGroupsV2Event.newMessageId()
        // One timestamp serves as both the event's createdAt and the outbox record's createdAt, so
        // the two agree.
        val sentAtMs = nowMillis()
        // The crypto context uses the same groupId, eventId, epochId and membershipVersion as the
        // event built below, so body and header describe one message.
        val ciphertext = cryptoProvider.encryptMessageBody(
            AlneMexGroupsV2MessageBody(
                groupId = groupId,
                messageId = messageId,
                text = text,
                null
            ),
            AlneMexGroupsV2BodyCryptoContext(
                groupId = groupId,
                eventId = eventId,
                epochId = epochId,
                membershipVersion = membershipVersion,
                bodyKind = "message"
            )
        )
        val event = AlneMexGroupsV2EventCodec.buildMessageEvent(
            groupId = groupId,
            eventId = eventId,
            epochId = epochId,
            membershipVersion = membershipVersion,
            senderWallet = senderWallet,
            senderDeviceId = senderDeviceId,
            createdAtMillis = sentAtMs,
            bodyCiphertext = ciphertext,
            publicKeyHint = publicKeyHint,
            signer = signer
        )
        // Enqueueing happens before the network call, so the event is recorded before any append
        // is attempted.
        outbox?.enqueue(
            groupId = groupId,
            eventId = eventId,
            clientLastKnownSeq = clientLastKnownSeq,
            event = event.json,
            createdAtMillis = sentAtMs
        )
        try {
            val append = client.append(groupId, clientLastKnownSeq, event.json)
            // The entry is marked appended only after the client returns without throwing.
            outbox?.markAppended(groupId, eventId)
            return GroupsFastFeedMessageSendResult(event, append)
        } catch (error: IOException) {
            // Without an outbox, or for a non-retryable IOException, the error is rethrown; it is
            // marked failed only when an outbox exists.
            if (outbox == null || !isRetryableGroupsFastFeedNetworkFailure(error)) {
                outbox?.markFailedByEvent(groupId, eventId, error)
                throw error
            }
            // Retryable network failures stay queued in the outbox and report a pending append.
            outbox.scheduleRetryByEvent(groupId, eventId, 0, error)
            return GroupsFastFeedMessageSendResult(
                event = event,
                appendResult = pendingAppendResult(groupId, eventId, clientLastKnownSeq)
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown without touching the outbox, so the entry keeps its
            // enqueued state.
            throw error
        } catch (error: Throwable) {
            // Any other failure, including errors from the client outside IOException, marks the
            // entry failed before rethrowing.
            outbox?.markFailedByEvent(groupId, eventId, error)
            throw error
        }
    }

    // Placeholder for a queued append: serverSeq 0 and no push targets mark it as not yet stored,
    // and latestSeq falls back to the caller's last known seq, or 0 if none.
    private fun pendingAppendResult(
        groupId: String,
        eventId: String,
        clientLastKnownSeq: Long?
    ): GroupsFastFeedAppendResult =
        GroupsFastFeedAppendResult(
            groupId = groupId,
            eventId = eventId,
            serverSeq = 0L,
            latestSeq = clientLastKnownSeq ?: 0L,
            pushTargetCount = 0,
            deduped = false
        )
}

/**
 * Returns false when any check fails or any step throws. Cancellation is rethrown. Otherwise the
 * repository call's Boolean becomes the result.
 */
internal suspend fun materializeOpenLinkJoinAvatarEvent(
    avatarEventJson: JSONObject?,
    responseGroupId: String,
    expectedGroupId: String,
    epochKey: AlneMexGroupsV2EpochKey?,
    groupRepository: GroupsFastFeedJoinGroupRepository,
    nowMillis: Long,
): Boolean {
    // A missing event or key yields false before any parsing or repository access.
    val json = avatarEventJson ?: return false
    val key = epochKey ?: return false
    val groupId = expectedGroupId.trim()
    return runCatching {
        require(groupId.isNotEmpty())
        // Group ids are compared after trimming and without case, so " ABC" matches "abc".
        require(responseGroupId.trim().equals(groupId, ignoreCase = true))
        require(key.groupId.trim().equals(groupId, ignoreCase = true))
        // The event is parsed from a string copy rather than the caller's JSONObject instance.
        val v2Event = AlneMexGroupsV2Event(JSONObject(json.toString()))
        require(v2Event.isGroupsV2Event())
        require(v2Event.eventHashMatches())
        require(v2Event.groupId.trim().equals(groupId, ignoreCase = true))
        require(v2Event.type.equals("group_members_v2", ignoreCase = true))
        require(v2Event.bodyKind.equals("admin", ignoreCase = true))
        require(v2Event.eventId.startsWith("group_avatar_", ignoreCase = true))
        require(!v2Event.senderWallet.isNullOrBlank())
        val ciphertext = v2Event.bodyCiphertext ?: error("avatar ciphertext missing")
        val epochId = v2Event.epochId?.takeIf(String::isNotBlank) ?: error("avatar epoch missing")
        // Only values 1 through Int.MAX_VALUE pass, so toInt cannot overflow. For example, 0 or
        // 2147483648 fall to error and the function returns false.
        val membershipVersion = v2Event.membershipVersion
            ?.takeIf { it in 1L..Int.MAX_VALUE.toLong() }
            ?.toInt()
            ?: error("avatar membership version missing")
        // The event must belong to exactly the epoch and membership version of the supplied key.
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
        // The stored AAD must equal the Base64Url of the context rebuilt from the event header, so
        // header fields cannot differ from what was encrypted.
        require(ciphertext.aad == AlneMexGroupsV2Base64Url.encode(context.aadBytes))
        // The key lookup returns the single supplied key only for a matching group, epoch and
        // membership version, and null otherwise.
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
        // The decrypted payload must name the same group and event as the outer event and must be
        // a member update carrying an avatar change.
        require(payload.groupId.trim().equals(groupId, ignoreCase = true))
        require(payload.eventId == v2Event.eventId)
        require(payload.isMemberUpdate)
        require(payload.hasAvatarUpdate)
        groupRepository.materializeJoinAvatarEvent(payload, v2Event.eventId, nowMillis)
    }.getOrElse { if (it is CancellationException) throw it; false }
}

/**
 * Returns null when the key is absent or JSON null. Otherwise it returns optString trimmed, or
 * null when blank; "  ab " gives "ab" and "   " gives null.
 */
internal fun JSONObject.optCleanString(name: String): String? {
    if (!has(name) || isNull(name)) return null
    return optString(name).trim().takeIf { it.isNotEmpty() }
}
