package com.alnemex.android.chat

import android.content.Context
import androidx.room.withTransaction
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.groups.GroupsFastFeedFeatureFlags
import com.alnemex.android.groups.GroupsFastFeedLocalRepository
import com.alnemex.android.groups.GroupsFastFeedOutbox
import com.alnemex.android.groups.GroupsFastFeedOutboxWorker
import com.alnemex.android.groups.GroupsFastFeedRoomStateStore
import com.alnemex.android.protocol.AlneMexGroupsV2AesGcmBodyCryptoProvider
import com.alnemex.android.protocol.AlneMexGroupsV2BodyCryptoContext
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKeyStore
import com.alnemex.android.protocol.AlneMexGroupsV2EventCodec
import com.alnemex.android.wallet.WalletGroupAccount0Binding
import org.json.JSONArray

class GroupMessagingUseCase internal constructor(
    private val database: AlneMexDatabase,
    private val syncStateRepository: SyncStateRepository,
    private val appContext: Context? = null,
    private val deviceIdProvider: () -> String
) {

    // Fast-feed append path: checks the group identity, encrypts the payload,
    // commits it locally together with the outbox entry and drains the outbox.
    private suspend fun appendPayloadToFastFeed(
        payload: String,
        groupId: String,
        eventId: String,
        eventType: String,
        bodyKind: String,
        senderAddress: String,
        createdAtMillis: Long,
        serverVisibleMemberUpdates: JSONArray?,
        frozenGroupIdentity: WalletGroupAccount0Binding? = null,
        sendAuthority: ProcessOwnedSendAuthority? = null,
        deferNetworkDrain: Boolean = false,
        localCommit: suspend () -> Unit
    ) {
        require(GroupsFastFeedFeatureFlags.enabled) { "Groups Fast Feed is disabled." }
        val identityBinding = if (frozenGroupIdentity != null) {
            // A frozen identity is reused only while its route still equals the current binding's
            // route. If the binding changed after the caller froze it, this fails before anything
            // is encrypted or written.
            check(requireGroupAccount0Binding().route == frozenGroupIdentity.route) {
                "group_account0_binding_changed"
            }
            sendAuthority?.requireCurrent("group_fast_feed_prepare")
            frozenGroupIdentity
        } else {
            requireGroupAccount0Binding()
        }
        val account0Address = requireGroupAccount0Sender(senderAddress, identityBinding)
        val epochStore = AlneMexGroupsV2EpochKeyStore(
            syncStateRepository = syncStateRepository,
            keyDao = database.groupV2EpochKeyDao()
        )
        // With no current epoch key this throws before any local or outbox write, so nothing is
        // half-sent.
        val epochKey = epochStore.currentKey(groupId)
            ?: error("Gruppenschluessel fehlt.")
        val bodyContext = AlneMexGroupsV2BodyCryptoContext(
            groupId = groupId,
            eventId = eventId,
            epochId = epochKey.epochId,
            membershipVersion = epochKey.membershipVersion,
            bodyKind = bodyKind
        )
        val bodyCrypto = AlneMexGroupsV2AesGcmBodyCryptoProvider { epochKey.epochKey }
        val encryptedPayload = bodyCrypto.encryptPlaintextBody(payload, bodyContext)
        val signRequest = groupAccount0Signer(identityBinding)
        val event = AlneMexGroupsV2EventCodec.buildEncryptedPayloadEvent(
            type = eventType,
            groupId = groupId,
            eventId = eventId,
            epochId = epochKey.epochId,
            membershipVersion = epochKey.membershipVersion,
            senderAddress = account0Address,
            senderDeviceId = deviceIdProvider(),
            createdAt = createdAtMillis,
            bodyKind = bodyKind,
            encryptedPayload = encryptedPayload,
            serverVisibleMemberUpdates = serverVisibleMemberUpdates?.takeIf { it.length() > 0 },
            senderEd25519PublicKeyHex = identityBinding.publicKeyHex,
            signRequest = signRequest
        )
        val fastFeedRepository = GroupsFastFeedLocalRepository(
            GroupsFastFeedRoomStateStore(syncStateRepository, database)
        )
        // This sequence is read before the commit, so the enqueued entry carries the cursor as it
        // stood when the event was built.
        val receivedSeq = fastFeedRepository.cursor(groupId)?.lastReceivedSeq
        val outbox = GroupsFastFeedOutbox(database)
        val enqueueFastFeed: suspend () -> Unit = {
            outbox.enqueue(
                groupId = groupId,
                eventId = eventId,
                receivedSeq = receivedSeq,
                event = event,
                nowMillis = createdAtMillis
            )
        }
        // The local commit and the outbox entry run in one block: a Room transaction, or
        // sendAuthority.mutate when an authority is given.
        if (sendAuthority == null) {
            database.withTransaction {
                localCommit()
                enqueueFastFeed()
            }
        } else {
            sendAuthority.mutate("group_fast_feed_outbox") {
                localCommit()
                enqueueFastFeed()
            }
        }
        // Runs after the commit. If it fails here, the event is already queued in the outbox.
        sendAuthority?.requireCurrent("group_fast_feed_network")
        // Deferred callers get the committed outbox entry without any network drain here.
        if (deferNetworkDrain) return
        val drainResult = outbox.drainDue(limit = 64)
        // The cursor is read again after draining. Registration is skipped while no received
        // sequence is known.
        fastFeedRepository.cursor(groupId)?.lastReceivedSeq?.let { lastReceivedSeq ->
            registerFastFeedGroupIfPossible(
                binding = identityBinding,
                groupId = groupId,
                receivedSeq = lastReceivedSeq,
                signRequest = signRequest,
                sendAuthority = sendAuthority
            )
        }
        // Leftover retryable or pending entries get an immediate worker run. Without an
        // appContext, none is scheduled.
        if (drainResult.retryable > 0 || drainResult.pending > 0) {
            sendAuthority?.requireCurrent("group_fast_feed_retry_worker")
            appContext?.let { context ->
                GroupsFastFeedOutboxWorker.enqueue(context, "group_message_drain_pending", delayMillis = 0L)
            }
        }
    }

}
