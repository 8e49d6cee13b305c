package com.alnemex.android.chat

import android.content.Context
import android.util.Log
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.db.ContactConnectionEligibilityPolicy
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.profile.AlneMexProfileStore
import com.alnemex.android.profile.AlneMexRemoteProfileAvatar
import com.alnemex.android.profile.ProfileAvatarPayload
import com.alnemex.android.protocol.ContactRequestPayloadCodec
import com.alnemex.android.protocol.RelayPayloadCredentialCipher
import com.alnemex.android.push.AlneMexPushPostCommitEffectSink
import com.alnemex.android.wallet.identity.WalletIdentityInboundProfileResolver
import com.alnemex.android.wallet.identity.WalletIdentityProfileRuntime
import com.alnemex.android.wallet.identity.WalletIdentitySurfaceBindingMode
import java.util.Locale
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal class ContextualMessageLocalIngestor(
    private val appContext: Context?,
    private val contactRepository: ContactRepository,
    private val messageRepository: MessageRepository,
    private val relayDataServerSettingsStore: RelayDataServerSettingsStore?,
    private val profileStore: AlneMexProfileStore?,
    private val contactPreferencesStore: ContactChatPreferencesStore?,
    private val enqueueControlPayload: (suspend (ConversationControlPayload) -> Unit)?,
    private val inboundProfileResolver: WalletIdentityInboundProfileResolver?,
    private val postCommitEffectSink: AlneMexPushPostCommitEffectSink?,
    private val internalPayloadTypes: Set<String>,
) {
    // Decodes an internal contextual payload and routes contact request, capability, profile avatar,
    // delete, delete ack and relay access messages. Returns true when the payload was handled as internal.
    private suspend fun applyInternalContextualPayload(
        content: String,
        alias: String?,
        conversationId: String,
        peerAddress: String,
        wireSenderAddress: String,
        walletAddress: String,
        walletNetwork: CoreNetwork?,
        direction: String,
        sourceTxId: String,
        updatedAtMillis: Long,
        exactOwnerAuthorityTag: String?,
    ): Boolean {
        // Content that is not a JSON object is never internal, so it returns false and stays an
        // ordinary message.
        val json = runCatching { JSONObject(content) }.getOrNull() ?: return false
        val type = json.optString("type").trim().lowercase(Locale.ROOT)
        // Contact requests are recognized by the codec before any type check. A dropped invite or
        // one whose wire binding does not match is still reported as handled, so it never shows up
        // as chat text.
        ContactRequestPayloadCodec.parse(content)?.let { request ->
            if (shouldDropContactInviteV2(request)) return true
            if (!ContactRequestWireBindingPolicy.isExpected(
                    payload = request,
                    ownerAddress = walletAddress,
                    expectedPeerAddress = peerAddress,
                    expectedSenderAddress = wireSenderAddress,
                    direction = direction,
                )
            ) return true
            // Only a 64-hex inbound transaction id is kept as the pending request id.
            val pendingTx = sourceTxId.trim().lowercase(Locale.US).takeIf {
                direction == "inbound" && Regex("^[0-9a-f]{64}$").matches(it)
            }
            applyContactRequestPayload(
                payload = request,
                walletAddress = walletAddress,
                peerAddress = peerAddress,
                conversationId = conversationId,
                sourceTxId = sourceTxId,
                updatedAtMillis = updatedAtMillis,
                asyncProfileML = true,
                pendingContactRequestTxId = pendingTx,
            )
            return true
        }
        if (type == "alnemex_capability_probe_v1" || type == "alnemex_capability_ack_v1") {
            if (direction != "inbound") return true
            applyCompatibilityProfileHint(json, peerAddress, conversationId, updatedAtMillis)
            if (type == "alnemex_capability_ack_v1") {
                val contact = contactRepository.getContact(peerAddress)
                // With no stored preferences the expected probe time is 0. The store receives it
                // as the value to match, so a late ack is checked against the probe actually
                // recorded.
                val expectedProbeSentAt = contactPreferencesStore?.load(peerAddress)?.lastModernProbeSentAtMillis ?: 0L
                val accepted = contact?.let {
                    contactPreferencesStore?.markModernProbeAck(
                        peerAddress = peerAddress,
                        recordedAtMillis = updatedAtMillis,
                        aliasHint = alias,
                        exactOwnerAuthorityTag = exactOwnerAuthorityTag,
                        expectedProbeSentAtMillis = expectedProbeSentAt,
                        expectedContactCreatedAtMillis = contact.createdAtMillis,
                    )
                } == true
                // Promotion needs both an accepted ack and an exact owner authority tag. An
                // accepted but unauthenticated ack only updates preferences.
                if (accepted && exactOwnerAuthorityTag != null && contact != null) {
                    contactRepository.promoteAddressOnlyAfterAuthenticatedModernProbeAck(
                        address = peerAddress,
                        recordedAtMillis = updatedAtMillis,
                        expectedLastModernProbeSentAtMillis = expectedProbeSentAt,
                        expectedContactCreatedAtMillis = contact.createdAtMillis,
                    )
                }
            } else {
                contactPreferencesStore?.markModernAlneMexSignal(
                    address = peerAddress,
                    aliasHint = alias,
                    observedAt = updatedAtMillis,
                    source = "capability_probe",
                )
            }
            return true
        }
        if (type == "profile_avatar_v1") {
            val payload = ProfileAvatarPayload.parse(content) ?: return true
            var ownerAddress = payload.ownerAddress
            if (direction == "inbound" && walletNetwork != null) {
                // An injected resolver takes priority. The runtime resolver is built from
                // appContext only when none was supplied.
                val resolver = inboundProfileResolver ?: appContext?.let { WalletIdentityProfileRuntime.inboundResolver(it) }
                if (resolver != null) {
                    val resolution = try {
                        resolver.resolve(
                            conversationPeerAddress = peerAddress,
                            wireOwnerAddress = payload.ownerAddress,
                            network = walletNetwork,
                            now = System.currentTimeMillis(),
                        )
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so a cancelled coroutine is not logged as a
                        // rejected avatar.
                        throw error
                    } catch (error: Throwable) {
                        Log.w("AlneMexProfile", "Rejecting profile avatar identity tx=${sourceTxId.take(16)} reason=${error.javaClass.simpleName}")
                        return true
                    }
                    // Outside LegacyFeatureDisabled, the resolved wire owner must be the actual
                    // wire sender and the stable peer must be this conversation's peer. Otherwise
                    // an avatar could be attached to a different contact.
                    if (
                        resolution.mode != WalletIdentitySurfaceBindingMode.LegacyFeatureDisabled &&
                        (resolution.wireOwnerAddress != wireSenderAddress || resolution.stablePeerAddress != peerAddress)
                    ) {
                        Log.w("AlneMexProfile", "Rejecting profile avatar route mismatch tx=${sourceTxId.take(16)}")
                        return true
                    }
                    // Even in legacy mode the avatar is stored under the resolved stable peer, not
                    // the owner address on the wire.
                    ownerAddress = resolution.stablePeerAddress
                }
            }
            val ownerContact = contactRepository.getContact(ownerAddress)
            // Avatars are applied only for connected contacts, which keeps unsolicited senders
            // from populating profile data.
            if (!ContactConnectionEligibilityPolicy.isConnected(ownerContact)) {
                Log.i("AlneMexProfile", "Ignoring profile avatar payload from non-contact owner=${ownerAddress.take(32)}")
                return true
            }
            profileStore?.applyRemoteAvatar(
                AlneMexRemoteProfileAvatar(
                    ownerAddress = ownerAddress,
                    emoji = payload.emoji,
                    fileReferenceJson = payload.fileReferenceJson,
                    avatarUpdatedAtMillis = payload.updatedAtMillis,
                )
            )
            val materializeProfile: suspend () -> Unit = {
                profileStore?.materializeRemoteProfile(ownerAddress)
            }
            val sink = postCommitEffectSink
            // With a sink, materialization waits until after the surrounding commit; without one
            // it runs inline.
            if (sink != null) sink.defer(materializeProfile) else materializeProfile()
            return true
        }
        if (type == "msg_delete_v1" || type == "message_delete_v1") {
            if (direction != "inbound") return true
            val targetTxId = json.firstNonBlank("targetTxId", "target_tx_id", "target")?.lowercase(Locale.ROOT)
            val actorAddress = json.firstNonBlank("actorAddress", "actor_address").orEmpty()
            if (targetTxId.isNullOrBlank()) return true
            val targetMessage = messageRepository.getByTxId(targetTxId)
            // A blank actor, the conversation peer or the target's original sender may delete.
            val actorMayDelete =
                actorAddress.isBlank() ||
                    actorAddress.equals(peerAddress, ignoreCase = true) ||
                    targetMessage?.senderAddress?.equals(actorAddress, ignoreCase = true) == true
            val targetType = targetMessage?.payloadType?.trim()?.lowercase(Locale.ROOT)
            val targetIsDeleteNotice = targetType == "alnemex/delete-received"
            // Payment, handshake and delete-control rows are never deleted. A delete-received
            // notice is exempt so a repeated delete can still reach the ack below.
            val targetIsControl =
                targetMessage != null &&
                    !targetIsDeleteNotice &&
                    (
                        targetMessage.payloadType == "alnemex/payment" ||
                            targetMessage.payloadType == "alnemex/handshake" ||
                            targetMessage.payloadType?.trim()?.startsWith("alnemex/delete-", ignoreCase = true) == true
                        )
            if (!actorMayDelete || targetIsControl) return true
            val targetIsMedia = targetMessage != null && isDeleteTargetMedia(targetMessage)
            // The target's own creation time keeps the delete at the message's place in the
            // timeline. The receive time is used only when the target is unknown locally.
            val occurredAtMillis = targetMessage?.createdAtMillis ?: updatedAtMillis
            val marked = messageRepository.markDeleteForEveryoneReceived(
                txId = targetTxId,
                conversationId = conversationId,
                peerAddress = peerAddress,
                isMedia = targetIsMedia,
                occurredAtMillis = occurredAtMillis,
            )
            // An ack is sent only when a row was marked, or when the target is already a delete
            // notice, so a re-delivered delete is acknowledged again.
            if (marked <= 0 && !targetIsDeleteNotice) return true
            // With no enqueue callback the delete is still recorded locally, but no ack is sent.
            val enqueue = enqueueControlPayload ?: return true
            val fundingState = contactRequestChainFundingState(walletAddress)
            val transport = selectMessageDeleteAckTransport(fundingState)
            enqueue(
                ConversationControlPayload(
                    conversationId = conversationId,
                    peerAddress = peerAddress,
                    type = "msg_delete_ack_v1",
                    targetTxId = targetTxId,
                    actorAddress = walletAddress,
                    transport = transport,
                )
            )
            return true
        }
        if (type == "msg_delete_ack_v1" || type == "message_delete_ack_v1") {
            val targetTxId = json.firstNonBlank("targetTxId", "target_tx_id", "target")?.lowercase(Locale.ROOT)
            val actorAddress = json.firstNonBlank("actorAddress", "actor_address").orEmpty()
            // Outbound acks are our own and are ignored.
            if (targetTxId.isNullOrBlank() || direction != "inbound") return true
            val message = messageRepository.getByTxId(targetTxId)
            val authority = message?.let {
                ChainDeleteAckTargetAuthority.authorize(
                    targetTxId,
                    actorAddress,
                    wireSenderAddress,
                    walletAddress,
                    conversationId,
                    it,
                    allowDeliveredRetry = false,
                )
            }
            // Confirmation happens only in the Pending state. Because delivered retries are
            // disallowed, an already-confirmed target is left alone.
            if (message != null && authority == ChainDeleteAckTargetState.Pending) {
                messageRepository.markDeleteForEveryoneConfirmed(
                    txId = targetTxId,
                    conversationId = conversationId,
                    ownerAddress = walletAddress,
                    isMedia = isDeleteTargetMedia(message),
                    occurredAtMillis = message.createdAtMillis,
                )
            }
            return true
        }
        if (type == "relay_access_grant_v1") {
            if (direction != "inbound") return true
            val ownerAddress = json.optString("ownerAddress").trim()
            // A grant is accepted only from the peer who owns the relay.
            if (!ownerAddress.equals(peerAddress, ignoreCase = true)) return true
            val relayProfileId = json.optString("relayProfileId").trim().lowercase(Locale.ROOT)
            val encrypted = json.optJSONObject("credEnc_v1")
            val decrypted = encrypted?.let {
                runCatching {
                    RelayPayloadCredentialCipher.decryptRelayAccessGrantCredentials(it, relayProfileId)
                }.getOrNull()
            }
            // Decrypted credentials take precedence. The plain username and password fields are
            // read when credEnc_v1 is absent or fails to decrypt.
            val username = decrypted?.get("username") ?: json.optString("username").trim()
            val password = decrypted?.get("password") ?: json.optString("password").trim()
            // Without a relay profile id nothing is stored and no notice is shown, but the payload
            // still counts as handled.
            if (relayProfileId.isNotBlank()) {
                relayDataServerSettingsStore?.upsertSharedGrant(
                    RelaySharedAccessGrantSettings(
                        ownerAddress = ownerAddress,
                        relayProfileId = relayProfileId,
                        relayName = json.optString("relayName").trim(),
                        baseUrl = json.optString("baseURL").trim(),
                        username = username,
                        password = password,
                        grantedAtMillis = json.optLong("grantedAt", updatedAtMillis),
                        canRevealCredentials = json.optBoolean("canRevealCredentials", false),
                        canReshare = json.optBoolean("canReshare", false),
                    )
                )
                // The visible notice repeats the relay identity and grant time but never the
                // username or password.
                val noticePayloadJson = JSONObject()
                    .put("type", "relay_access_notice_v1")
                    .put("ownerAddress", ownerAddress)
                    .put("relayProfileId", relayProfileId)
                    .put("relayName", json.optString("relayName").trim())
                    .put("baseURL", json.optString("baseURL").trim())
                    .put("grantedAt", json.optLong("grantedAt", updatedAtMillis))
                    .toString()
                // The notice reuses the grant's transaction id so it lines up with that delivery's
                // placeholder.
                messageRepository.addOrReplacePushPlaceholder(
                    conversationId = conversationId,
                    senderAddress = peerAddress,
                    txId = sourceTxId,
                    messageText = noticePayloadJson,
                    payloadType = "alnemex/relay-access-notice",
                    direction = "inbound",
                    occurredAtMillis = updatedAtMillis,
                )
            }
            return true
        }
        if (type == "relay_access_revoke_v1") {
            if (direction == "inbound") {
                val ownerAddress = json.optString("ownerAddress").trim()
                val relayProfileId = json.optString("relayProfileId").trim()
                if (ownerAddress.equals(peerAddress, ignoreCase = true) && relayProfileId.isNotBlank()) {
                    relayDataServerSettingsStore?.revokeSharedGrant(
                        ownerAddress = ownerAddress,
                        relayProfileId = relayProfileId,
                        revokedAtMillis = json.optLong("revokedAt", System.currentTimeMillis()),
                    )
                    // The runtime copy of the selected shared grant is refreshed from the store
                    // after every accepted revoke.
                    AlneMexRelayRuntimeSettings.updateSelectedSharedGrant(
                        relayDataServerSettingsStore?.selectedSharedGrant(),
                    )
                }
            }
            return true
        }
        if (type == "relay_access_release_v1") {
            if (direction == "inbound") {
                // Only the peer itself can release, and only its own address is removed from the
                // shared-contacts list.
                val grantOwnerAddress = json.optString("releasedBy").trim().lowercase(Locale.ROOT)
                val settings = relayDataServerSettingsStore?.load()
                if (
                    settings != null &&
                    grantOwnerAddress.isNotBlank() &&
                    grantOwnerAddress.equals(peerAddress, ignoreCase = true)
                ) {
                    relayDataServerSettingsStore?.updateSharedContacts(
                        settings.sharedContactAddresses.filterNot { it.equals(grantOwnerAddress, ignoreCase = true) }
                    )
                }
            }
            return true
        }
        // Other types count as handled only when they are listed as internal; anything else is
        // treated as ordinary content.
        return type in internalPayloadTypes
    }

    private companion object
}
