/*
 * Accepts an incoming contact request from the wallet UI. acceptContactRequest reloads the request
 * on the IO dispatcher and passes the Accept write action, that copy's transaction id, the wallet,
 * the balance checker and the blocked callback to runContactRequestWriteAction. Its block,
 * acceptContactRequestEffects, runs the shared executeContactRequestAction with the local
 * profile's display name and turns any failure other than cancellation into a toast.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.widget.Toast
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.profile.AlneMexProfileStore
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The receiver scope is not used directly; ownerScope is what reaches the action as the scope for
 * avatar reconciliation.
 */
internal suspend fun CoroutineScope.acceptContactRequest(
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
        // A null result returns at once, with no balance check, no action and no toast; otherwise
        // the reloaded entity, not the caller's request, is used from here on.
        contactRequestRepository.authoritativeActionRequest(request)
    } ?: return
    runContactRequestWriteAction(
        action = ContactRequestWriteAction.Accept,
        requestTxId = authoritativeRequest.requestTxId,
        expectedWallet = wallet,
        checker = kasBalanceChecker,
        onBlocked = onKasBalanceBlocked,
    ) {
        // This block holds every side effect of accepting; whether it runs is left to
        // runContactRequestWriteAction.
        acceptContactRequestEffects(
            request = authoritativeRequest,
            context = context,
            database = database,
            wallet = wallet,
            profileStore = profileStore,
            conversationRepository = conversationRepository,
            chatSendUseCase = chatSendUseCase,
            outboxBroadcastUseCase = outboxBroadcastUseCase,
            ownerScope = ownerScope,
        )
    }
}

/**
 * Accepts under the local profile name. Any failure ends in a short toast, as on the reject path.
 */
private suspend fun acceptContactRequestEffects(
    request: ContactRequestEntity,
    context: Context,
    database: AlneMexDatabase,
    wallet: WalletSummary,
    profileStore: AlneMexProfileStore,
    conversationRepository: ConversationRepository,
    chatSendUseCase: ChatSendUseCase,
    outboxBroadcastUseCase: ChatOutboxBroadcastUseCase,
    ownerScope: CoroutineScope,
) {
    // runCatching catches every Throwable, so the CancellationException check below is what lets
    // coroutine cancellation reach the caller instead of showing a toast.
    runCatching {
        // The display name is loaded inside runCatching, so a failure while reading the local
        // profile also ends in the toast. The action gets the application context, while the toast
        // below uses the context as passed.
        executeContactRequestAction(
            action = ContactRequestUiAction.Accept,
            request = request,
            context = context.applicationContext,
            database = database,
            wallet = wallet,
            profileStore = profileStore,
            conversationRepository = conversationRepository,
            chatSendUseCase = chatSendUseCase,
            outboxBroadcastUseCase = outboxBroadcastUseCase,
            responderDisplayName = profileStore.loadLocal(wallet.address).displayName,
            avatarReconcileScope = ownerScope,
        )
    }.onFailure { throwable ->
        if (throwable is CancellationException) throw throwable
        // localizedUiError receives the fixed German text as the message to fall back on.
        Toast.makeText(context, localizedUiError(throwable, "Anfrage konnte nicht angenommen werden."), Toast.LENGTH_SHORT).show()
    }
}
