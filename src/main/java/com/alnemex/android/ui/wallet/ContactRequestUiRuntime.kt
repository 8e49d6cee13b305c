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

internal suspend fun executeContactRequestAction(
    action: ContactRequestUiAction,
    authoritativeRequest: ContactRequestEntity,
    appContext: Context,
    appDatabase: AlneMexDatabase,
    currentWallet: WalletSummary,
    profileStore: AlneMexProfileStore,
    conversationRepository: ConversationRepository,
    chatSend: ChatSendUseCase,
    chatOutboxBroadcast: ChatOutboxBroadcastUseCase,
    overrideSend: ContactInviteSendSession?,
    requestSessionScope: CoroutineScope,
) {
    // The prompt text depends on the lock state. It is only the label passed to
    // withUnlockedWalletSecret; the secret itself comes from its callback.
    val secret = if (currentWallet.locked) {
        alnemexText("Entsperren").toString()
    } else {
        alnemexText("Anfragen und Chats: Secret").toString()
    }
    withUnlockedWalletSecret(appContext, secret) { walletSecret ->
        val sessionLifecycle = ContactInviteSendSessionLifecycle()
        // A caller-supplied session is reused as is. Otherwise a fresh session is built from
        // wallet material derived from the unlocked secret and bound to requestSessionScope.
        val send = overrideSend ?: chatSend.beginContactInviteSend(
            recipientAddress = null,
            walletMaterial = currentWallet.owner()
                .toAlneMexWalletMaterialV1(walletSecret)
                .kbWalletMaterialV1ToOwnedBytes(),
            sessionScope = requestSessionScope,
            onStale = { appDatabase.onContactInviteSendScopeChanged("android_wallet_uid") },
        )
        // The outer finally closes the owned lease even when planning, the fast action or the
        // follow-up throws.
        try {
            val plan = ContactRequestGraphRuntimePlanner.plan(
                operation = when (action) {
                    ContactRequestUiAction.Accept -> ContactRequestProcessedOperation.Accept
                    ContactRequestUiAction.Decline -> ContactRequestProcessedOperation.Decline
                },
                walletAddress = currentWallet.address,
                walletPublicKeyHex = currentWallet.publicKeyHex,
                session = send.session,
            )
            // The plan is consumed in finally, with cancelSwap = true and no publication, whether
            // or not the fast action succeeds.
            try {
                executeContactRequestFastAction(
                    action = action,
                    authoritativeRequest = authoritativeRequest,
                    database = appDatabase,
                    chatSend = chatSend,
                    session = send.session,
                    currentWallet = currentWallet,
                )
            } finally {
                plan.consume(
                    overlay = GraphOverlay0(),
                    publication = ContactRequestProcessedPublication.Neither,
                    cancelSwap = true,
                )
            }
            // Follow-up chat work runs only for a session created here that reports
            // canPlanRuntime, never for an overrideSend session.
            if (overrideSend == null && send.canPlanRuntime) {
                executeCurrentChatFastAfterPayload(
                    appContext = appContext,
                    database = appDatabase,
                    currentWallet = currentWallet,
                    profileStore = profileStore,
                    conversationRepository = conversationRepository,
                    chatSend = chatSend,
                    chatOutboxBroadcast = chatOutboxBroadcast,
                    targetSession = send.session,
                    requestScope = requestSessionScope,
                )
            }
        } finally {
            send.closeOwnedLeaseIfStillPresent()
        }
    }
}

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
    suspend fun dispatch(): ContactRequestActionDispatch = withSendSession { session ->
        val decision = chatSendUseCase.prepareContactRequestDecision(authoritativeRequest, status)
        // This runs before anything is sent. A decision prepared for a different wallet scope
        // aborts with an IllegalStateException carrying the localized message.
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
        val fastMessageId = FastContactInviteEnvelopePlanner.newFastMessageId()
        val prepared = fastUseCase.prepareContactRequestOpen(conversation, decision.payload, session, fastMessageId)
        val result = fastUseCase.sendPreparedContactRequestOpen(prepared)
        // The fast message id from prepared is what the result is classified against.
        val disposition = FastContactInviteDeliveryPolicy.classify(result, null, prepared.fastMessageId)
        // The wallet row is re-read after the network send, so a wallet switch or a stale session
        // during the send is caught here. A failed check rolls back the whole transaction, so the
        // decision, contact and quarantine release are persisted together or not at all.
        database.withTransaction {
            // The stored wallet must still be the one the decision was prepared for before it is persisted.
            val walletRow = database.walletDao().getWallet()
            val scopeMatches = ContactRequestExactWalletScopePolicy.matches(
                walletRow?.address,
                walletRow?.publicKeyHex,
                walletRow?.network,
                walletRow?.createdAtMillis,
                wallet,
            )
            check(
                ContactRequestFastTombstonePublicationPolicy.canPublishAfterDispatch(
                    disposition,
                    session.isCurrent,
                    scopeMatches,
                )
            ) {
                alnemexText("Kontaktanfrage konnte nicht gesendet werden.")
            }
            chatSendUseCase.persistContactRequestDecision(conversation, authoritativeRequest, decision)
            // Only Accept creates a confirmed connected contact and releases the peer's
            // quarantined messages. Decline stops after persisting the decision.
            if (action == ContactRequestUiAction.Accept) {
                ContactRepository(database).upsertContact(
                    authoritativeRequest.peerAddress,
                    authoritativeRequest.displayName,
                    authoritativeRequest.displayName,
                    "accepted_contact_request",
                    kind = ContactConnectionKind.Connected,
                    confirmed = true,
                )
                ContactRequestQuarantineRepository(database).releaseForPeer(
                    authoritativeRequest.peerAddress,
                    MessageRepository(database),
                )
            }
        }
        // This is logged only after the transaction has committed, so it records decisions that
        // were actually persisted.
        DiagnosticLogRepository(database).log(
            "INFO",
            "fast_push",
            "fast_contact_request_decision_sent",
            conversation.id,
            fastMessageId = result.fastMessageId,
            details = "status=${status.value}; accepted=${result.accepted}; deduped=${result.deduped}; targetCount=${result.targetCount}",
        )
        // The list is empty because delivery already happened on the fast path and nothing is
        // queued. The flag is true only for Accept.
        ContactRequestActionDispatch(
            EnqueuedContactRequestAction(emptyList(), decision.wallet),
            action == ContactRequestUiAction.Accept,
        )
    }
    return dispatch()
}

internal fun acceptContactRequestInScope(
    context: Context,
    actionableRequest: ContactRequestEntity,
    database: AlneMexDatabase,
    currentWallet: WalletSummary,
    profileStore: AlneMexProfileStore,
    conversationRepository: ConversationRepository,
    chatSend: ChatSendUseCase,
    chatOutboxBroadcast: ChatOutboxBroadcastUseCase,
    requestSessionScope: CoroutineScope,
) {
    // The accept runs detached in the request scope. Any failure, including a failed scope check,
    // is shown as a short toast rather than rethrown.
    requestSessionScope.launch {
        runCatching {
            executeContactRequestAction(
                action = ContactRequestUiAction.Accept,
                authoritativeRequest = actionableRequest,
                appContext = context.applicationContext,
                appDatabase = database,
                currentWallet = currentWallet,
                profileStore = profileStore,
                conversationRepository = conversationRepository,
                chatSend = chatSend,
                chatOutboxBroadcast = chatOutboxBroadcast,
                overrideSend = null,
                requestSessionScope = requestSessionScope,
            )
        }.onFailure { throwable ->
            Toast.makeText(context, localizedUiError(throwable, "Anfrage konnte nicht angenommen werden."), Toast.LENGTH_SHORT).show()
        }
    }
}
