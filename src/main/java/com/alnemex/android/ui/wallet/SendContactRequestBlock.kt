/*
 * Packages sending a contact request as a suspend lambda, so building it does no work. When
 * invoked, it runs executeSendContactRequest with the database and the application context. It
 * reports any non-cancellation failure as a short toast, using localizedUiError with a fixed
 * fallback.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.widget.Toast
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.db.ContactEntity
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.profile.AlneMexProfileStore
import com.alnemex.android.wallet.WalletSummary
import kotlin.coroutines.cancellation.CancellationException

internal fun sendContactRequestBlock(
    contact: ContactEntity,
    context: Context,
    database: AlneMexDatabase,
    wallet: WalletSummary,
    profileStore: AlneMexProfileStore,
    conversationRepository: ConversationRepository,
    chatSendUseCase: ChatSendUseCase,
    outboxBroadcastUseCase: ChatOutboxBroadcastUseCase,
): suspend () -> Unit = {
    try {
        // Only the application context goes into the send work, while the toast below keeps the
        // context passed here.
        executeSendContactRequest(
            contact,
            context.applicationContext,
            database,
            wallet,
            profileStore,
            conversationRepository,
            chatSendUseCase,
            outboxBroadcastUseCase,
        )
    } catch (cancellation: CancellationException) {
        // Must come before the Throwable catch, or cancellation of the running coroutine would be
        // swallowed as a toast.
        throw cancellation
    } catch (throwable: Throwable) {
        // Any other failure stops here as a short toast instead of propagating.
        Toast.makeText(context, localizedUiError(throwable, "Kontaktanfrage konnte nicht gesendet werden."), Toast.LENGTH_SHORT).show()
    }
}
