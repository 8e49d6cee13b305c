/*
 * Upserts the support conversation, queues a payment into it and then sets actionStatus to a
 * success message or a localized failure message. Both steps share one runCatching, so an error in
 * either is reported the same way.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.i18n.localizedUiError

// Queues the donation payment in the support conversation and reports the outcome in the status line.
internal suspend fun sendDonation(
    chatSendUseCase: ChatSendUseCase,
    amountSompi: ULong,
    contactRepository: ContactRepository,
    conversationRepository: ConversationRepository,
    database: AlneMexDatabase,
    onOpenChats: () -> Unit,
    actionStatus: MutableState<String>,
    isSendingDonation: MutableState<Boolean>,
) {
    runCatching {
        // enqueuePayment needs the conversation returned here, so this upsert has to finish first.
        val supportConversation = upsertSupportConversation(
            contactRepository = contactRepository,
            conversationRepository = conversationRepository,
            database = database,
        )
        chatSendUseCase.enqueuePayment(
            conversation = supportConversation,
            amountSompi = amountSompi,
            note = alnemexText("Gift Wallet donation"),
        )
    }.onSuccess {
        actionStatus.value = alnemexText("Spende wurde in die Outbox gelegt.")
        // Navigation happens only on success, after the status text is set.
        onOpenChats()
    }.onFailure { error ->
        actionStatus.value = error.localizedUiError("Spende konnte nicht angelegt werden.")
    }
    // This sits outside runCatching, so the flag is cleared after either outcome.
    isSendingDonation.value = false
}
