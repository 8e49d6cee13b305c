/*
 * Wraps the wallet panel's dependencies and its shared state holders into one object that can be
 * passed wherever a (ULong) -> Unit amount callback is expected. Calling it hands the chosen
 * amount on to requestDonation.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.AlneMexDatabase
import kotlinx.coroutines.CoroutineScope
import kotlin.ULong

// Forwards a chosen donation amount, together with the panel's captured state, to requestDonation.
internal class RequestDonationAmount(
    private val requestProtectedPayment: ((() -> Unit) -> Unit),
    private val scope: CoroutineScope,
    private val isSendingDonation: MutableState<Boolean>,
    private val chatSendUseCase: ChatSendUseCase,
    private val contactRepository: ContactRepository,
    private val conversationRepository: ConversationRepository,
    private val database: AlneMexDatabase,
    private val onOpenChats: () -> Unit,
    private val actionStatus: MutableState<String>,
) : (ULong) -> Unit {
    /**
     * Only the amount differs between calls, so every call writes its progress and status into the
     * same isSendingDonation and actionStatus states the panel reads.
     */
    override fun invoke(amount: ULong) {
        requestDonation(
            requestProtectedPayment = requestProtectedPayment,
            scope = scope,
            isSendingDonation = isSendingDonation,
            chatSendUseCase = chatSendUseCase,
            contactRepository = contactRepository,
            conversationRepository = conversationRepository,
            database = database,
            onOpenChats = onOpenChats,
            actionStatus = actionStatus,
            amount = amount,
        )
    }
}
