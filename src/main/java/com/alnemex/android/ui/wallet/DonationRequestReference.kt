/*
 * Adapts requestDonation to the function type (ULong) -> Unit. Every dependency is taken once in
 * the constructor, and invoking the object with an amount calls requestDonation with those
 * dependencies and that amount.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.AlneMexDatabase
import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState fields are held as references, so any writes requestDonation makes to them
 * reach the same state the caller observes.
 */
internal class DonationRequestReference(
    private val requestProtectedPayment: (() -> Unit) -> Unit,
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
     * The amount is forwarded exactly as given, and no check is made here.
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
