/*
 * Performs the Retract UI action through executeContactRequestAction and turns any failure other
 * than cancellation into a short localized toast. The action receives the application context,
 * while the toast uses the caller's context. The one null argument sits between the outbox use
 * case and the scope.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.widget.Toast
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.profile.AlneMexProfileStore
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Retracts one contact request and reports failure as a short toast instead of throwing, so the
 * caller sees no exception from this path other than cancellation.
 */
suspend fun retractContactRequestLaunch(
    entity: ContactRequestEntity,
    context: Context,
    database: AlneMexDatabase,
    summary: WalletSummary,
    profileStore: AlneMexProfileStore,
    conversationRepository: ConversationRepository,
    chatSendUseCase: ChatSendUseCase,
    outboxBroadcastUseCase: ChatOutboxBroadcastUseCase,
    scope: CoroutineScope
) {
    // runCatching also catches CancellationException, which is why onFailure rethrows it. Without
    // that rethrow, a cancelled coroutine would show an error toast and keep running.
    runCatching {
        executeContactRequestAction(
            ContactRequestUiAction.Retract,
            entity,
            context.applicationContext,
            database,
            summary,
            profileStore,
            conversationRepository,
            chatSendUseCase,
            outboxBroadcastUseCase,
            null,
            scope
        )
    }.onFailure { throwable ->
        if (throwable is CancellationException) throw throwable
        // The throwable is passed to localizedUiError with a German fallback message for the toast
        // text.
        Toast.makeText(
            context,
            localizedUiError(throwable, "Anfrage konnte nicht zurueckgezogen werden."),
            Toast.LENGTH_SHORT
        ).show()
    }
}
