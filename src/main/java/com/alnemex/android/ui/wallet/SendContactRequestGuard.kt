package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.profile.AlneMexProfileStore
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CoroutineScope

/**
 * Sends or resends the contact request as a write action behind the KAS balance check.
 */
internal fun sendContactRequestGuard(
    wallet: WalletSummary,
    kasBalanceChecker: ContactRequestKasBalanceChecking,
    onKasBalanceBlocked: (ContactRequestKasBalanceState) -> Unit,
    contact: ContactEntity,
    context: Context,
    database: AlneMexDatabase,
    profileStore: AlneMexProfileStore,
    conversationRepository: ConversationRepository,
    chatSendUseCase: ChatSendUseCase,
    outboxBroadcastUseCase: ChatOutboxBroadcastUseCase,
): suspend CoroutineScope.() -> Unit = {
    runContactRequestWriteAction(
        ContactRequestWriteAction.SendOrResend,
        null,
        wallet,
        kasBalanceChecker,
        onKasBalanceBlocked,
        sendContactRequestBlock(
            contact,
            context,
            database,
            wallet,
            profileStore,
            conversationRepository,
            chatSendUseCase,
            outboxBroadcastUseCase,
        ),
    )
}
