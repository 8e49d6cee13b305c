package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.db.GroupParticipantEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.groups.GroupsFastFeedClient
import com.alnemex.android.groups.GroupsFastFeedLocalRepository
import com.alnemex.android.groups.GroupsFastFeedOutbox
import com.alnemex.android.groups.GroupsFastFeedOutboxWorker
import com.alnemex.android.groups.GroupsFastFeedRegisterRequest
import com.alnemex.android.groups.GroupsFastFeedRegistration
import com.alnemex.android.groups.GroupsFastFeedRoomStateStore
import com.alnemex.android.protocol.AlneMexGroupsV2CanonicalJson
import com.alnemex.android.wallet.WalletGroupAccount0Binding
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.io.encoding.ExperimentalEncodingApi
import org.json.JSONArray
import org.json.JSONObject

data class GroupMessagingSendResult(
    val message: AlneMexMessageEntity,
    val payloadText: String?
) {
    /**
     * Only the message id and whether a payload exists are printed, so the payload text never
     * appears in toString output.
     */
    override fun toString(): String = "GroupMessagingSendResult(messageId=${message.messageId}, payloadTextPresent=${payloadText != null})"
}

data class GroupSnapshotRebuildResult(
    val groupId: String,
    val senderDevice: String,
    val snapshotMessageId: String,
    val decryptedCount: Int,
    val removedParticipants: List<String>,
    val retainedParticipants: Int,
)

@OptIn(ExperimentalEncodingApi::class)
class GroupMessagingUseCase(
    private val context: Context,
    private val database: AlneMexDatabase,
    private val messageSessionStorage: AlneMexMessageSessionStorage,
    private val socketClient: AlneMexSocketClient,
    private val processInboundFrameUseCase: ProcessInboundFrameUseCase,
    private val deviceIdProvider: () -> String,
    private val deviceTokenProvider: suspend () -> String?,
    private val nowMsProvider: () -> Long = { System.currentTimeMillis() },
    private val digestProvider: (ByteArray) -> ByteArray = { bytes ->
        MessageDigest.getInstance("SHA-256").digest(bytes)
    },
    private val ed25519Signer: (ByteArray, ByteArray) -> ByteArray = { bytes, signingKey ->
        release_bridge_alnemex_process_v2_ed25519_seed_sign(signingKey, bytes) ?: ByteArray(0)
    },
    accountMaterialLookup: (String) -> WalletAccountMaterial? = { address ->
        AlneMexWalletAccountResolver.lookupMaterial(address)
    },
) {
    private val stagedSendPreferences = AlneMexStagedSendPreferences(context)
    private val releaseVault = AlneMexReleaseSecretVault(context)
    private val appContext = context.applicationContext
    private val stagedSendPolicy = AlneMexStagedSendPolicy()
    private val syncStateRepository = SyncStateRepository(database)
    private val senderKeyRepository = GroupSenderKeyRepository(syncStateRepository)
    private val membershipRepository = GroupMembershipRepository(syncStateRepository)
    private val recoveryStateRepository = GroupRecoveryStateRepository(syncStateRepository)
    private val groupRetentionManager = GroupRetentionManager(syncStateRepository)
    private val groupsV2CommitRepository = GroupsV2CommitRepository(syncStateRepository)
    private val groupsV2FileCommitSigner = GroupsV2FileCommitSigner(
        savedAlneMexStore = GuardedSavedAlneMexStore(context),
    )
    private val localOutboxWorkScheduler = LocalOutboxWorkScheduler(database)
    private val groupsFastFeedOutbox = GroupsFastFeedOutbox(database)
    private val groupAccountMaterialLookup = accountMaterialLookup

    private suspend fun drainFastFeedAfterPinnedMessageCommit(
        groupIdentity: WalletGroupAccount0Binding,
        groupId: String,
    ) {
        var requireWorkerRepair = false
        try {
            // At most one due entry is drained inline. Whatever is left is covered by the worker
            // check below.
            val drain = GroupsFastFeedOutbox(database).drainDue(limit = 1)
            val lastSeq = GroupsFastFeedLocalRepository(GroupsFastFeedRoomStateStore(syncStateRepository, database))
                .cursor(groupId)
                ?.lastReceivedSeq
            // Registration happens only when a local cursor exists, so lastReceivedSeq always
            // comes from stored feed state.
            if (lastSeq != null) {
                registerFastFeedGroupIfPossible(
                    groupIdentity = groupIdentity,
                    groupId = groupId,
                    lastReceivedSeq = lastSeq,
                    signer = groupAccount0Signer(groupIdentity),
                )
            }
            // Work still pending or retryable after the inline drain is handed to the background
            // worker.
            requireWorkerRepair = drain.retryable > 0 || drain.pending > 0
        } catch (cancelled: CancellationException) {
            // Scheduling the worker is best effort; the cancellation is always rethrown.
            runCatching {
                appContext?.let { GroupsFastFeedOutboxWorker.enqueue(it, "group_message_post_commit_cancelled", 0L) }
            }
            throw cancelled
        } catch (_: Throwable) {
            // Any other failure, from the drain, the cursor read or building the signer, falls
            // back to scheduling the worker.
            requireWorkerRepair = true
        }
        if (requireWorkerRepair) {
            appContext?.let { GroupsFastFeedOutboxWorker.enqueue(it, "group_message_post_commit_drain_pending", 0L) }
        }
    }

    private fun serverVisibleMemberUpdates(
        previousParticipants: List<GroupParticipantEntity>,
        nextParticipants: List<GroupParticipantEntity>,
    ): JSONArray {
        // Addresses are keyed after trimming and lowercasing, so " 0xAB" and "0xab" count as the
        // same member. Blank addresses are dropped, and when the previous list repeats an address,
        // the last entry wins.
        val previousByAddress = previousParticipants
            .mapNotNull { participant ->
                val address = participant.address.trim().lowercase(Locale.US)
                if (address.isEmpty()) {
                    null
                } else {
                    address to serverVisibleMemberState(participant.state)
                }
            }
            .toMap()
        return JSONArray().apply {
            nextParticipants.forEach { participant ->
                val address = participant.address.trim().lowercase(Locale.US)
                if (address.isEmpty()) return@forEach
                val nextState = serverVisibleMemberState(participant.state)
                // Only entries whose server-visible state differs from the previous list are
                // emitted, so previous {a: joined} and next {a: joined, b: invited} yield
                // [{wallet: b, state: invited}]. An address missing from the next list produces no
                // entry.
                if (previousByAddress[address] == nextState) return@forEach
                put(
                    JSONObject()
                        .put("wallet", address)
                        .put("state", nextState),
                )
            }
        }
    }

    private fun serverVisibleMemberState(rawState: String): String {
        // Unrecognised states map to "joined", so "banned" becomes "joined", while " Removed "
        // becomes "removed".
        return when (rawState.trim().lowercase(Locale.US)) {
            "joined", "left", "declined", "removed", "invited" -> rawState.trim().lowercase(Locale.US)
            else -> "joined"
        }
    }

    private suspend fun registerFastFeedGroupIfPossible(
        groupIdentity: WalletGroupAccount0Binding,
        groupId: String,
        lastReceivedSeq: Long,
        signer: (String) -> String,
        sendAuthority: ProcessOwnedSendAuthority? = null,
    ) {
        // A token provider that throws, returns null or returns blank skips registration without
        // any error.
        val devicePublishToken = runCatching {
            deviceTokenProvider()?.trim()?.takeIf(String::isNotEmpty)
        }.getOrNull() ?: return
        val deviceId = deviceIdProvider()
        // The signature covers only action, device_id, group_id and wallet in canonical form, and
        // the signed text must match the server's canonical encoding exactly.
        val canonical = AlneMexGroupsV2CanonicalJson.encode(
            JSONObject()
                .put("action", "register_group")
                .put("device_id", deviceId.trim())
                .put("group_id", groupId.trim())
                .put("wallet", groupIdentity.address),
        )
        // The send authority is checked after the signed text is built and just before the network
        // request, so it applies only when an authority is passed in.
        sendAuthority?.requireCurrent("group_fast_feed_register")
        // Registration failures are ignored.
        runCatching {
            GroupsFastFeedClient().register(
                GroupsFastFeedRegisterRequest(
                    accountAddress = groupIdentity.address,
                    deviceId = deviceId,
                    pushPlatform = "fcm",
                    devicePublishToken = devicePublishToken,
                    subscriptions = listOf(
                        GroupsFastFeedRegistration(
                            groupId = groupId,
                            lastReceivedSeq = lastReceivedSeq,
                        ),
                    ),
                    signature = signer(canonical),
                ),
            )
        }
    }

    companion object
}

data class GroupBlindReconcilePlanSnapshot(
    val groupId: String,
    val participants: List<String>,
    val fromSeq: Long,
    val toSeq: Long,
)

data class GroupRecoverySnapshot(
    val groupId: String,
    val senderDevice: String,
    val keyEpoch: Long,
    val snapshotId: String?,
    val lastRevision: Long,
    val lastInboundCommitSequence: Long?,
    val lastOutboundCommitSequence: Long?,
    val degradedReason: String?,
    val staleStateSemantics: GroupStaleStateSemantics,
    val recoveryState: GroupRecoveryState,
)
