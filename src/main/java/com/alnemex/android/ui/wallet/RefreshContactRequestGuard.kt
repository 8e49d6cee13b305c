/*
 * Builds a coroutine-scoped action that runs a contact refresh through
 * runContactRequestWriteAction, tagged as ContactRequestWriteAction.Refresh. It hands that call
 * the wallet, the KAS balance checker, the blocked callback and a refresh block.
 * runContactRequestWriteAction decides whether and when that block executes.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.profile.AlneMexProfileStore
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CoroutineScope

/**
 * Calling this starts nothing. The result needs a CoroutineScope receiver, so the caller must
 * launch it, and each run builds a fresh refresh block.
 */
internal fun refreshContactRequestGuard(
    wallet: WalletSummary,
    kasBalanceChecker: ContactRequestKasBalanceChecking,
    onKasBalanceBlocked: (ContactRequestKasBalanceState) -> Unit,
    contact: ContactEntity,
    context: Context,
    profileStore: AlneMexProfileStore,
    conversationRepository: ConversationRepository,
    chatSendUseCase: ChatSendUseCase,
    outboxBroadcastUseCase: ChatOutboxBroadcastUseCase,
): suspend CoroutineScope.() -> Unit = {
    runContactRequestWriteAction(
        ContactRequestWriteAction.Refresh,
        null,
        wallet,
        kasBalanceChecker,
        onKasBalanceBlocked,
        refreshContactRequestBlock(
            contact,
            context,
            wallet,
            profileStore,
            conversationRepository,
            chatSendUseCase,
            outboxBroadcastUseCase,
        ),
    )
}
