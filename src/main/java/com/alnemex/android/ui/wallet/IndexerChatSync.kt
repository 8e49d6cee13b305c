/*
 * Copies one indexer snapshot into the local chat database for the current wallet, then runs a
 * contextual sync over known peers. Transactions go through four passes in a fixed order: inbound
 * handshakes, outbound handshakes, inbound payments, then outbound payments. In each pass a
 * transaction id is normalized and checked against the wallet's processed-id set, and the message
 * repository makes the final decision on it. Each transaction that is handled goes to a local
 * ingestor, and its id is added to both the in-memory set and a batch. The batch is written once
 * after all four passes, and only then does the contextual peer sync run.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.chat.ContextualChatSyncer
import com.alnemex.android.chat.IndexerChatClient
import com.alnemex.android.chat.IndexerChatSnapshot
import com.alnemex.android.chat.IndexerHandshake
import com.alnemex.android.chat.IndexerHandshakeLocalIngestor
import com.alnemex.android.chat.IndexerPayment
import com.alnemex.android.chat.IndexerPaymentLocalIngestor
import com.alnemex.android.chat.IndexerHandshakeBindingPolicy
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.db.ProcessedIndexerTxRepository
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Reports results through the IntRef arguments. inserted is added to, while contextualFetched and
 * observedAliases are overwritten, and only when the contextual sync is reached.
 */
internal suspend fun syncIndexerChat(
    database: AlneMexDatabase,
    currentWallet: WalletSummary,
    snapshot: IndexerChatSnapshot,
    walletRepository: WalletRepository,
    appContext: Context,
    indexerChatClient: IndexerChatClient,
    inserted: Ref.IntRef,
    contextualFetched: Ref.IntRef,
    observedAliases: Ref.IntRef,
    contactRepository: ContactRepository,
    contactRequestRepository: ContactRequestRepository,
    conversationRepository: ConversationRepository,
    messageRepository: MessageRepository,
    contactPreferencesStore: ContactChatPreferencesStore,
) {
    val processedIndexerTxRepository = ProcessedIndexerTxRepository(database)
    // The persisted ids are loaded once and kept mutable, so an id handled earlier in this run is
    // seen by later passes. For example, a txId listed as both an inbound handshake and an inbound
    // payment goes to the handshake ingestor, because handshakes run first.
    val processedControlIds = processedIndexerTxRepository
        .processedTxIds(currentWallet.address)
        .toMutableSet()
    // Holds only the ids newly handled in this run, in insertion order, so markProcessed receives
    // these and not the ids loaded at startup.
    val processedControlBatch = linkedSetOf<String>()

    // A handshake that the binding policy rejects for this address and direction is skipped
    // without being recorded, so a later sync will check it again.
    snapshot.incomingHandshakes.forEach { tx ->
        if (IndexerHandshakeBindingPolicy.bind(tx, currentWallet.address, "inbound") == null) {
            return@forEach
        }
        if (processedControlIds.shouldProcessControl(messageRepository, tx.txId)) {
            inserted.element += ingestIndexerHandshake(
                tx = tx,
                currentAddress = currentWallet.address,
                direction = "inbound",
                contactRepository = contactRepository,
                contactRequestRepository = contactRequestRepository,
                conversationRepository = conversationRepository,
                messageRepository = messageRepository,
                walletRepository = walletRepository,
                contactPreferencesStore = contactPreferencesStore,
            )
            // The id is recorded whatever count the ingestor returns, so a handshake that inserts
            // nothing is still marked as processed.
            processedControlIds.recordProcessedControl(processedControlBatch, tx.txId)
        }
    }
    snapshot.outgoingHandshakes.forEach { tx ->
        if (IndexerHandshakeBindingPolicy.bind(tx, currentWallet.address, "outbound") == null) {
            return@forEach
        }
        if (processedControlIds.shouldProcessControl(messageRepository, tx.txId)) {
            inserted.element += ingestIndexerHandshake(
                tx = tx,
                currentAddress = currentWallet.address,
                direction = "outbound",
                contactRepository = contactRepository,
                contactRequestRepository = contactRequestRepository,
                conversationRepository = conversationRepository,
                messageRepository = messageRepository,
                walletRepository = walletRepository,
                contactPreferencesStore = contactPreferencesStore,
            )
            processedControlIds.recordProcessedControl(processedControlBatch, tx.txId)
        }
    }
    // Payments get no binding-policy check; the only filter is the processed-id decision.
    snapshot.incomingPayments.forEach { tx ->
        if (processedControlIds.shouldProcessControl(messageRepository, tx.txId)) {
            inserted.element += ingestIndexerPayment(
                tx = tx,
                currentAddress = currentWallet.address,
                direction = "inbound",
                contactRepository = contactRepository,
                conversationRepository = conversationRepository,
                messageRepository = messageRepository,
                walletRepository = walletRepository,
                contactPreferencesStore = contactPreferencesStore,
            )
            processedControlIds.recordProcessedControl(processedControlBatch, tx.txId)
        }
    }
    snapshot.outgoingPayments.forEach { tx ->
        if (processedControlIds.shouldProcessControl(messageRepository, tx.txId)) {
            inserted.element += ingestIndexerPayment(
                tx = tx,
                currentAddress = currentWallet.address,
                direction = "outbound",
                contactRepository = contactRepository,
                conversationRepository = conversationRepository,
                messageRepository = messageRepository,
                walletRepository = walletRepository,
                contactPreferencesStore = contactPreferencesStore,
            )
            processedControlIds.recordProcessedControl(processedControlBatch, tx.txId)
        }
    }
    // The batch is persisted in a single call after all passes. If an ingest throws before this
    // line, nothing from this run is marked.
    processedIndexerTxRepository.markProcessed(currentWallet.address, processedControlBatch)
    // Contextual chat sync runs only for known peers (contacts + existing conversations)
    val storedWallet = walletRepository.loadStoredWallet() ?: return
    val contacts = database.contactDao().listContacts()
    val conversations = database.conversationDao().listConversations()
    val syncer = ContextualChatSyncer(
        database = database,
        walletRepository = walletRepository,
        appContext = appContext,
        indexerClient = indexerChatClient,
    )
    // The full contact list and the full conversation list are passed, and the syncer picks which
    // peers to fetch.
    val result = syncer.syncKnownPeers(storedWallet, contacts, conversations)
    inserted.element += result.inserted
    // Assigned rather than added, so these counters report only this contextual run.
    contextualFetched.element = result.fetched
    observedAliases.element = result.observedAliases
}

/**
 * Normalizes the id with trim and lowercase under Locale.US, so " AbC " and "abc" count as the
 * same id. The local set only supplies the wasProcessedControl flag, and the repository's answer
 * decides.
 */
private suspend fun MutableSet<String>.shouldProcessControl(
    messageRepository: MessageRepository,
    controlTxId: String,
): Boolean = messageRepository.shouldProcessIndexerControlTxId(
    txId = controlTxId.trim().lowercase(Locale.US),
    wasProcessedControl = contains(controlTxId.trim().lowercase(Locale.US)),
)

/**
 * An id that is blank after trimming is never recorded in the set or the batch.
 */
private fun MutableSet<String>.recordProcessedControl(
    processedControlBatch: MutableSet<String>,
    controlTxId: String,
) {
    val normalized = controlTxId.trim().lowercase(Locale.US)
    if (normalized.isEmpty()) {
        return
    }
    add(normalized)
    processedControlBatch.add(normalized)
}

/**
 * Builds a fresh ingestor for each handshake and returns the row count it reports as inserted.
 */
private suspend fun ingestIndexerHandshake(
    tx: IndexerHandshake,
    currentAddress: String,
    direction: String,
    contactRepository: ContactRepository,
    contactRequestRepository: ContactRequestRepository,
    conversationRepository: ConversationRepository,
    messageRepository: MessageRepository,
    walletRepository: WalletRepository,
    contactPreferencesStore: ContactChatPreferencesStore,
): Int = IndexerHandshakeLocalIngestor(
    contactRepository = contactRepository,
    contactRequestRepository = contactRequestRepository,
    conversationRepository = conversationRepository,
    messageRepository = messageRepository,
    walletRepository = walletRepository,
    contactPreferencesStore = contactPreferencesStore,
).ingest(handshake = tx, walletAddress = currentAddress, direction = direction)

/**
 * Works like the handshake helper, but the payment ingestor takes no contact-request repository.
 */
private suspend fun ingestIndexerPayment(
    tx: IndexerPayment,
    currentAddress: String,
    direction: String,
    contactRepository: ContactRepository,
    conversationRepository: ConversationRepository,
    messageRepository: MessageRepository,
    walletRepository: WalletRepository,
    contactPreferencesStore: ContactChatPreferencesStore,
): Int = IndexerPaymentLocalIngestor(
    contactRepository = contactRepository,
    conversationRepository = conversationRepository,
    messageRepository = messageRepository,
    walletRepository = walletRepository,
    contactPreferencesStore = contactPreferencesStore,
).ingest(payment = tx, walletAddress = currentAddress, direction = direction)
