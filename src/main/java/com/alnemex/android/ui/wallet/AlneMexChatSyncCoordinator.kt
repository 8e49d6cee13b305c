/*
 * Turns chat sync decisions into background work for the active wallet and reports progress
 * through shared UI state. Callers push the current wallet, open conversation, conversations and
 * contacts into updateSnapshot, and runDecision later reads that snapshot to start any mix of a
 * full indexer sync, a per-peer incremental sync, a pending read-receipt sync and an outbox
 * broadcast. The loading flags in workUiState act as gates: work that finds a flag set is refused
 * or merged into pendingDecision through ChatSyncBacklogPolicy. Incremental runs are tied to a
 * wallet through chatIncrementalSyncRuntime, so a run that is superseded or outlived by a wallet
 * switch reports false. The class also serves as a predicate on conversations that tells whether a
 * peer takes the Kasia-compatible route.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.util.Log

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.chat.ContextualChatSyncer
import com.alnemex.android.chat.PendingOutboundReceiptSyncer
import com.alnemex.android.chat.refreshAfterContextualAliasSync
import com.alnemex.android.db.DiagnosticLogSanitizer
import com.alnemex.android.chat.IndexerChatClient
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary

import java.util.Locale
import kotlin.jvm.internal.Ref
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Implements (ConversationEntity) -> Boolean so it can be passed wherever a conversation predicate
 * is expected; invoke answers usesKasiaCompatibleRoute for the conversation's peer.
 */
internal class AlneMexChatSyncCoordinator(
    context: Context,
    private val database: AlneMexDatabase,
    private val walletRepository: WalletRepository,
    private val indexerChatClient: IndexerChatClient,
    private val scope: CoroutineScope,
    private val workUiState: AlneMexWorkUiState,
    private val chatOutboxUiCoordinator: ChatOutboxUiCoordinator,
    private val diagnosticLogRepository: DiagnosticLogRepository
) : (ConversationEntity) -> Boolean {
    /**
     * Only the application context is kept, so long-running syncs and preference lookups never
     * hold on to whatever shorter-lived context was passed in.
     */
    val appContext: Context = context.applicationContext
    /**
     * These repositories all share the one database and are handed unchanged to every full indexer
     * sync.
     */
    private val contactRepository = ContactRepository(database)
    private val contactRequestRepository = ContactRequestRepository(database)
    private val conversationRepository = ConversationRepository(database)
    private val messageRepository = MessageRepository(database)
    /**
     * One instance serves every call of nextNoPushOverviewPeerBatch.
     */
    private val noPushOverviewPeerRotation = NoPushOverviewPeerRotation()
    /**
     * runDecision completes this gate for a decision's broad catch-up wallet: with false when the
     * wallet does not match or no incremental sync runs, otherwise with the outcome of the
     * incremental sync.
     */
    val broadResumeCatchupGate = ChatBroadResumeCatchupGate(appContext)
    /**
     * Ties incremental runs to a wallet. A run is captured, attached, checked with isCurrent or
     * requireCurrent, and completed, and a target sync can ask it to give way through
     * prioritizeTarget.
     */
    val chatIncrementalSyncRuntime = ChatIncrementalSyncRuntime()
    /**
     * Compose state, so the UI recomposes when a deferred decision is queued. Besides
     * updatePendingDecision, only runDecision writes it, and it does so by merging instead of
     * overwriting.
     */
    var pendingDecision by mutableStateOf<ChatSyncDecision?>(null)
        private set
    /**
     * Volatile because completion handlers and IO coroutines read these fields off the thread that
     * calls updateSnapshot.
     */
    @Volatile private var activeWalletAddress: String? = null
    @Volatile private var snapshot = AlneMexChatSyncSnapshot()
    /**
     * Rebuilt on every updateSnapshot. Contact addresses are kept as stored, while address-only
     * peers are trimmed and lowercased with Locale.US, so " AbC " becomes "abc" in the set.
     */
    @Volatile var effectKey = AlneMexChatSyncEffectKey(
        walletAddress = null,
        selectedConversationId = null,
        selectedConversationPeerAddress = null,
        contactPeerAddresses = emptyList(),
        addressOnlyPeerAddresses = emptySet()
    )
        private set

    /**
     * These read the shared flags that runDecision consults before it starts any work.
     */
    fun isChatSyncLoading(): Boolean = workUiState.isChatSyncLoading

    fun isPendingReceiptSyncLoading(): Boolean = workUiState.isPendingReceiptSyncLoading

    fun isOutboxBroadcasting(): Boolean = workUiState.isOutboxBroadcasting

    fun updateSnapshot(
        wallet: WalletSummary?,
        selectedConversation: ConversationEntity?,
        conversations: List<ConversationEntity>,
        contacts: List<ContactEntity>
    ) {
        // Written first, so an incremental run captured for an earlier wallet stops passing
        // isCurrent once the wallet changes.
        activeWalletAddress = wallet?.address
        snapshot = AlneMexChatSyncSnapshot(
            wallet = wallet,
            selectedConversation = selectedConversation,
            conversations = conversations,
            contacts = contacts
        )
        effectKey = AlneMexChatSyncEffectKey(
            walletAddress = wallet?.address,
            selectedConversationId = selectedConversation?.id,
            selectedConversationPeerAddress = selectedConversation?.peerAddress,
            contactPeerAddresses = contacts.map { it.address },
            addressOnlyPeerAddresses = contacts
                .asSequence()
                .filter { it.connectionKind == ContactConnectionKind.AddressOnly }
                .map { it.address.trim().lowercase(Locale.US) }
                .toSet()
        )
    }

    fun updatePendingDecision(decision: ChatSyncDecision?) {
        pendingDecision = decision
    }

    /**
     * First looks in the snapshot for an address-only contact whose trimmed address matches the
     * trimmed peer regardless of case. Only when none matches does it load the peer's saved chat
     * preferences.
     */
    fun usesKasiaCompatibleRoute(peerAddress: String): Boolean {
        val contact = snapshot.contacts.firstOrNull {
            it.connectionKind == ContactConnectionKind.AddressOnly &&
                it.address.trim().equals(peerAddress.trim(), ignoreCase = true)
        }
        return contact != null || contactPrefersKasiaCompatibleRoute(appContext, peerAddress)
    }

    override fun invoke(conversation: ConversationEntity): Boolean = usesKasiaCompatibleRoute(conversation.peerAddress)

    fun showUnsupportedKasiaPayloadOverlay(conversation: ConversationEntity) {
        // The eventId is taken from the clock on every call, so showing the overlay twice for the
        // same conversation still yields two distinct states.
        workUiState.chatIssueOverlay = ChatIssueOverlayState(
            conversationId = conversation.id,
            kind = ChatIssueOverlayKind.UnsupportedKasiaPayload,
            eventId = System.currentTimeMillis()
        )
        logDiagnostic(
            level = "INFO",
            category = "chat",
            event = "unsupported_casia_payload_overlay_shown",
            conversationId = conversation.id,
            details = "peer=${conversation.peerAddress.take(24)}"
        )
    }

    /**
     * Callers treat true as a stop. The overlay is shown as a side effect only in that case.
     */
    fun blocksUnsupportedKasiaPayload(conversation: ConversationEntity): Boolean {
        return if (!usesKasiaCompatibleRoute(conversation.peerAddress)) {
            false
        } else {
            showUnsupportedKasiaPayloadOverlay(conversation)
            true
        }
    }

    fun nextNoPushOverviewPeerBatch(): List<String> {
        // Read once, so both recency lists and the wallet address come from the same snapshot even
        // if updateSnapshot runs concurrently.
        val state = snapshot
        return noPushOverviewPeerRotation.nextBatch(
            walletAddress = state.wallet?.address,
            conversationPeersByRecency = state.conversations
                .sortedByDescending { it.lastMessageAtMillis ?: it.createdAtMillis }
                .map { it.peerAddress },
            contactPeersByRecency = state.contacts
                .sortedByDescending { it.updatedAtMillis }
                .map { it.address }
        )
    }

    fun logDiagnostic(
        level: String,
        category: String,
        event: String,
        conversationId: String? = null,
        messageId: Long? = null,
        txId: String? = null,
        details: String? = null
    ) {
        // Fire-and-forget: returns at once, and because each entry is a separate IO launch,
        // entries may reach the repository out of call order.
        scope.launch(Dispatchers.IO) {
            diagnosticLogRepository.log(
                level = level,
                category = category,
                event = event,
                conversationId = conversationId,
                messageId = messageId,
                txId = txId,
                details = details
            )
        }
    }

    private fun syncIndexerChats(
        currentSnapshot: AlneMexChatSyncSnapshot,
        scope: CoroutineScope,
        onCompleted: ((Boolean) -> Unit)? = null
    ) {
        // The loading flag is passed as a value read now. launchIndexerChatSync checks it and then
        // owns it through setSyncInProgress.
        launchIndexerChatSync(
            wallet = currentSnapshot.wallet,
            isSyncInProgress = workUiState.isChatSyncLoading,
            scope = scope,
            context = appContext,
            database = database,
            walletRepository = walletRepository,
            indexerChatClient = indexerChatClient,
            contacts = currentSnapshot.contacts,
            conversations = currentSnapshot.conversations,
            contactRepository = contactRepository,
            contactRequestRepository = contactRequestRepository,
            conversationRepository = conversationRepository,
            messageRepository = messageRepository,
            setSyncInProgress = { workUiState.isChatSyncLoading = it },
            setSyncStatus = { workUiState.chatSyncStatus = it },
            onCompleted = onCompleted
        )
    }

    private fun syncIncrementalIndexerChats(
        currentSnapshot: AlneMexChatSyncSnapshot,
        decision: ChatSyncDecision,
        scope: CoroutineScope,
        onCompleted: (Boolean) -> Unit
    ) {
        // Any sync holding the loading flag, full or incremental, makes this call report false
        // without doing work.
        if (workUiState.isChatSyncLoading) {
            onCompleted(false)
            return
        }
        val walletAddress = currentSnapshot.wallet?.address
        if (walletAddress == null) {
            onCompleted(false)
            return
        }
        val selectedPeer = currentSnapshot.selectedConversation?.peerAddress
        // The target peers are trimmed, emptied of blanks and deduplicated regardless of case,
        // keeping the first spelling. For example, [" Ab ", "ab", ""] becomes ["Ab"].
        val targets = buildList {
            decision.targetPeerAddress?.let { add(it) }
            addAll(decision.additionalTargetPeerAddresses)
        }
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinctBy { it.lowercase(Locale.US) }
        // An explicit list is capped at two peers after deduplication. A non-null but empty list
        // still replaces the computed selection.
        val explicitIncrementalPeers = decision.explicitIncrementalPeerAddresses
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.distinctBy { it.lowercase(Locale.US) }
            ?.take(2)
        // Target-only decisions check just their targets. Otherwise the explicit list is used, or
        // else the computed recent peers (by default 6 conversations and 2 contacts) followed by
        // the additional targets exactly as given.
        val peerAddresses = if (decision.targetOnly) {
            targets
        } else {
            explicitIncrementalPeers ?: (incrementalChatSyncPeers(
                preferredPeerAddress = decision.targetPeerAddress,
                selectedPeerAddress = selectedPeer,
                conversations = currentSnapshot.conversations,
                contacts = currentSnapshot.contacts,
                maxRecentPeers = decision.recentPeerLimit ?: 6,
                maxContacts = decision.recentContactLimit ?: 2
            ) + decision.additionalTargetPeerAddresses)
        }
        // isCurrent needs two things at once: the captured run is still the runtime's current one,
        // and the active wallet still equals this wallet, ignoring case.
        val controlledScope = chatIncrementalSyncRuntime.capture(walletAddress)
        val isCurrent = {
            chatIncrementalSyncRuntime.isCurrent(controlledScope) &&
                activeWalletAddress.equals(walletAddress, ignoreCase = true)
        }
        // Atomic because the job body sets it while the completion handler, possibly on another
        // thread, reads it.
        val syncCompletedSuccessfully = AtomicBoolean(false)
        // Started lazily so the runtime can accept or refuse the job before any of its code runs.
        // A refused job is cancelled unstarted, so its body never executes.
        val syncJob = scope.launch(start = CoroutineStart.LAZY) {
            workUiState.chatSyncStatus = null
            var checkedContacts = 0
            var readEntries = 0
            var newEntries = 0
            var lastCheckedPeerAddress: String? = null
            try {
                // Currency is rechecked before, after and around each peer, so a superseded run
                // stops between peers instead of finishing the list.
                chatIncrementalSyncRuntime.requireCurrent(controlledScope)
                val sendingPeer = decision.targetPeerAddress?.trim()?.takeIf { it.isNotEmpty() }
                val chatSyncer = ContextualChatSyncer(database, walletRepository, appContext, indexerChatClient)
                withContext(Dispatchers.IO) {
                    peerAddresses.forEach { peerAddress ->
                        chatIncrementalSyncRuntime.requireCurrent(controlledScope)
                        val result = try {
                            // Only the peer named as the decision's target gets a time limit. If
                            // it times out, the result is null and the loop goes on to the next
                            // peer.
                            if (sendingPeer != null && peerAddress.equals(sendingPeer, ignoreCase = true)) {
                                withTimeoutOrNull(SENDING_INCREMENTAL_CHAT_SYNC_PEER_TIMEOUT_MS) {
                                    chatSyncer.checkContactNow(
                                        walletAddress = walletAddress,
                                        contactAddress = peerAddress
                                    )
                                }
                            } else {
                                chatSyncer.checkContactNow(
                                    walletAddress = walletAddress,
                                    contactAddress = peerAddress
                                )
                            }
                        } catch (error: CancellationException) {
                            throw error
                        } catch (t: Throwable) {
                            chatIncrementalSyncRuntime.requireCurrent(controlledScope)
                            Log.w("AlneMexChatSync", "Incremental chat peer check skipped for $peerAddress: ${t.message}")
                            null
                        }
                        chatIncrementalSyncRuntime.requireCurrent(controlledScope)
                        lastCheckedPeerAddress = peerAddress
                        // Null results, from a timeout or a failure, are not counted. With three
                        // peers of which one times out, checkedContacts ends at 2.
                        if (result != null) {
                            checkedContacts += 1
                            readEntries += result.fetched
                            newEntries += result.inserted
                        }
                    }
                }
                chatIncrementalSyncRuntime.requireCurrent(controlledScope)
                // Set only after the final currency check, so a run superseded after its last peer
                // still reports false.
                syncCompletedSuccessfully.set(true)
                // If no peer returned a result, a short "no current contacts" message is shown
                // instead of the counts.
                workUiState.chatSyncStatus = if (checkedContacts == 0) {
                    alnemexText("Inkrementeller Sync: keine aktuellen Kontakte.")
                } else {
                    alnemexText(
                        "Inkrementeller Sync: %d Kontakte geprueft, %d Eintraege gelesen, %d neu, %d gedrosselt.",
                        checkedContacts,
                        readEntries,
                        newEntries,
                        0
                    )
                }
            } catch (error: CancellationException) {
                throw error
            } catch (t: Throwable) {
                Log.w("AlneMexChatSync", "Incremental chat sync failed: ${t.message}", t)
                workUiState.chatSyncStatus = localizedUiError(t, "Inkrementeller Chat-Sync fehlgeschlagen.")
            }
        }
        // attach marks non-target-only runs as broad. If attach refuses, the job is cancelled and
        // the caller gets false, and the loading flag is never touched.
        if (!chatIncrementalSyncRuntime.attach(controlledScope, syncJob, broad = !decision.targetOnly)) {
            syncJob.cancel()
            onCompleted(false)
            return
        }
        // The flag is raised only after attach accepted the job, and it is cleared solely by the
        // completion handler, which also runs on cancellation.
        workUiState.isChatSyncLoading = true
        syncJob.invokeOnCompletion {
            // Currency is read before runtime.complete is called for this job. The caller gets
            // true only if the body succeeded and the run and wallet were still current at the
            // end.
            val isStillCurrent = isCurrent()
            chatIncrementalSyncRuntime.complete(controlledScope, syncJob)
            workUiState.isChatSyncLoading = false
            onCompleted(syncCompletedSuccessfully.get() && isStillCurrent)
        }
        // Started only after attaching, raising the flag and installing the handler, so the body
        // always runs under a raised flag.
        syncJob.start()
    }

    private fun syncPendingOutboundReceipts(
        currentSnapshot: AlneMexChatSyncSnapshot,
        reason: String?,
        allowRetry: Boolean,
        preferredPeerAddress: String?,
        scope: CoroutineScope
    ) {
        // As with the full sync, the flag is passed as a value read now and then owned by the
        // launcher through setLoading.
        launchPendingOutboundReceiptSync(
            wallet = currentSnapshot.wallet,
            isLoading = workUiState.isPendingReceiptSyncLoading,
            reason = reason,
            allowRetry = allowRetry,
            preferredPeerAddress = preferredPeerAddress,
            scope = scope,
            context = appContext,
            database = database,
            walletRepository = walletRepository,
            indexerChatClient = indexerChatClient,
            logDiagnostic = ::logDiagnostic,
            setLoading = { workUiState.isPendingReceiptSyncLoading = it },
            setStatus = { workUiState.chatSyncStatus = it }
        )
    }

    fun runDecision(
        decision: ChatSyncDecision,
        onCompleted: ((Boolean) -> Unit)? = null,
        executionScope: CoroutineScope = this.scope
    ) {
        // Read once, so every kind of work this decision starts sees the same wallet,
        // conversations and contacts.
        val currentSnapshot = snapshot
        val broadResumeCatchupWallet = decision.broadCatchupWalletAddress
        // If the decision names a catch-up wallet that is not the current one, it fails at once.
        // This also happens when there is no wallet, since a null address never equals the name.
        if (broadResumeCatchupWallet != null &&
            !currentSnapshot.wallet?.address.equals(broadResumeCatchupWallet, ignoreCase = true)
        ) {
            broadResumeCatchupGate.complete(broadResumeCatchupWallet, succeeded = false)
            onCompleted?.invoke(false)
            return
        }
        // Only a target-only decision that names a non-blank peer counts as a
        // target sync that may preempt a running broad sync.
        val hasTargetPeer = decision.targetOnly && (
            decision.targetPeerAddress?.isNotBlank() == true ||
                decision.additionalTargetPeerAddresses.any { it.isNotBlank() }
            )
        // When a target-only decision with a real peer gets the running broad sync to give way,
        // the decision is merged into the backlog instead of run now, and onCompleted is not
        // called on this path.
        if (ChatTargetSyncPriorityPolicy.shouldPreemptBroad(hasTargetPeer, hasObservedCompletion = onCompleted != null) &&
            chatIncrementalSyncRuntime.prioritizeTarget()
        ) {
            pendingDecision = ChatSyncBacklogPolicy.merge(pendingDecision, decision)
            return
        }
        // Any running chat sync, receipt sync or outbox broadcast defers the decision. A caller
        // waiting on onCompleted gets false and nothing is queued, while an unobserved decision is
        // merged into the backlog.
        val shouldDeferBacklog = ChatSyncBacklogPolicy.shouldDefer(
            isChatSyncLoading = workUiState.isChatSyncLoading,
            isPendingReceiptSyncLoading = workUiState.isPendingReceiptSyncLoading,
            isOutboxBroadcasting = workUiState.isOutboxBroadcasting
        )
        if (shouldDeferBacklog) {
            if (onCompleted != null) {
                onCompleted(false)
            } else {
                pendingDecision = ChatSyncBacklogPolicy.merge(pendingDecision, decision)
            }
            return
        }
        // Wrapped in a lambda so it can run now or after the full sync. Its completion settles the
        // catch-up gate first and then the caller.
        val syncIncremental = {
            syncIncrementalIndexerChats(currentSnapshot, decision, executionScope) { completedSuccessfully ->
                broadResumeCatchupWallet?.let { walletAddress ->
                    broadResumeCatchupGate.complete(walletAddress, completedSuccessfully)
                }
                onCompleted?.invoke(completedSuccessfully)
            }
        }
        // onCompleted reaches the full sync only when no incremental sync follows. Otherwise the
        // incremental run reports the outcome.
        if (decision.shouldSyncIndexerChats) {
            syncIndexerChats(
                currentSnapshot = currentSnapshot,
                scope = executionScope,
                // The full sync holds the loading flag while it runs, so a requested incremental
                // sync starts once it has finished, and that run reports completion.
                onCompleted = if (decision.shouldSyncIncrementalChats) {
                    { _: Boolean -> syncIncremental() }
                } else {
                    onCompleted
                }
            )
        }
        // Runs the incremental sync directly when no full sync precedes it. Without an incremental
        // sync, a catch-up decision fails its gate, and an observer that no full sync will answer
        // gets false.
        if (decision.shouldSyncIncrementalChats) {
            if (!decision.shouldSyncIndexerChats) syncIncremental()
        } else if (broadResumeCatchupWallet != null) {
            broadResumeCatchupGate.complete(broadResumeCatchupWallet, succeeded = false)
            onCompleted?.invoke(false)
        } else if (onCompleted != null && !decision.shouldSyncIndexerChats) {
            onCompleted(false)
        }
        // Receipt sync and outbox broadcast start in the same call whatever becomes of the chat
        // syncs, so they may run alongside them.
        if (decision.shouldSyncPendingReceipts) {
            syncPendingOutboundReceipts(
                currentSnapshot = currentSnapshot,
                reason = decision.reason,
                allowRetry = decision.shouldRetryPendingReceipts,
                preferredPeerAddress = decision.pendingReceiptPeerAddress,
                scope = executionScope
            )
        }
        if (decision.shouldBroadcastPendingOutbox) {
            chatOutboxUiCoordinator.broadcastPendingOutbox(
                resetInterruptedBroadcasts = decision.shouldResetInterruptedOutbox,
            )
        }
    }

}

/** The peer's saved chat preferences ask for the Kasia-compatible route. */
private fun contactPrefersKasiaCompatibleRoute(appContext: Context, peerAddress: String): Boolean =
    ContactChatPreferencesStore(appContext).load(peerAddress).prefersKasiaCompatibleRoute

/**
 * Full indexer sync of the wallet: the wallet's handshakes and payments are ingested, then the
 * known peers' contextual messages. Only one sync runs at a time; onCompleted gets whether it ran
 * through.
 */
@Suppress("LongParameterList")
private fun launchIndexerChatSync(
    wallet: WalletSummary?,
    isSyncInProgress: Boolean,
    scope: CoroutineScope,
    context: Context,
    database: AlneMexDatabase,
    walletRepository: WalletRepository,
    indexerChatClient: IndexerChatClient,
    contacts: List<ContactEntity>,
    conversations: List<ConversationEntity>,
    contactRepository: ContactRepository,
    contactRequestRepository: ContactRequestRepository,
    conversationRepository: ConversationRepository,
    messageRepository: MessageRepository,
    setSyncInProgress: (Boolean) -> Unit,
    setSyncStatus: (String?) -> Unit,
    onCompleted: ((Boolean) -> Unit)?,
) {
    // Neither case launches anything. The caller is told false, and the flag seen here is the
    // value read when the sync was requested.
    if (wallet == null || isSyncInProgress) {
        onCompleted?.invoke(false)
        return
    }
    // Raised synchronously, before the coroutine starts, so a second request made right after this
    // one already sees a sync in progress.
    setSyncInProgress(true)
    setSyncStatus(null)
    scope.launch {
        // Filled in by syncIndexerChat and read afterwards for the status line and the alias
        // check.
        val inserted = Ref.IntRef()
        val contextualFetched = Ref.IntRef()
        val observedAliases = Ref.IntRef()
        val succeeded = try {
            withContext(Dispatchers.IO) {
                // The wallet snapshot is fetched as an argument inside the IO block, so that
                // network call also stays off the caller's dispatcher.
                syncIndexerChat(
                    database = database,
                    currentWallet = wallet,
                    snapshot = indexerChatClient.fetchWalletSnapshot(wallet.address),
                    walletRepository = walletRepository,
                    appContext = context.applicationContext,
                    indexerChatClient = indexerChatClient,
                    inserted = inserted,
                    contextualFetched = contextualFetched,
                    observedAliases = observedAliases,
                    contactRepository = contactRepository,
                    contactRequestRepository = contactRequestRepository,
                    conversationRepository = conversationRepository,
                    messageRepository = messageRepository,
                    contactPreferencesStore = ContactChatPreferencesStore(context.applicationContext),
                )
            }
            // Aliases learned in this sync reach the push registration, so their pushes are routed.
            if (observedAliases.element > 0) refreshAfterContextualAliasSync(context)
            // The contact figure adds contacts and conversations, so 3 contacts and 5
            // conversations report 8 even when a peer appears in both lists.
            setSyncStatus(
                alnemexText(
                    "Chat-Sync: %d Kontakte, %d Eintraege gelesen, %d neu.",
                    contacts.size + conversations.size,
                    contextualFetched.element,
                    inserted.element,
                )
            )
            true
        } catch (error: CancellationException) {
            throw error
        } catch (t: Throwable) {
            Log.w("AlneMexChatSync", "Chat sync failed: ${t.message}", t)
            setSyncStatus(localizedUiError(t, "Chat-Sync fehlgeschlagen."))
            false
        } finally {
            // Lowered before onCompleted runs, so a chained incremental sync, which refuses to
            // start while this flag is set, can start from the callback.
            setSyncInProgress(false)
        }
        onCompleted?.invoke(succeeded)
    }
}

/**
 * Looks for read receipts that peers sent for this wallet's messages, for one preferred peer or
 * every peer with receipts outstanding; with allowRetry it tries again on the policy's delays.
 */
@Suppress("LongParameterList")
private fun launchPendingOutboundReceiptSync(
    wallet: WalletSummary?,
    isLoading: Boolean,
    reason: String?,
    allowRetry: Boolean,
    preferredPeerAddress: String?,
    scope: CoroutineScope,
    context: Context,
    database: AlneMexDatabase,
    walletRepository: WalletRepository,
    indexerChatClient: IndexerChatClient,
    logDiagnostic: (String, String, String, String?, Long?, String?, String?) -> Unit,
    setLoading: (Boolean) -> Unit,
    setStatus: (String?) -> Unit,
) {
    // Returns with no callback and no status change when there is no wallet or a receipt sync is
    // already running.
    if (wallet == null || isLoading) return
    setLoading(true)
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) {
                // The retrying path receives only the context, the client and the peer, whereas
                // the single pass uses the shared database and wallet repository.
                if (allowRetry) {
                    PendingOutboundReceiptSyncer.syncWithRetry(
                        context = context.applicationContext,
                        client = indexerChatClient,
                        peerAddress = preferredPeerAddress,
                    )
                } else {
                    PendingOutboundReceiptSyncer.sync(
                        database = database,
                        walletRepository = walletRepository,
                        client = indexerChatClient,
                        peerAddress = preferredPeerAddress,
                    )
                }
            }
            // Every run is logged with its counts. A missing reason becomes an empty field.
            logDiagnostic(
                "INFO", "chat", "pending_receipt_sync", null, null, null,
                "reason=${reason.orEmpty()},peers=${result.peersChecked},fetched=${result.fetched},inserted=${result.inserted}",
            )
            // The status changes only when new receipts arrived, so an earlier message stays
            // visible otherwise.
            if (result.inserted > 0) {
                setStatus(alnemexText("Lesebestaetigungen: %d neu.", result.inserted))
            }
        } catch (error: CancellationException) {
            throw error
        } catch (t: Throwable) {
            // A failure is only logged as a sanitized summary and never shown in the status line.
            logDiagnostic("WARN", "chat", "pending_receipt_sync_failed", null, null, null, DiagnosticLogSanitizer.errorSummary(t))
        } finally {
            // Cleared in finally, so cancellation or failure can never leave the receipt flag
            // stuck at true.
            setLoading(false)
        }
    }
}

/**
 * Peers for an incremental sync: the preferred and the open peer first, then the most recently
 * active conversations and the most recently updated contacts, each once.
 */
private fun incrementalChatSyncPeers(
    preferredPeerAddress: String?,
    selectedPeerAddress: String?,
    conversations: List<ConversationEntity>,
    contacts: List<ContactEntity>,
    maxRecentPeers: Int,
    maxContacts: Int,
): List<String> = (
    listOfNotNull(preferredPeerAddress, selectedPeerAddress) +
        conversations.sortedByDescending { it.lastMessageAtMillis ?: it.createdAtMillis }
            .take(maxRecentPeers).map { it.peerAddress } +
        contacts.sortedByDescending { it.updatedAtMillis }.take(maxContacts).map { it.address }
    )
    .map { it.trim() }
    .filter { it.isNotEmpty() }
    .distinctBy { it.lowercase(Locale.US) }
