package com.alnemex.android.chat

import android.content.Context
import android.util.Log
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.growth.DirectInviteRecoveryV3IngressClassification
import com.alnemex.android.growth.DirectInviteRecoveryV3IngressClassifier
import com.alnemex.android.growth.GrowthAppGateBridge
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.wallet.WalletRepository
import java.util.concurrent.CancellationException

class ContextualChatSyncer(private val walletRepository: WalletRepository, private val appContext: Context?) {
    private val indexerClient = IndexerChatClient()
    private val kaspaProbeClient = KaspaContextualTxProbeClient()

    private fun mustDeferDirectInviteWithoutWallet(message: IndexerContextualMessage): Boolean {
        val directPayload = IndexerChatClient.contextualPayloadEnvelope(message) ?: return false
        // The classifier gets the UTF-8 bytes of the envelope exactly as received.
        val exactOuterBytes = directPayload.toByteArray(Charsets.UTF_8)
        // A blank sender is passed to the classifier as null, not as an empty string.
        val normalizedSender = message.sender.trim().lowercase().ifEmpty { null }
        val isDirectInviteWire =
            isDirectInviteProtocolWire(
                message = message,
                exactOuter = exactOuterBytes,
                sender = normalizedSender
            )
        // Messages that are not direct-invite wire are never deferred here.
        if (!isDirectInviteWire) {
            return false
        }
        // Any one of these missing defers the message: no installed growth runtime, no context, or
        // no current recovery handle.
        return !GrowthAppGateBridge.hasInstalledRuntime() ||
            appContext == null ||
            walletRepository.directInviteRecoveryV3CurrentHandle() == null
    }

    private fun isDirectInviteProtocolWire(
        message: IndexerContextualMessage,
        exactOuter: ByteArray,
        sender: String?
    ): Boolean {
        val classification = DirectInviteRecoveryV3IngressClassifier.classify(message.alias, exactOuter, sender)
        return classification is DirectInviteRecoveryV3IngressClassification.DirectIntercepted ||
            classification is DirectInviteRecoveryV3IngressClassification.DirectCandidateRetained
    }

    private fun quotedReplyTargetTxId(storedPayload: String?): String? {
        if (storedPayload == null) {
            return null
        }
        // A payload that fails to parse counts as having no reply target.
        val parsed = runCatching { AlneMexChatPayload.parse(storedPayload) }.getOrNull() ?: return null
        if (!parsed.hasReplyReference) {
            return null
        }
        // Trimmed and lowercased before the length check, so padded or upper-case ids still match;
        // any other length yields null.
        return parsed.targetTxId
            ?.trim()
            ?.lowercase()
            ?.takeIf { it.length == 64 }
    }

    private suspend fun directReceiveDecryption(
        message: IndexerContextualMessage,
        wallet: StoredWallet,
        expectedRecipientAddress: String
    ): DirectChatReceiveDecryption? {
        val envelope = IndexerChatClient.contextualPayloadEnvelope(message) ?: return null
        return DirectChatReceiveDecryptor.decrypt(
            walletRepository = walletRepository,
            protocolPayload = envelope,
            binding = DirectChatReceiveDecryptor.contextualBinding(
                localWalletAddress = wallet.address,
                expectedRecipientAddress = expectedRecipientAddress,
                senderAddress = message.sender,
                protocolAlias = message.alias
            )
        )
    }

    private suspend fun fetchContextualMessagesBySenderOrEmpty(
        senderAddress: String,
        alias: String,
        limit: Int
    ): List<IndexerContextualMessage> =
        try {
            indexerClient.fetchContextualMessagesBySender(
                senderAddress = senderAddress,
                alias = alias,
                limit = limit
            )
        } catch (error: CancellationException) {
            // Rethrow cancellation before the generic catch, or a cancelled coroutine would be
            // logged and turned into an empty list instead of stopping.
            throw error
        } catch (error: Exception) {
            // Only the first 16 characters of sender and alias are logged, with "..." always
            // appended.
            Log.w(
                "AlneMexContextualSync",
                "Contextual sync skipped " +
                    "sender=${senderAddress.take(16)}... " +
                    "alias=${alias.take(16)}... " +
                    "error=${error.javaClass.simpleName}: ${error.message.orEmpty()}"
            )
            // On failure this sender is skipped for this pass with no results.
            emptyList()
        }

    private suspend fun fetchRecentContextualMessagesBySenderOrEmpty(
        senderAddress: String,
        limit: Int
    ): List<IndexerContextualMessage> =
        try {
            kaspaProbeClient.fetchRecentContextualMessagesBySender(
                senderAddress = senderAddress,
                limit = limit
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w(
                "AlneMexContextualSync",
                "Contextual probe skipped sender=${senderAddress.take(16)}... " +
                    "error=${error.javaClass.simpleName}: ${error.message.orEmpty()}"
            )
            emptyList()
        }

    private companion object {
        /**
         * Shared by every syncer instance, not per instance.
         */
        private val peerSingleFlight = ContextualPeerSingleFlight()
    }
}
