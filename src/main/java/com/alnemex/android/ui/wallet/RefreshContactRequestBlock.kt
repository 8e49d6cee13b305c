/*
 * Packages a contact refresh as a suspend lambda, so calling this function does no work until the
 * lambda is invoked. When it runs, it calls executeRefreshContactRequest. Any failure other than
 * cancellation becomes a short toast, with text from localizedUiError and a fixed fallback.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.widget.Toast
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.profile.AlneMexProfileStore
import com.alnemex.android.wallet.WalletSummary
import kotlin.coroutines.cancellation.CancellationException

internal fun refreshContactRequestBlock(
    contact: ContactEntity,
    context: Context,
    wallet: WalletSummary,
    profileStore: AlneMexProfileStore,
    conversationRepository: ConversationRepository,
    chatSendUseCase: ChatSendUseCase,
    outboxBroadcastUseCase: ChatOutboxBroadcastUseCase,
): suspend () -> Unit = {
    try {
        // Only the application context reaches the refresh work. The toast below still uses the
        // context given to this function.
        executeRefreshContactRequest(
            contact,
            context.applicationContext,
            wallet,
            profileStore,
            conversationRepository,
            chatSendUseCase,
            outboxBroadcastUseCase,
        )
    } catch (cancellation: CancellationException) {
        // Catching Throwable below would otherwise swallow cancellation, so the coroutine running
        // this block could not end as cancelled.
        throw cancellation
    } catch (throwable: Throwable) {
        // Failures end as a short toast, and only cancellation is rethrown.
        Toast.makeText(context, localizedUiError(throwable, "Kontakt konnte nicht aufgefrischt werden."), Toast.LENGTH_SHORT).show()
    }
}
