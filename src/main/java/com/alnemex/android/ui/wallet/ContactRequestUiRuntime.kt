/*
 * Turns contact-request actions from the UI into database writes and outbound messages for the
 * peer. rememberContactRequestUiActions builds the repositories and use cases once per context or
 * database and returns callbacks that launch work on the composition's coroutine scope.
 * executeContactRequestAction handles accept, reject and retract under a lock keyed by the
 * normalized peer address, then re-reads the stored request. Accept or reject of a fast-origin
 * request sends the decision directly inside a contact-invite send session and persists it only
 * after wallet-scope checks. Every other action is enqueued in the outbox and broadcast.
 * Conversation ids are derived from a hash of the normalized peer address, so every path reaches
 * the same conversation row.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.widget.Toast
import androidx.room.withTransaction
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.chat.EnqueuedContactRequestAction
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestQuarantineRepository
import com.alnemex.android.db.ContactRequestStatus
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.MessageRepository
import com.alnemex.android.fast.FastContactInviteBootstrapUseCase
import com.alnemex.android.fast.FastContactInviteDeliveryPolicy
import com.alnemex.android.fast.FastContactInviteEnvelopePlanner
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.profile.AlneMexProfileStore
import com.alnemex.android.wallet.ContactInviteSendSession
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.chat.enqueueDirectContextualPushHint
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.DirectChatPeerAuthorityRuntime
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.OutboxRepository
import com.alnemex.android.db.SentReadReceiptRepository
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.fast.FastContactRequestDecisionPolicy
import com.alnemex.android.fast.FastPushOutboundPolicy
import com.alnemex.android.profile.ProfileAvatarV2EventDrainRuntime
import com.alnemex.android.profile.ProfileAvatarV2RetryTrigger
import com.alnemex.android.profile.broadcastProfileAvatarUpdate
import com.alnemex.android.profile.launchTargetedProfileAvatarReconcile
import com.alnemex.android.push.AlneMexPushRegistrationRefreshWorker
import com.alnemex.android.wallet.WalletRepository
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends one contact-request decision through the fast channel and persists it only if the wallet
 * and session still match afterwards. withSendSession supplies the session; the private overload
 * further down passes a session it already holds. The result has an empty outbox list because
 * nothing is left to broadcast, and its flag is true only for Accept. That flag tells the caller
 * that the contact row and quarantine release were already written here.
 */
internal suspend fun executeContactRequestActionPeerLocked(
    action: ContactRequestUiAction,
    authoritativeRequest: ContactRequestEntity,
    status: ContactRequestStatus,
    database: AlneMexDatabase,
    wallet: WalletSummary,
    chatSendUseCase: ChatSendUseCase,
    fastUseCase: FastContactInviteBootstrapUseCase,
    conversation: ConversationEntity,
    withSendSession: suspend (suspend (ContactInviteSendSession) -> ContactRequestActionDispatch) -> ContactRequestActionDispatch,
): ContactRequestActionDispatch {
    // A local function so that the whole prepare, send and persist sequence runs inside a single
    // send-session callback.
    suspend fun dispatch(): ContactRequestActionDispatch = withSendSession { session ->
        val decision = chatSendUseCase.prepareContactRequestDecision(authoritativeRequest, status, System.currentTimeMillis())
        // The wallet the decision was built from must equal the caller's wallet in address, public
        // key, network and creation time. A mismatch throws IllegalStateException with the
        // localized message before any network send.
        check(
            ContactRequestExactWalletScopePolicy.matches(
                decision.wallet.address,
                decision.wallet.publicKeyHex,
                decision.wallet.network,
                decision.wallet.createdAtMillis,
                wallet,
            )
        ) {
            alnemexText("Kontaktanfrage konnte nicht gesendet werden.")
        }
        // A fresh fast message id is made on each call. The classification below is keyed to the
        // id the prepared envelope carries.
        val fastMessageId = FastContactInviteEnvelopePlanner.newFastMessageId()
        val prepared = fastUseCase.prepareContactRequestOpen(conversation, decision.payload, session, fastMessageId)
        val result = fastUseCase.sendPreparedContactRequestOpen(prepared)
        // The classification takes null as its second argument here. Its result only gates the
        // persistence step below.
        val disposition = FastContactInviteDeliveryPolicy.classify(result, null, prepared.fastMessageId)
        // Everything in this block commits together. A failing check throws inside the
        // transaction, so the decision, the contact row and the quarantine release are all rolled
        // back. The send above has already happened by then.
        database.withTransaction {
            // The stored wallet must still be the one the decision was prepared for before it is persisted.
            val walletRow = database.walletDao().getWallet()
            // A missing wallet row passes nulls for all four fields, and the policy compares those
            // nulls against the caller's wallet.
            val scopeMatches = ContactRequestExactWalletScopePolicy.matches(
                walletRow?.address,
                walletRow?.publicKeyHex,
                walletRow?.network,
                walletRow?.createdAtMillis,
                wallet,
            )
            // Persisting needs all three conditions: a publishable delivery disposition, a session
            // that is still current, and an unchanged stored wallet.
            check(
                ContactRequestFastTombstonePublicationPolicy.canPublishAfterDispatch(
                    disposition,
                    session.isCurrent,
                    scopeMatches,
                )
            ) {
                alnemexText("Kontaktanfrage konnte nicht gesendet werden.")
            }
            // Stores the decision against the conversation and the re-read request. The contact
            // upsert that follows only runs for Accept.
            chatSendUseCase.persistContactRequestDecision(conversation, authoritativeRequest, decision)
            // On Accept the peer becomes a Connected contact in the same transaction as the
            // decision. The later contact upsert in the caller is skipped because the dispatch
            // flag is true.
            if (action == ContactRequestUiAction.Accept) {
                ContactRepository(database).upsertContact(
                    authoritativeRequest.peerAddress,
                    authoritativeRequest.displayName,
                    authoritativeRequest.displayName,
                    "accepted_contact_request",
                    connectionKind = ContactConnectionKind.Connected,
                )
                // Messages held in quarantine for this peer are released through the message
                // repository in the same commit.
                ContactRequestQuarantineRepository(database).releaseForPeer(
                    authoritativeRequest.peerAddress,
                    MessageRepository(database),
                )
            }
        }
        // Logged only after the transaction commits. The details string records the status,
        // accepted, deduped and target count returned by the fast send.
        DiagnosticLogRepository(database).log(
            "INFO",
            "fast_push",
            "fast_contact_request_decision_sent",
            conversation.id,
            txId = result.fastMessageId,
            details = "status=${status.value}; accepted=${result.accepted}; deduped=${result.deduped}; targetCount=${result.targetCount}",
        )
        // The empty outbox list makes the caller's broadcast step and answer-txid step do nothing
        // for the fast path.
        ContactRequestActionDispatch(
            EnqueuedContactRequestAction(emptyList(), decision.wallet),
            action == ContactRequestUiAction.Accept,
        )
    }
    // The wrapper returns whatever the session callback produced, or rethrows its failure.
    return dispatch()
}

/**
 * Returns the contact-request callbacks for the screen. When summary is null, every callback is a
 * no-op and isEnabled is false. The callbacks are rebuilt when the summary, the scope, the
 * listeners or any listed dependency changes.
 */
@Composable
internal fun rememberContactRequestUiActions(
    summary: WalletSummary?,
    onSelectConversation: (String) -> Unit,
    onKasBalanceBlocked: (ContactRequestKasBalanceState) -> Unit
): ContactRequestUiCallbacks {
    val context = LocalContext.current
    // The work these callbacks launch is tied to this scope. It is cancelled when this composable
    // leaves the composition.
    val coroutineScope = rememberCoroutineScope()
    val database = remember(context) { AlneMexDatabaseProvider.get(context.applicationContext) }
    val repository = remember(context) { WalletRepository(context.applicationContext, database) }
    val kasBalanceChecker = remember(repository) { createContactRequestKasBalanceChecker(repository) }
    // Keyed on summary, so switching wallets gives a fresh in-flight latch for on-chain actions.
    val chainActionInFlightLatch = remember(summary) { ContactRequestChainActionInFlightLatch() }
    val contactRepository = remember(database) { ContactRepository(database) }
    val contactRequestRepository = remember(database) { ContactRequestRepository(database) }
    val chatPreferencesStore = remember(context) { ContactChatPreferencesStore(context.applicationContext) }
    val profileStore = remember(context) { AlneMexProfileStore(context.applicationContext) }
    val conversationRepository = remember(database) { ConversationRepository(database) }
    val messageRepository = remember(database) { MessageRepository(database) }
    val outboxRepository = remember(database) { OutboxRepository(database) }
    val syncStateRepository = remember(database) { SyncStateRepository(database) }
    val sentReadReceiptRepository = remember(syncStateRepository) { SentReadReceiptRepository(syncStateRepository) }
    // The send use case is rebuilt only when one of its six dependencies changes identity.
    val chatSendUseCase = remember(
        repository,
        messageRepository,
        outboxRepository,
        conversationRepository,
        contactRequestRepository,
        chatPreferencesStore
    ) {
        ChatSendUseCase(
            walletRepository = repository,
            messageRepository = messageRepository,
            outboxRepository = outboxRepository,
            conversationRepository = conversationRepository,
            contactRequestRepository = contactRequestRepository,
            contactPreferencesStore = chatPreferencesStore
        )
    }
    // Broadcasts made from this screen use the 90-second timeout defined at the end of this file.
    val outboxBroadcastUseCase = remember(
        outboxRepository,
        messageRepository,
        sentReadReceiptRepository
    ) {
        ChatOutboxBroadcastUseCase(
            context = context.applicationContext,
            outboxRepository = outboxRepository,
            messageRepository = messageRepository,
            sentReadReceiptRepository = sentReadReceiptRepository,
            timeoutMillis = ContactRequestOutboxBroadcastTimeoutMillis
        )
    }

    // The callbacks capture summary as a non-null value in the else branch, so each launched
    // action uses the wallet that was current when the callbacks were built.
    return remember(
        summary,
        context,
        coroutineScope,
        kasBalanceChecker,
        chainActionInFlightLatch,
        contactRepository,
        contactRequestRepository,
        conversationRepository,
        chatSendUseCase,
        outboxBroadcastUseCase,
        onSelectConversation,
        onKasBalanceBlocked
    ) {
        // With no wallet there is nothing to sign or send with, so the disabled set is returned.
        if (summary == null) {
            disabledContactRequestCallbacks()
        } else {
            ContactRequestUiCallbacks(
                accept = { request ->
                    coroutineScope.launch {
                        acceptContactRequest(
                            wallet = summary,
                            kasBalanceChecker = kasBalanceChecker,
                            onKasBalanceBlocked = onKasBalanceBlocked,
                            contactRequestRepository = contactRequestRepository,
                            request = request,
                            context = context,
                            database = database,
                            profileStore = profileStore,
                            conversationRepository = conversationRepository,
                            chatSendUseCase = chatSendUseCase,
                            outboxBroadcastUseCase = outboxBroadcastUseCase,
                            ownerScope = coroutineScope
                        )
                    }
                },
                reject = { request ->
                    coroutineScope.launch {
                        rejectContactRequest(
                            wallet = summary,
                            kasBalanceChecker = kasBalanceChecker,
                            onKasBalanceBlocked = onKasBalanceBlocked,
                            contactRequestRepository = contactRequestRepository,
                            request = request,
                            context = context,
                            database = database,
                            profileStore = profileStore,
                            conversationRepository = conversationRepository,
                            chatSendUseCase = chatSendUseCase,
                            outboxBroadcastUseCase = outboxBroadcastUseCase,
                            ownerScope = coroutineScope
                        )
                    }
                },
                retract = { request ->
                    coroutineScope.launch {
                        retractContactRequestFlow(
                            entity = request,
                            summary = summary,
                            kasBalanceChecking = kasBalanceChecker,
                            onKasBalanceBlocked = onKasBalanceBlocked,
                            contactRequestRepository = contactRequestRepository,
                            context = context,
                            database = database,
                            profileStore = profileStore,
                            conversationRepository = conversationRepository,
                            chatSendUseCase = chatSendUseCase,
                            outboxBroadcastUseCase = outboxBroadcastUseCase,
                            scope = coroutineScope
                        )
                    }
                },
                delete = { request ->
                    coroutineScope.launch { removeContactRequestFlow(contactRequestRepository, request) }
                },
                openChat = { request ->
                    coroutineScope.launch {
                        // The conversation id reaches onSelectConversation inside this flow rather
                        // than through the return value.
                        openContactRequestConversationFlow(request, contactRepository, conversationRepository, onSelectConversation)
                    }
                },
                sendToContact = { contact ->
                    coroutineScope.launch(
                        block = sendContactRequestGuard(
                            summary, kasBalanceChecker, onKasBalanceBlocked, contact, context, database, profileStore,
                            conversationRepository, chatSendUseCase, outboxBroadcastUseCase,
                        ),
                    )
                },
                refreshContact = { contact ->
                    coroutineScope.launch(
                        block = refreshContactRequestGuard(
                            summary, kasBalanceChecker, onKasBalanceBlocked, contact, context, profileStore,
                            conversationRepository, chatSendUseCase, outboxBroadcastUseCase,
                        ),
                    )
                },
                runOnChainAction = { onInFlightChanged: (Boolean) -> Unit, action: suspend () -> Unit ->
                    coroutineScope.launch(
                        block = contactRequestChainActionGuard(
                            chainActionInFlightLatch, summary, kasBalanceChecker, onKasBalanceBlocked, onInFlightChanged, action,
                        ),
                    )
                }
            )
        }
    }
}

// Used while no wallet is loaded: every action is a no-op.
private fun disabledContactRequestCallbacks(): ContactRequestUiCallbacks = ContactRequestUiCallbacks(
    accept = {},
    reject = {},
    retract = {},
    delete = {},
    openChat = {},
    sendToContact = {},
    refreshContact = {},
    runOnChainAction = { _, _ -> },
    isEnabled = false
)

/**
 * Sends a new contact request to an existing contact. It ensures the transport conversation
 * without reviving a deleted one, enqueues the request, broadcasts whatever was enqueued, and then
 * offers the local avatar to that contact.
 */
internal suspend fun executeSendContactRequest(
    contact: ContactEntity,
    context: Context,
    database: AlneMexDatabase,
    wallet: WalletSummary,
    profileStore: AlneMexProfileStore,
    conversationRepository: ConversationRepository,
    chatSendUseCase: ChatSendUseCase,
    outboxBroadcastUseCase: ChatOutboxBroadcastUseCase
) {
    // The database work runs on the IO dispatcher. The alias falls back from displayName to alias,
    // so an unnamed contact gets a null alias.
    val conversation = withContext(Dispatchers.IO) {
        ensureContactRequestTransportConversation(
            database = database,
            conversationRepository = conversationRepository,
            id = contactRequestConversationIdForAddress(contact.address),
            peerAddress = contact.address,
            alias = contact.displayName ?: contact.alias,
            allowDeletedRevival = false
        )
    }
    // Nothing is broadcast when enqueueing produced no outbox messages. The avatar announcement
    // below still runs in that case.
    val enqueued = chatSendUseCase.enqueueContactRequest(conversation, null, null)
    if (enqueued.outboxMessages.isNotEmpty()) {
        outboxBroadcastUseCase.broadcast(
            enqueued.outboxMessages,
            enqueued.wallet,
            emptyMap()
        ) { relayEvent ->
            enqueueDirectContextualPushHint(context, relayEvent)
        }
    }
    // The avatar announcement runs after the broadcast has returned, whether or not anything was
    // sent.
    announceLocalProfileAvatarToContactIfNeeded(
        context = context,
        wallet = wallet,
        profileStore = profileStore,
        contactAddress = contact.address,
        conversation = conversation
    )
}

/**
 * Re-sends a contact refresh to an existing contact. Unlike the send path, it allows a deleted
 * conversation to be revived.
 */
internal suspend fun executeRefreshContactRequest(
    contact: ContactEntity,
    context: Context,
    wallet: WalletSummary,
    profileStore: AlneMexProfileStore,
    conversationRepository: ConversationRepository,
    chatSendUseCase: ChatSendUseCase,
    outboxBroadcastUseCase: ChatOutboxBroadcastUseCase
) {
    val conversation = withContext(Dispatchers.IO) {
        val conversationId = contactRequestConversationIdForAddress(contact.address)
        val alias = contact.displayName ?: contact.alias
        // Upserts with allowDeletedRevival = true, so a conversation the user removed can come
        // back for a refresh.
        conversationRepository.upsertConversation(
            id = conversationId,
            peerAddress = contact.address,
            alias = alias,
            allowDeletedRevival = true
        )
        // The entity is built from the inputs, with createdAtMillis set to the current time and
        // lastMessageAtMillis set to null, rather than read back from the stored row.
        ConversationEntity(
            id = conversationId,
            peerAddress = contact.address,
            alias = alias,
            createdAtMillis = System.currentTimeMillis(),
            lastMessageAtMillis = null
        )
    }
    // The four nulls are passed as they stand. Broadcast happens only for non-empty output, as in
    // the send path.
    val enqueued = chatSendUseCase.enqueueContactRefresh(conversation, null, null, null, null)
    if (enqueued.outboxMessages.isNotEmpty()) {
        outboxBroadcastUseCase.broadcast(
            enqueued.outboxMessages,
            enqueued.wallet,
            emptyMap()
        ) { relayEvent ->
            enqueueDirectContextualPushHint(context, relayEvent)
        }
    }
    announceLocalProfileAvatarToContactIfNeeded(
        context = context,
        wallet = wallet,
        profileStore = profileStore,
        contactAddress = contact.address,
        conversation = conversation
    )
}

// Serializes the action against any other operation on the same peer.
internal suspend fun executeContactRequestAction(
    action: ContactRequestUiAction,
    request: ContactRequestEntity,
    context: Context,
    database: AlneMexDatabase,
    wallet: WalletSummary,
    profileStore: AlneMexProfileStore,
    conversationRepository: ConversationRepository,
    chatSendUseCase: ChatSendUseCase,
    outboxBroadcastUseCase: ChatOutboxBroadcastUseCase,
    responderDisplayName: String?,
    avatarReconcileScope: CoroutineScope
) {
    // The lock key is the trimmed, lowercased address, so " AbC " and "abc" serialize on the same
    // key as "abc".
    val peerAddress = request.peerAddress.trim().lowercase(Locale.ROOT)
    // A blank peer address makes the action return silently, without locking, sending or reporting
    // anything.
    if (peerAddress.isEmpty()) return
    // The normalized address is also passed on as expectedPeerAddress, so the request re-read
    // under the lock can be checked against it.
    DirectChatPeerAuthorityRuntime.withPeerOperation(peerAddress) {
        executeContactRequestActionPeerLocked(
            action = action,
            request = request,
            expectedPeerAddress = peerAddress,
            context = context,
            database = database,
            wallet = wallet,
            profileStore = profileStore,
            conversationRepository = conversationRepository,
            chatSendUseCase = chatSendUseCase,
            outboxBroadcastUseCase = outboxBroadcastUseCase,
            responderDisplayName = responderDisplayName,
            avatarReconcileScope = avatarReconcileScope
        )
    }
}

/**
 * Runs while holding the peer lock. It chooses the fast or outbox path, then applies the side
 * effects that follow an accept: the contact row, a push re-registration, the answer txid and
 * avatar sync.
 */
private suspend fun executeContactRequestActionPeerLocked(
    action: ContactRequestUiAction,
    request: ContactRequestEntity,
    expectedPeerAddress: String,
    context: Context,
    database: AlneMexDatabase,
    wallet: WalletSummary,
    profileStore: AlneMexProfileStore,
    conversationRepository: ConversationRepository,
    chatSendUseCase: ChatSendUseCase,
    outboxBroadcastUseCase: ChatOutboxBroadcastUseCase,
    responderDisplayName: String?,
    avatarReconcileScope: CoroutineScope
) {
    // Re-read the request under the peer lock; bail out if it vanished or the peer changed.
    val live = withContext(Dispatchers.IO) {
        ContactRequestRepository(database).authoritativeActionRequest(request)
    } ?: return
    // A re-read request whose trimmed address no longer matches the locked key, compared without
    // case, is dropped without any action.
    if (!live.peerAddress.trim().equals(expectedPeerAddress, ignoreCase = true)) return
    // Retract always uses the outbox path. Accept and Reject use the fast path only when the
    // request's txid marks it as fast-origin.
    val fast = action != ContactRequestUiAction.Retract &&
        FastContactRequestDecisionPolicy.isFastOrigin(live.requestTxId)
    // Whether a deleted conversation may be revived depends on both the action and the chosen
    // path, and is decided before anything is sent.
    val allowDeletedRevival =
        ContactRequestFastTombstonePublicationPolicy.allowsDeletedRevivalBeforeDispatch(
            isAccept = action == ContactRequestUiAction.Accept,
            isFastOrigin = fast
        )
    val conversation = ensureContactRequestConversation(
        request = live,
        database = database,
        conversationRepository = conversationRepository,
        allowDeletedRevival = allowDeletedRevival
    )
    // The fast path throws IllegalStateException with the localized message if fast push is not
    // allowed outbound. Nothing is then sent or stored.
    val dispatch = if (fast) {
        check(FastPushOutboundPolicy.allowed) {
            alnemexText("Kontaktanfrage konnte nicht gesendet werden.")
        }
        // The action maps to the decision status: Accept to Accepted, Reject to Rejected.
        val fastStatus = when (action) {
            ContactRequestUiAction.Accept -> ContactRequestStatus.Accepted
            ContactRequestUiAction.Reject -> ContactRequestStatus.Rejected
            // Unreachable in practice, because fast is false for Retract. It throws if reached.
            ContactRequestUiAction.Retract -> error("Fast-Rueckzug wird hier nicht verarbeitet.")
        }
        // A new wallet repository and a new invite use case are built on every fast dispatch.
        val walletRepository = WalletRepository(context, database)
        val fastInviteUseCase = FastContactInviteBootstrapUseCase(walletRepository)
        // The fast send also runs under a peer operation, keyed by the re-read request's address
        // as stored rather than in normalized form.
        DirectChatPeerAuthorityRuntime.withPeerOperation(live.peerAddress) {
            // The send session is bound to the caller's wallet. The dispatch receives that session
            // as it.
            walletRepository.withContactInviteSendSession(expectedWallet = wallet) {
                // Goes through the adapter at the end of this file, which hands the already open
                // session to the fast overload.
                contactRequestSendSessionDispatch(
                    session = it,
                    chatSendUseCase = chatSendUseCase,
                    request = live,
                    status = fastStatus,
                    wallet = wallet,
                    fastInviteBootstrapUseCase = fastInviteUseCase,
                    publishRequestConversation = conversation,
                    database = database,
                    action = action
                )
            }
        }
    } else {
        // Outbox path: the enqueue call depends on the action. Only Accept carries the responder
        // name (empty when null) and the device language tag, for example "de-DE".
        val enqueued = when (action) {
            ContactRequestUiAction.Accept -> chatSendUseCase.enqueueAcceptContactRequest(
                conversation,
                live,
                responderDisplayName.orEmpty(),
                Locale.getDefault().toLanguageTag()
            )
            ContactRequestUiAction.Reject -> chatSendUseCase.enqueueRejectContactRequest(
                conversation,
                live
            )
            ContactRequestUiAction.Retract -> chatSendUseCase.enqueueRetractContactRequest(
                conversation,
                live
            )
        }
        // False here, so an accept on this path still performs the contact upsert and quarantine
        // release below.
        ContactRequestActionDispatch(
            enqueued = enqueued,
            acceptedPeerPublishedUnderPinnedFastScope = false
        )
    }
    // Runs only for an outbox-path Accept. The fast path has already written the same contact row
    // and release inside its transaction.
    if (action == ContactRequestUiAction.Accept &&
        !dispatch.acceptedPeerPublishedUnderPinnedFastScope
    ) {
        withContext(Dispatchers.IO) {
            val contactRepository = ContactRepository(database)
            contactRepository.upsertContact(
                live.peerAddress,
                live.displayName,
                live.displayName,
                "accepted_contact_request",
                connectionKind = ContactConnectionKind.Connected
            )
            ContactRequestQuarantineRepository(database)
                .releaseForPeer(live.peerAddress, MessageRepository(database))
        }
    }
    // Every accept, on either path, forces a push-registration refresh.
    if (action == ContactRequestUiAction.Accept) {
        AlneMexPushRegistrationRefreshWorker.enqueue(
            context = context,
            reason = "contact_request_accepted",
            force = true
        )
    }
    // Only the outbox path can have messages here. Relay events from the broadcast are turned into
    // contextual push hints.
    if (dispatch.enqueued.outboxMessages.isNotEmpty()) {
        outboxBroadcastUseCase.broadcast(
            dispatch.enqueued.outboxMessages,
            dispatch.enqueued.wallet,
            emptyMap()
        ) { relayEvent ->
            enqueueDirectContextualPushHint(context, relayEvent)
        }
    }
    if (action == ContactRequestUiAction.Accept) {
        // An accepted request takes its answer's transaction id once the broadcast gave the wallet's
        // stored answer one, as the ingested answer would; a pass for the peer then keeps it accepted.
        val requests = ContactRequestRepository(database)
        // This step does nothing when there are no outbox messages, when no message has an
        // outbound txid yet, or when the request row is missing. Example: with no txid stored
        // after the broadcast, the request is left unchanged.
        val messages = MessageRepository(database)
        // Each outbox message is matched by conversation id and creation time. The first txid
        // found becomes responseTxId.
        dispatch.enqueued.outboxMessages
            .firstNotNullOfOrNull { messages.outboundTxId(it.conversationId, it.createdAtMillis) }
            ?.let { answerTxId -> requests.get(live.requestKey)?.copy(status = ContactRequestStatus.Accepted.value, responseTxId = answerTxId) }
            ?.let { requests.upsert(it) }
        // The avatar is announced only on accept, and only to the accepted peer's conversation.
        announceLocalProfileAvatarToContactIfNeeded(
            context = context,
            wallet = wallet,
            profileStore = profileStore,
            contactAddress = live.peerAddress,
            conversation = conversation
        )
        // The avatar reconcile runs in the caller-supplied scope, so it is not awaited here.
        launchTargetedProfileAvatarReconcile(
            scope = avatarReconcileScope,
            context = context,
            contactAddress = live.peerAddress
        )
        // Starts an asynchronous avatar V2 drain with the ContactReactivated trigger for this
        // peer.
        ProfileAvatarV2EventDrainRuntime.triggerAsync(
            context = context,
            trigger = ProfileAvatarV2RetryTrigger.ContactReactivated,
            peerAddress = live.peerAddress
        )
    }
}

// Best effort: failures while announcing the avatar are ignored.
private suspend fun announceLocalProfileAvatarToContactIfNeeded(
    context: Context,
    wallet: WalletSummary,
    profileStore: AlneMexProfileStore,
    contactAddress: String,
    conversation: ConversationEntity
) {
    // The local profile is loaded by wallet address.
    val generation = profileStore.loadLocal(wallet.address)
    // Nothing is sent unless there is an avatar or a V2 avatar state. Either one is enough.
    if (!generation.hasAvatar && generation.avatarStateV2 == null) return
    runCatching {
        // The update is aimed at one conversation only. The contact list is empty and the peer is
        // named as a V2 initiated peer.
        broadcastProfileAvatarUpdate(
            context = context,
            wallet = wallet,
            contacts = emptyList(),
            conversations = listOf(conversation),
            generation = generation,
            updateV2InitiatedPeers = listOf(contactAddress)
        )
    }
}

/**
 * Builds the conversation for a request on the IO dispatcher, using the request's display name as
 * the alias.
 */
private suspend fun ensureContactRequestConversation(
    request: ContactRequestEntity,
    database: AlneMexDatabase,
    conversationRepository: ConversationRepository,
    allowDeletedRevival: Boolean
): ConversationEntity = withContext(Dispatchers.IO) {
    ensureContactRequestTransportConversation(
        database = database,
        conversationRepository = conversationRepository,
        id = contactRequestConversationIdForAddress(request.peerAddress),
        peerAddress = request.peerAddress,
        alias = request.displayName,
        allowDeletedRevival = allowDeletedRevival
    )
}

/**
 * Upserts the conversation and returns an entity that prefers the stored alias and timestamps.
 * When no row is read back, it returns the passed alias, the current time and a null
 * lastMessageAtMillis.
 */
suspend fun ensureContactRequestTransportConversation(
    database: AlneMexDatabase,
    conversationRepository: ConversationRepository,
    id: String,
    peerAddress: String,
    alias: String?,
    allowDeletedRevival: Boolean
): ConversationEntity {
    // The upsert runs before the read, so a row written by this call is already visible to the
    // read below.
    conversationRepository.upsertConversation(
        id = id,
        peerAddress = peerAddress,
        alias = alias,
        allowDeletedRevival = allowDeletedRevival
    )
    // Prefer the stored alias and timestamps when the conversation already exists.
    val persisted = database.conversationDao().get(id)
    // The peer address and id always come from the arguments, even when a stored row exists.
    return ConversationEntity(
        id = id,
        peerAddress = peerAddress,
        alias = persisted?.alias ?: alias,
        createdAtMillis = persisted?.createdAtMillis ?: System.currentTimeMillis(),
        lastMessageAtMillis = persisted?.lastMessageAtMillis
    )
}

/**
 * Makes sure a contact and a conversation exist for the request's peer, then returns the derived
 * conversation id for navigation.
 */
internal suspend fun openContactRequestConversation(
    request: ContactRequestEntity,
    contactRepository: ContactRepository,
    conversationRepository: ConversationRepository
): String = withContext(Dispatchers.IO) {
    val conversationId = contactRequestConversationIdForAddress(request.peerAddress)
    // The trust source is set only when the request has a KNS domain, and is null otherwise.
    val trustSource = if (request.knsDomain != null) "kns" else null
    contactRepository.upsertContact(
        request.peerAddress,
        request.displayName,
        request.displayName,
        trustSource,
        request.knsDomain
    )
    // The conversation is upserted without the revival argument, so the repository's default
    // applies.
    conversationRepository.upsertConversation(
        id = conversationId,
        peerAddress = request.peerAddress,
        alias = request.displayName
    )
    // This id is the same hash-derived id the send and action paths use for this peer.
    conversationId
}

// Stable conversation id: "peer_" plus the first 24 hex chars of SHA-256 of the normalized address.
private fun contactRequestConversationIdForAddress(contactAddress: String): String {
    // Trimming and lowercasing with the root locale make the id independent of case and
    // surrounding spaces.
    val normalized = contactAddress.trim().lowercase(Locale.ROOT)
    // The 24 hex characters are 12 digest bytes, so every id is 29 characters long including the
    // prefix.
    val identity = MessageDigest.getInstance("SHA-256")
        .digest(normalized.toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { byte -> "%02x".format(byte) }
        .take(24)
    return "peer_$identity"
}

/**
 * 90,000 ms, that is 90 seconds, is passed as timeoutMillis to every outbox broadcast started from
 * these callbacks.
 */
private const val ContactRequestOutboxBroadcastTimeoutMillis: Long = 90_000L

/** The fast decision dispatch inside an already held contact-invite send session. */
private suspend fun contactRequestSendSessionDispatch(
    session: ContactInviteSendSession,
    chatSendUseCase: ChatSendUseCase,
    request: ContactRequestEntity,
    status: ContactRequestStatus,
    wallet: WalletSummary,
    fastInviteBootstrapUseCase: FastContactInviteBootstrapUseCase,
    publishRequestConversation: ConversationEntity,
    database: AlneMexDatabase,
    action: ContactRequestUiAction,
): ContactRequestActionDispatch = executeContactRequestActionPeerLocked(
    action = action,
    authoritativeRequest = request,
    status = status,
    database = database,
    wallet = wallet,
    chatSendUseCase = chatSendUseCase,
    fastUseCase = fastInviteBootstrapUseCase,
    conversation = publishRequestConversation,
    withSendSession = { block -> block(session) },
)
