/*
 * Retracts a contact request in two stages. First it reloads the request on the IO dispatcher and
 * returns quietly if no actionable version comes back. The reloaded request's transaction id, the
 * wallet summary and the balance checker then go to runContactRequestWriteAction as a Retract
 * action, together with the callback for a blocked balance state. The retraction itself,
 * retractContactRequestLaunch, is passed as the trailing block, so it runs only if and when that
 * wrapper invokes it.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.profile.AlneMexProfileStore
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun retractContactRequestFlow(
    entity: ContactRequestEntity,
    summary: WalletSummary,
    kasBalanceChecking: ContactRequestKasBalanceChecking,
    onKasBalanceBlocked: (ContactRequestKasBalanceState) -> Unit,
    contactRequestRepository: ContactRequestRepository,
    context: Context,
    database: AlneMexDatabase,
    profileStore: AlneMexProfileStore,
    conversationRepository: ConversationRepository,
    chatSendUseCase: ChatSendUseCase,
    outboxBroadcastUseCase: ChatOutboxBroadcastUseCase,
    scope: CoroutineScope
) {
    // Re-read the request so the retract acts on its current state; nothing to do if it is gone.
    val freshRequest = withContext(Dispatchers.IO) {
        loadActionableRequest(contactRequestRepository, entity)
    } ?: return

    // The transaction id comes from freshRequest, not entity, so the write action sees the
    // reloaded state.
    runContactRequestWriteAction(
        ContactRequestWriteAction.Retract,
        freshRequest.requestTxId,
        summary,
        kasBalanceChecking,
        onKasBalanceBlocked
    ) {
        // Passes freshRequest rather than the caller's entity, so the retraction works on the
        // state that was just read.
        retractContactRequestLaunch(
            freshRequest,
            context,
            database,
            summary,
            profileStore,
            conversationRepository,
            chatSendUseCase,
            outboxBroadcastUseCase,
            scope
        )
    }
}
