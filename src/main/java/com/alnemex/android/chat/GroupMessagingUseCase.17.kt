package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.GroupFastFeedJoinRequestEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.fast.FastTextSendUseCase
import com.alnemex.android.groups.GroupsFastFeedJoinRequestPolicy
import com.alnemex.android.groups.GroupsFastFeedJoinRequestSummary
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKeyStore
import com.alnemex.android.wallet.WalletGroupAccount0Binding
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.Locale

class GroupMessagingUseCase(
    private val walletRepository: WalletRepository,
    internal val database: AlneMexDatabase,
    private val syncStateRepository: SyncStateRepository,
    private val fastTextSendUseCase: FastTextSendUseCase? = null
) {

    private suspend fun withEpochDeliveryFields(
        payload: String,
        groupId: String,
        targetAddress: String,
        admissionRequestId: String? = null,
        autoJoin: Boolean = false
    ): String {
        // Without a current epoch key the payload is returned unchanged, so none of the epoch
        // fields, not even targetAddress, are added.
        val epochKey = AlneMexGroupsV2EpochKeyStore(syncStateRepository, database.groupV2EpochKeyDao())
            .currentKey(groupId) ?: return payload
        return JSONObject(payload)
            .put("epochId", epochKey.epochId)
            .put("membershipVersion", epochKey.membershipVersion)
            .put("epochKeyBase64Url", epochKey.keyBase64Url)
            .put("targetAddress", targetAddress)
            .apply {
                // A blank or whitespace-only admission request id is left out entirely rather than
                // written as an empty string.
                admissionRequestId?.trim()?.takeIf { it.isNotEmpty() }?.let { put("admissionRequestId", it) }
                // autoJoin is written only when true, so receivers must read a missing key as
                // false.
                if (autoJoin) put("autoJoin", true)
            }
            .toString()
    }

    internal suspend fun sendInviteViaFast(
        payload: String,
        recipient: String,
        createdAtMillis: Long
    ): Boolean {
        val fastText = fastTextSendUseCase ?: return false
        withAdmittedGroupTransportConversation(recipient, createdAtMillis) { recipientAddress ->
            fastText.sendMessageResult(
                senderAddress = "",
                recipientAddress = recipientAddress,
                message = payload,
                replyToMessageId = null
            )
        }
        // Returns false only when no FastTextSendUseCase was supplied; the value of
        // sendMessageResult is not inspected here.
        return true
    }

    /**
     * Limit is clamped to 1..200 (0 becomes 1, 500 becomes 200). State is trimmed and lowercased
     * the same way toJoinRequestEntity stores it, so lookups match.
     */
    private suspend fun cachedFastFeedJoinRequests(
        groupId: String,
        state: String,
        limit: Int
    ): List<GroupsFastFeedJoinRequestSummary> =
        GroupsFastFeedJoinRequestPolicy.deduplicatedByRequester(
            database.groupFastFeedJoinRequestDao().list(
                groupId.trim(),
                state.trim().lowercase(Locale.US),
                limit.coerceIn(1, 200)
            ).map { it.toJoinRequestSummary() }
        )

    private fun GroupsFastFeedJoinRequestSummary.toJoinRequestEntity(
        groupId: String,
        localUpdatedAtMillis: Long
    ): GroupFastFeedJoinRequestEntity =
        GroupFastFeedJoinRequestEntity(
            groupId = groupId.trim(),
            requestId = requestId.trim(),
            joinCodeId = joinCodeId,
            requesterWallet = requesterWallet,
            requesterDeviceId = requesterDeviceId,
            state = state.trim().lowercase(Locale.US),
            createdAtMillis = createdAtMillis,
            updatedAtMillis = updatedAtMillis,
            joinRequestEventJson = joinRequestEvent.toString(),
            localUpdatedAtMillis = localUpdatedAtMillis,
            canonicalRequestId = canonicalRequestId
        )

    /**
     * A stored event that no longer parses becomes an empty JSONObject, so one bad row cannot fail
     * the whole list.
     */
    private fun GroupFastFeedJoinRequestEntity.toJoinRequestSummary(): GroupsFastFeedJoinRequestSummary =
        GroupsFastFeedJoinRequestSummary(
            requestId = requestId,
            joinCodeId = joinCodeId,
            requesterWallet = requesterWallet,
            requesterDeviceId = requesterDeviceId,
            state = state,
            createdAtMillis = createdAtMillis,
            updatedAtMillis = updatedAtMillis,
            joinRequestEvent = runCatching { JSONObject(joinRequestEventJson) }.getOrElse { JSONObject() },
            canonicalRequestId = canonicalRequestId
        )

    internal fun requireGroupAccount0Binding(): WalletGroupAccount0Binding =
        walletRepository.walletV2GroupAccount0Binding() ?: error("Wallet fehlt.")

    /**
     * Signing that yields no signature throws instead of returning an empty string.
     */
    private fun groupAccount0Signer(binding: WalletGroupAccount0Binding): (String) -> String = { rawMessage: String ->
        walletRepository.signWalletV2GroupRawUtf8(rawMessage, binding.route)?.signatureHex ?: error("Signatur fehlt.")
    }

    private fun requireGroupAccount0Sender(senderAddress: String, binding: WalletGroupAccount0Binding): String =
        binding.requireAccount0Address(senderAddress)

    internal suspend fun loadWallet(binding: WalletGroupAccount0Binding): StoredWallet {
        val wallet = withContext(Dispatchers.IO) { walletRepository.loadStoredWallet() } ?: error("Wallet fehlt.")
        // Only the wallet side is trimmed and lowercased, so the binding's address and
        // publicKeyHex must already be in that form or this check fails.
        check(
            wallet.address.trim().lowercase(Locale.US) == binding.address &&
                wallet.publicKeyHex.trim().lowercase(Locale.US) == binding.publicKeyHex
        ) { "group_account0_binding_changed" }
        return wallet
    }

}
