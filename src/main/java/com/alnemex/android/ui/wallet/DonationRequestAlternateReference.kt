/*
 * Wraps the donation request as a (ULong) -> Unit function object, so a UI callback that takes an
 * amount can be passed around. The scope, states, repositories and callbacks it needs are fixed at
 * construction. Each invocation forwards all of them, plus the amount, to requestDonation
 * unchanged.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.AlneMexDatabase
import kotlinx.coroutines.CoroutineScope

internal class DonationRequestAlternateReference(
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
     * Holds no state of its own, so each call invokes requestDonation again with the same captured
     * dependencies.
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
