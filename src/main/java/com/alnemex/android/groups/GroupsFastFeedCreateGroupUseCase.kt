/*
 * Creates a new group on the fast feed and returns its id, first epoch key, signed create event,
 * append result and optional push registration. createGroup generates fresh ids and an epoch key,
 * encrypts the create body under that key, builds the signed event and passes it to
 * appendWithOutbox. appendWithOutbox queues the event in the optional outbox before the network
 * append and updates the entry to match the outcome. Push registration runs only after the server
 * has assigned a sequence, and only when a usable device token was supplied.
 */
package com.alnemex.android.groups

import com.alnemex.android.protocol.AlneMexGroupsV2AesGcmBodyCryptoProvider
import com.alnemex.android.protocol.AlneMexGroupsV2BodyCiphertext
import com.alnemex.android.protocol.AlneMexGroupsV2BodyCryptoContext
import com.alnemex.android.protocol.AlneMexGroupsV2BodyCryptoProvider
import com.alnemex.android.protocol.AlneMexGroupsV2CreateBody
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKey
import com.alnemex.android.protocol.AlneMexGroupsV2EventCodec
import com.alnemex.android.protocol.AlneMexGroupsV2GroupDescriptor
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONObject

class GroupsFastFeedCreateGroupUseCase(
    private val client: GroupsFastFeedNetworking = GroupsFastFeedClient(),
    private val enabled: Boolean = GroupsFastFeedFeatureFlags.enabled,
    private val outbox: GroupsFastFeedOutboxStore? = null,
    private val cryptoProviderFactory: (AlneMexGroupsV2EpochKey) -> AlneMexGroupsV2BodyCryptoProvider = { epochKey ->
        AlneMexGroupsV2AesGcmBodyCryptoProvider({ context ->
            epochKey.takeIf {
                // The default provider returns the key only when the context's group, epoch and
                // membership version all match the generated key. Otherwise the lookup yields
                // null.
                context.groupId == it.groupId &&
                    context.epochId == it.epochId &&
                    context.membershipVersion == it.membershipVersion
            }
        })
    },
    private val nowMillis: () -> Long = { System.currentTimeMillis() }
) {
    suspend fun createGroup(
        title: String,
        ownerWallet: String,
        senderDeviceId: String,
        publicKeyHint: String,
        clientLastKnownSeq: Long? = null,
        deviceToken: String? = null,
        pushProvider: String = "fcm",
        signer: (String) -> String
    ): GroupsFastFeedCreateGroupResult {
        // Fails with IllegalArgumentException when the flag is off, before any id, key or network
        // call is made.
        require(enabled) { "Groups Fast Feed is disabled." }
        val createdAtMs = nowMillis()
        // Each call produces a new random group id and event id, so calling this twice creates two
        // separate groups.
        val groupId = "kg2_${UUID.randomUUID().toString().lowercase()}"
        val eventId = "ge_${UUID.randomUUID().toString().lowercase()}"
        // A new group always starts at epoch_1 and membership version 1. The key, the crypto
        // context and the event all use these same values, which is what lets the default provider
        // match the key.
        val epochId = "epoch_1"
        val membershipVersion = 1
        val epochKey = AlneMexGroupsV2EpochKey.generate(groupId, epochId, membershipVersion, createdAtMs)
        val descriptor = AlneMexGroupsV2GroupDescriptor(
            groupId = groupId,
            title = title,
            createdByWallet = ownerWallet,
            defaultTransport = "fast"
        )
        // The context names this event's id and an admin body kind, tying the ciphertext to this
        // one create event.
        val context = AlneMexGroupsV2BodyCryptoContext(
            groupId = groupId,
            eventId = eventId,
            epochId = epochId,
            membershipVersion = membershipVersion,
            bodyKind = "admin"
        )
        val provider = cryptoProviderFactory(epochKey)
        val bodyEncryption = provider.encryptPlaintextBody(
            AlneMexGroupsV2CreateBody(
                groupId = groupId,
                title = title,
                createdByWallet = ownerWallet,
                defaultTransport = "fast"
            ).plaintext(),
            context
        )
        val body: AlneMexGroupsV2BodyCiphertext = bodyEncryption
        val event = AlneMexGroupsV2EventCodec.buildCreateEvent(
            groupId,
            eventId,
            epochId,
            membershipVersion,
            ownerWallet,
            senderDeviceId,
            createdAtMs,
            descriptor,
            body,
            publicKeyHint,
            signer
        )
        // Retryable network failures do not throw here. They come back as a pending result with a
        // zero server sequence.
        val append = appendWithOutbox(
            groupId = groupId,
            eventId = eventId,
            clientLastKnownSeq = clientLastKnownSeq,
            event = event.json,
            createdAtMs = createdAtMs
        )
        // A server sequence of 0 means the event is only queued, so registration is skipped and
        // registerResult is null.
        val registration = if (append.serverSeq > 0L) {
            // Any registration failure is swallowed into null, so the group creation still returns
            // its result.
            runCatching {
                registerIfPossible(
                    wallet = ownerWallet,
                    deviceId = senderDeviceId,
                    fcmToken = deviceToken,
                    pushProvider = pushProvider,
                    groupId = groupId,
                    lastAckedSeq = append.serverSeq,
                    signer = signer
                )
            }.getOrNull()
        } else {
            null
        }

        return GroupsFastFeedCreateGroupResult(
            groupId = groupId,
            epochKey = epochKey,
            event = event,
            appendResult = append,
            registerResult = registration
        )
    }

    private suspend fun appendWithOutbox(
        groupId: String,
        eventId: String,
        clientLastKnownSeq: Long?,
        event: JSONObject,
        createdAtMs: Long
    ): GroupsFastFeedAppendResult {
        // Enqueuing before the network call keeps the event in the outbox if the append fails or
        // never finishes.
        outbox?.enqueue(
            groupId = groupId,
            eventId = eventId,
            clientLastKnownSeq = clientLastKnownSeq,
            event = event,
            createdAtMillis = createdAtMs
        )
        return try {
            // The entry is marked appended only after the client returns successfully.
            client.append(groupId, clientLastKnownSeq, event).also {
                outbox?.markAppended(groupId, eventId)
            }
        } catch (error: IOException) {
            // Retryable network failures stay queued and report a pending (unsequenced) result.
            if (outbox != null && isRetryableGroupsFastFeedNetworkFailure(error)) {
                // The entry stays queued for a retry keyed by the event id, and the caller
                // receives a pending result instead of an exception.
                outbox.scheduleRetryByEvent(groupId, eventId, 0, error)
                pendingAppendResult(groupId, eventId, clientLastKnownSeq)
            } else {
                // A non-retryable IOException, or any IOException when there is no outbox, is
                // marked failed and rethrown.
                outbox?.markFailedByEvent(groupId, eventId, error)
                throw error
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown without marking the outbox entry failed.
            throw error
        } catch (error: Throwable) {
            outbox?.markFailedByEvent(groupId, eventId, error)
            throw error
        }
    }

    private fun pendingAppendResult(
        groupId: String,
        eventId: String,
        clientLastKnownSeq: Long?
    ): GroupsFastFeedAppendResult {
        // The sequence fields are zero, and a null clientLastKnownSeq falls back to 0L.
        // createGroup reads the zero server sequence as not yet sequenced.
        return GroupsFastFeedAppendResult(
            groupId,
            eventId,
            0L,
            clientLastKnownSeq ?: 0L,
            0,
            false
        )
    }

    private suspend fun registerIfPossible(
        wallet: String,
        deviceId: String,
        fcmToken: String?,
        pushProvider: String,
        groupId: String,
        lastAckedSeq: Long,
        signer: (String) -> String
    ): GroupsFastFeedRegisterResult? {
        // The token is trimmed, and a null or blank token skips registration. For example, "  "
        // gives null, while " abc " sends "abc".
        val token = fcmToken?.trim()?.takeIf { it.isNotBlank() } ?: return null
        // The signed preimage covers the action, wallet, device and group. It does not include the
        // token or the sequence.
        val signature = signer(
            GroupsFastFeedUseCaseSigning.requestPreimage(
                action = "register_group",
                wallet = wallet,
                deviceId = deviceId,
                groupId = groupId
            )
        )
        // Registers only this group, starting from the server sequence that the append just
        // returned.
        return client.register(
            GroupsFastFeedRegisterRequest(
                wallet = wallet,
                deviceId = deviceId,
                provider = pushProvider,
                deviceToken = token,
                groups = listOf(GroupsFastFeedRegistration(groupId = groupId, lastSeq = lastAckedSeq)),
                signature = signature
            )
        )
    }

}
