package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.wallet.WalletRepository
import java.util.Locale
import kotlin.jvm.internal.Ref

class ContextualChatSyncer(
    private val database: AlneMexDatabase,
    private val walletRepository: WalletRepository,
    private val appContext: Context? = null
) {
    private suspend fun ingestPreparedHandshakesIfNeeded(
        scopeIsCurrent: () -> Boolean,
        messageRepo: MessageRepository,
        alreadyProcessedIndexerTxIds: Set<String>,
        processedIndexerTxIds: MutableSet<String>,
        ingestedCount: Ref.IntRef,
        ingestor: IndexerHandshakeLocalIngestor,
        wallet: StoredWallet,
        prepared: PreparedPeerPass,
        handshake: IndexerHandshake,
        source: String
    ) {
        requirePeerScopeCurrent(scopeIsCurrent)
        // Trimmed and lowercased with Locale.US so the same txId in different case or with stray
        // whitespace matches one set entry.
        val txId = handshake.txId.trim().lowercase(Locale.US)
        // Covers both earlier passes and this pass. The repository gets the final say on whether
        // to process.
        val alreadyProcessed = txId in alreadyProcessedIndexerTxIds || txId in processedIndexerTxIds
        if (!messageRepo.shouldProcessIndexerControlTxId(txId, alreadyProcessed)) return
        ingestedCount.element += ingestor.ingest(
            handshake = handshake,
            recipientAddress = wallet.address,
            source = source,
            peerHint = prepared.peerAddress
        )
        // Checked again after the suspending ingest, so a txId is recorded as processed only while
        // the scope is still current.
        requirePeerScopeCurrent(scopeIsCurrent)
        // Recorded even when ingest adds nothing, so a later call in this pass sees it as already
        // processed.
        processedIndexerTxIds += txId
    }

    private suspend fun ingestPreparedPayments(
        wallet: StoredWallet,
        prepared: PreparedPeerPass,
        alreadyProcessedIndexerTxIds: Set<String>,
        scopeIsCurrent: () -> Boolean
    ): PreparedIndexerIngestResult {
        // With no payments in either direction, no repositories are built and an empty result is
        // returned.
        if (prepared.incomingPayments.isEmpty() && prepared.outgoingPayments.isEmpty()) {
            return PreparedIndexerIngestResult(0, emptySet())
        }

        val messageRepository = MessageRepository(database)
        val ingestor = IndexerPaymentLocalIngestor(
            contactRepo = ContactRepository(database),
            conversationRepo = ConversationRepository(database),
            messageRepo = messageRepository,
            walletRepository = walletRepository,
            chatPreferences = appContext?.let { ContactChatPreferencesStore(it.applicationContext) }
        )
        // Insertion order is kept, so incoming txIds come before outgoing ones in the result.
        val processedIndexerTxIds = linkedSetOf<String>()
        // Shared mutable counter so the helper can add to the total across calls.
        val ingestedCount = Ref.IntRef()
        prepared.incomingPayments.forEach { payment ->
            ingestPreparedPaymentsIfNeeded(
                scopeIsCurrent = scopeIsCurrent,
                messageRepository = messageRepository,
                alreadyProcessedIndexerTxIds = alreadyProcessedIndexerTxIds,
                processedIndexerTxIds = processedIndexerTxIds,
                ingestedCount = ingestedCount,
                ingestor = ingestor,
                wallet = wallet,
                payment = payment,
                source = "inbound"
            )
        }
        // Runs after the incoming loop. A txId in both lists reaches the repository check a second
        // time with alreadyProcessed true.
        prepared.outgoingPayments.forEach { payment ->
            ingestPreparedPaymentsIfNeeded(
                scopeIsCurrent,
                messageRepository,
                alreadyProcessedIndexerTxIds,
                processedIndexerTxIds,
                ingestedCount,
                ingestor,
                wallet,
                payment,
                "outbound"
            )
        }
        return PreparedIndexerIngestResult(ingestedCount.element, processedIndexerTxIds)
    }

    private suspend fun ingestPreparedPaymentsIfNeeded(
        scopeIsCurrent: () -> Boolean,
        messageRepository: MessageRepository,
        alreadyProcessedIndexerTxIds: Set<String>,
        processedIndexerTxIds: MutableSet<String>,
        ingestedCount: Ref.IntRef,
        ingestor: IndexerPaymentLocalIngestor,
        wallet: StoredWallet,
        payment: IndexerPayment,
        source: String
    ) {
        requirePeerScopeCurrent(scopeIsCurrent)
        // Trimmed and lowercased with Locale.US so the same txId in different case or with stray
        // whitespace matches one set entry.
        val txId = payment.txId.trim().lowercase(Locale.US)
        val alreadyProcessed = txId in alreadyProcessedIndexerTxIds || txId in processedIndexerTxIds
        if (!messageRepository.shouldProcessIndexerControlTxId(txId, alreadyProcessed)) return
        ingestedCount.element += ingestor.ingest(
            payment = payment,
            recipientAddress = wallet.address,
            source = source
        )
        // Checked again after the suspending ingest, so a txId is recorded as processed only while
        // the scope is still current.
        requirePeerScopeCurrent(scopeIsCurrent)
        processedIndexerTxIds += txId
    }

    private suspend fun hasStableMessage(txId: String): Boolean {
        return MessageRepository(database).hasStableMessageForIndexerTxId(txId)
    }

    private fun contextualRouting(
        wallet: StoredWallet,
        contacts: List<ContactEntity>,
        conversations: List<ConversationEntity>
    ): ContextualRouting {
        val aliases = mutableListOf<String>()
        val aliasTargets = mutableMapOf<String, String>()
        val canonicalTargets = mutableMapOf<String, String>()
        val canonicalQueries = mutableListOf<IndexerContextualQuery>()
        val peers = linkedSetOf<String>()

        // Conversations go first and contacts second. For the same alias, a contact's target
        // overwrites a conversation's in aliasTargets.
        conversations.forEach { conversation ->
            addPeer(peers, conversation.peerAddress)
            addKasiaAlias(aliases, aliasTargets, conversation.alias, conversation.peerAddress)
            addCanonicalModern(wallet, canonicalTargets, canonicalQueries, aliases, aliasTargets, conversation.peerAddress)
        }
        contacts.forEach { contact ->
            addPeer(peers, contact.address)
            addKasiaAlias(aliases, aliasTargets, contact.alias, contact.address)
            addCanonicalModern(wallet, canonicalTargets, canonicalQueries, aliases, aliasTargets, contact.address)
        }

        // The same peer can appear as both a conversation and a contact, so aliases and queries
        // are deduplicated. Peers keep their first-seen order.
        return ContextualRouting(
            aliases = aliases.distinct(),
            aliasTargets = aliasTargets,
            canonicalTargets = canonicalTargets,
            canonicalQueries = canonicalQueries.distinct(),
            peers = peers.toList()
        )
    }

    private fun addPeer(peers: MutableSet<String>, address: String?) {
        // Null or blank addresses are dropped. Case is kept, so the same address in two casings
        // gives two peers.
        val normalized = address?.trim()?.takeIf { it.isNotEmpty() } ?: return
        // Only addresses with a kaspa: or kaspatest: prefix, in any case, count as peers.
        if (normalized.startsWith("kaspa:", ignoreCase = true) ||
            normalized.startsWith("kaspatest:", ignoreCase = true)
        ) {
            peers += normalized
        }
    }

    private fun addAlias(
        aliases: MutableList<String>,
        targets: MutableMap<String, String>,
        alias: String?,
        target: String? = null
    ) {
        val trimmed = alias?.trim()?.takeIf { it.isNotEmpty() } ?: return
        aliases += trimmed
        // A null target still lists the alias, just without a mapping.
        target?.let { targets[trimmed] = it }
    }

    private fun addKasiaAlias(
        aliases: MutableList<String>,
        aliasTargets: MutableMap<String, String>,
        alias: String?,
        target: String? = null
    ) {
        addAlias(aliases, aliasTargets, ContextualAliasPolicy.kasiaBaseAliasOrNull(alias), target)
    }

    private fun addCanonicalModern(
        wallet: StoredWallet,
        canonicalTargets: MutableMap<String, String>,
        canonicalQueries: MutableList<IndexerContextualQuery>,
        aliases: MutableList<String>,
        aliasTargets: MutableMap<String, String>,
        peer: String?
    ) {
        ContextualAliasPolicy.canonicalModernRouteRegistrationAliases(
            counterpartyAddress = peer,
            currentWalletAddress = wallet.address
        ).forEach { registrationAlias ->
            addAlias(aliases, aliasTargets, registrationAlias, peer)
            // Maps the alias to this wallet's own address, while aliasTargets maps the same alias
            // to the peer.
            canonicalTargets[registrationAlias] = wallet.address
            canonicalQueries += IndexerContextualQuery(
                target = peer,
                index = registrationAlias
            )
        }
    }

}
