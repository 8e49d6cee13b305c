/*
 * Rejects an incoming contact request along the same path as accepting it. The request is reloaded
 * on the IO dispatcher, the Reject write action goes through runContactRequestWriteAction with
 * that copy's transaction id, and the block calls executeContactRequestAction inline instead of
 * through a separate helper. No responder display name is sent.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.widget.Toast
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.profile.AlneMexProfileStore
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Takes the same parameters as acceptContactRequest, so callers can switch between the two without
 * other changes.
 */
internal suspend fun CoroutineScope.rejectContactRequest(
    wallet: WalletSummary,
    kasBalanceChecker: ContactRequestKasBalanceChecking,
    onKasBalanceBlocked: (ContactRequestKasBalanceState) -> Unit,
    contactRequestRepository: ContactRequestRepository,
    request: ContactRequestEntity,
    context: Context,
    database: AlneMexDatabase,
    profileStore: AlneMexProfileStore,
    conversationRepository: ConversationRepository,
    chatSendUseCase: ChatSendUseCase,
    outboxBroadcastUseCase: ChatOutboxBroadcastUseCase,
    ownerScope: CoroutineScope,
) {
    // Re-read the request from the repository before checking the balance;
    // stop if it is no longer actionable.
    val authoritativeRequest = withContext(Dispatchers.IO) {
        // Null stops the reject quietly; no toast is shown.
        contactRequestRepository.authoritativeActionRequest(request)
    } ?: return
    // The transaction id comes from the reloaded request, so the write action and the executed
    // action refer to the same entity.
    runContactRequestWriteAction(
        action = ContactRequestWriteAction.Reject,
        requestTxId = authoritativeRequest.requestTxId,
        expectedWallet = wallet,
        checker = kasBalanceChecker,
        onBlocked = onKasBalanceBlocked,
    ) {
        // A failure of the reject action ends in a short toast; a cancellation goes on to the caller.
        runCatching {
            // The positional null is the responder display name; unlike accept, no profile lookup
            // happens here.
            executeContactRequestAction(
                action = ContactRequestUiAction.Reject,
                request = authoritativeRequest,
                context = context.applicationContext,
                database = database,
                wallet = wallet,
                profileStore = profileStore,
                conversationRepository = conversationRepository,
                chatSendUseCase = chatSendUseCase,
                outboxBroadcastUseCase = outboxBroadcastUseCase,
                null,
                avatarReconcileScope = ownerScope,
            )
        }.onFailure { throwable ->
            if (throwable is CancellationException) throw throwable
            // The toast uses the context as passed, not its application context.
            Toast.makeText(
                context,
                localizedUiError(
                    throwable,
                    "Anfrage konnte nicht abgelehnt werden.",
                ),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
