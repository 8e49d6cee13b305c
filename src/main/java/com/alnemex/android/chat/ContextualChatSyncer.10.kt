package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ContactRequestQuarantineRepository
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.GroupRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.MessageReceiptRepository
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.profile.AlneMexProfileStore
import com.alnemex.android.push.AlneMexPushPostCommitEffectSink
import com.alnemex.android.wallet.WalletRepository
import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref

/**
 * Without appContext, the settings, profile and preferences stores passed on are null; without
 * postCommitEffectSink, follow-up effects run immediately.
 */
class ContextualChatSyncer(
    private val database: AlneMexDatabase,
    private val walletRepository: WalletRepository,
    private val appContext: Context?,
    private val postCommitEffectSink: AlneMexPushPostCommitEffectSink?
) {

    /**
     * Builds a fresh ingestor with new repositories on every call; the three follow-up callbacks
     * go through runOrDeferPostCommitEffect, so with a sink they run only when the sink runs them.
     */
    private fun contextualMessageIngestor(): ContextualMessageLocalIngestor =
        ContextualMessageLocalIngestor(
            context = appContext,
            contactDao = database.let { ContactRepository(it) },
            conversationDao = database.let { ConversationRepository(it) },
            messageDao = database.let { MessageRepository(it) },
            messageReceiptDao = database.let { MessageReceiptRepository(it) },
            contactRequestDao = database.let { ContactRequestRepository(it) },
            contactRequestQuarantineDao = database.let { ContactRequestQuarantineRepository(it) },
            groupDao = database.let { GroupRepository(it) },
            settingsStore = appContext?.let { RelayDataServerSettingsStore(it.applicationContext) },
            profileStore = appContext?.let { AlneMexProfileStore(it.applicationContext) },
            preferencesStore = appContext?.let { ContactChatPreferencesStore(it.applicationContext) },
            archiveAvailableConversationControl = { payload ->
                runOrDeferPostCommitEffect {
                    conversationControlFollowUp(payload)
                }
            },
            prepareLiveAcceptedHandshakeResponse = { payload ->
                prepareLiveAcceptedChainResponse(
                    payload = payload,
                    // Fall back to a fresh conversation when none is stored yet
                    conversation = database.conversationDao().get(payload.conversationId)
                        ?: ConversationEntity(
                            payload.conversationId,
                            payload.peerAddress,
                            null,
                            System.currentTimeMillis(),
                            null
                        ),
                    wallet = walletRepository,
                    database = database,
                    preferencesStore = appContext?.let { ContactChatPreferencesStore(it.applicationContext) }
                )
            },
            updateContactProfile = { payload ->
                runOrDeferPostCommitEffect {
                    stringFollowUp(payload)
                }
            },
            archiveSealedSenderRequest = {
                runOrDeferPostCommitEffect {
                    emptyFollowUp()
                }
            },
            payloadReader = decryptedPayloadReader(walletRepository),
            postCommitEffectSink = postCommitEffectSink
        )

    /**
     * Hands the effect to the sink to run later when one is supplied, and does not run it here;
     * without a sink it runs inline before returning.
     */
    private suspend fun runOrDeferPostCommitEffect(effect: suspend () -> Unit) {
        val sink = postCommitEffectSink
        if (sink != null) {
            sink.defer(effect)
            return
        }
        effect()
    }

    private suspend fun ingestPreparedHandshakes(
        wallet: StoredWallet,
        prepared: PreparedPeerPass,
        alreadyProcessedWithoutStableMessage: Set<String>,
        scopeIsCurrent: () -> Boolean
    ): PreparedIndexerIngestResult {
        // With no handshakes in either direction, this reports zero imports and no processed IDs,
        // without building any repositories.
        if (prepared.incomingHandshakes.isEmpty() && prepared.outgoingHandshakes.isEmpty()) {
            return PreparedIndexerIngestResult(0, emptySet())
        }
        // One instance is given both to the ingestor and to each ingestIfNeeded call.
        val messageRepository = MessageRepository(database)
        val ingestor = IndexerHandshakeLocalIngestor(
            contactDao = ContactRepository(database),
            contactRequestDao = ContactRequestRepository(database),
            conversationDao = ConversationRepository(database),
            messageDao = messageRepository,
            walletRepository = walletRepository,
            preferencesStore = appContext?.let { ContactChatPreferencesStore(it.applicationContext) }
        )
        // Shared by both loops and returned as is, so it lists what this pass handled across
        // inbound and outbound, in insertion order.
        val processedByThisPass = LinkedHashSet<String>()
        // Incremented by ingestIfNeeded for each imported message
        val importedMessages = Ref.IntRef()
        // Inbound handshakes are handled before outbound ones; both loops share the same set and
        // counter.
        prepared.incomingHandshakes.forEach { handshake ->
            ingestIfNeeded(
                scopeIsCurrent,
                messageRepository,
                alreadyProcessedWithoutStableMessage,
                processedByThisPass,
                importedMessages,
                ingestor,
                wallet,
                prepared,
                handshake,
                "inbound"
            )
        }
        prepared.outgoingHandshakes.forEach { handshake ->
            ingestIfNeeded(
                scopeIsCurrent,
                messageRepository,
                alreadyProcessedWithoutStableMessage,
                processedByThisPass,
                importedMessages,
                ingestor,
                wallet,
                prepared,
                handshake,
                "outbound"
            )
        }
        // The count covers both directions together.
        return PreparedIndexerIngestResult(importedMessages.element, processedByThisPass)
    }

}
