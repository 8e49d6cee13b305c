/*
 * Runs a user's accept or decline of a contact request while the wallet secret is unlocked: it
 * uses a given contact-invite send session or begins one, builds a graph runtime plan for the
 * operation, carries out the fast action under that plan, and then may continue with the current
 * chat's fast path. The send's owned lease is closed last whether the steps succeed or throw.
 * acceptContactRequestInScope starts the accept in the request's coroutine scope and turns
 * failures into a toast.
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every step runs inside the unlock callback, so nothing here proceeds without a wallet secret;
 * exceptions from the plan, the fast action or the continuation propagate to the caller.
 */
private suspend fun executeContactRequestAction(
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
    // The text handed to withUnlockedWalletSecret depends only on whether the wallet is currently
    // locked.
    val secret = if (currentWallet.locked) {
        alnemexText("Entsperren").toString()
    } else {
        alnemexText("Anfragen und Chats: Secret").toString()
    }
    withUnlockedWalletSecret(appContext, secret) { walletSecret ->
        val sessionLifecycle = ContactInviteSendSessionLifecycle()
        // A supplied overrideSend is used as it is; otherwise a new send is begun from wallet
        // material derived from the unlocked secret, bound to requestSessionScope, and its onStale
        // callback reports the scope change to the database.
        val send = overrideSend ?: chatSend.beginContactInviteSend(
            recipientAddress = null,
            walletMaterial = currentWallet.owner()
                .toAlneMexWalletMaterialV1(walletSecret)
                .kbWalletMaterialV1ToOwnedBytes(),
            sessionScope = requestSessionScope,
            onStale = { appDatabase.onContactInviteSendScopeChanged("android_wallet_uid") },
        )
        try {
            // The plan must exist before the fast action runs; both are built on the same
            // send.session.
            val plan = ContactRequestGraphRuntimePlanner.plan(
                operation = when (action) {
                    // Only two UI actions exist, so the when maps each one to its processed
                    // operation with no other branch.
                    ContactRequestUiAction.Accept -> ContactRequestProcessedOperation.Accept
                    ContactRequestUiAction.Decline -> ContactRequestProcessedOperation.Decline
                },
                walletAddress = currentWallet.address,
                walletPublicKeyHex = currentWallet.publicKeyHex,
                session = send.session,
            )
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
                // Consuming in finally means the plan is settled, with an empty overlay, no
                // publication and the swap cancelled, even when the fast action throws.
                plan.consume(
                    overlay = GraphOverlay0(),
                    publication = ContactRequestProcessedPublication.Neither,
                    cancelSwap = true,
                )
            }
            // The continuation runs only for a send this call began itself and only when that send
            // can plan a runtime; if the fast action threw, this line is never reached.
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
            // Runs after every path above, including failures and a supplied overrideSend, so the
            // lease is never left open by this method.
            send.closeOwnedLeaseIfStillPresent()
        }
    }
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
    // The accept runs detached in the request scope. Any failure other than cancellation, including
    // a failed scope check, is shown as a short toast rather than rethrown.
    requestSessionScope.launch {
        // runCatching also catches CancellationException, so onFailure rethrows it to keep
        // coroutine cancellation working; every other failure ends at the toast.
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
            if (throwable is CancellationException) throw throwable
            Toast.makeText(context, localizedUiError(throwable, "Anfrage konnte nicht angenommen werden."), Toast.LENGTH_SHORT).show()
        }
    }
}
