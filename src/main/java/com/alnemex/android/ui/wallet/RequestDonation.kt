/*
 * Guards a donation behind the protected-payment prompt and a busy flag. The actual sending is
 * left to sendDonation, launched in the given scope.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends a donation of a positive amount once the protected-payment prompt passes. While one is
 * being sent, further requests are ignored.
 */
internal fun requestDonation(
    requestProtectedPayment: (() -> Unit) -> Unit,
    scope: CoroutineScope,
    isSendingDonation: MutableState<Boolean>,
    chatSendUseCase: ChatSendUseCase,
    contactRepository: ContactRepository,
    conversationRepository: ConversationRepository,
    database: AlneMexDatabase,
    onOpenChats: () -> Unit,
    actionStatus: MutableState<String>,
    amount: ULong,
) {
    // A zero amount is dropped, and the busy check here keeps the prompt from opening while a
    // donation is being sent.
    if (amount == 0uL || isSendingDonation.value) return
    requestProtectedPayment {
        // Checked again because the prompt may confirm after another send has started. The flag is
        // set before the launch, so a second confirmation stops here.
        if (isSendingDonation.value) return@requestProtectedPayment
        isSendingDonation.value = true
        scope.launch {
            // The busy flag is passed on; nothing in this function sets it back to false.
            sendDonation(
                chatSendUseCase = chatSendUseCase,
                amountSompi = amount,
                contactRepository = contactRepository,
                conversationRepository = conversationRepository,
                database = database,
                onOpenChats = onOpenChats,
                actionStatus = actionStatus,
                isSendingDonation = isSendingDonation,
            )
        }
    }
}
