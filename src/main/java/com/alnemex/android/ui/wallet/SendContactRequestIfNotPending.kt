/*
 * Sends a contact request to one group participant unless a pending request for that address
 * already exists, and reports the outcome as the status text of the owning group. The pending
 * check runs on IO; if nothing is pending, the send is wrapped in runContactRequestWriteAction
 * with the current wallet and balance checker, whose blocked state goes to the dialog state. The
 * Boolean it returns then picks the status.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.ChatOutboxBroadcastUseCase
import com.alnemex.android.chat.ChatSendUseCase
import com.alnemex.android.db.ContactRequestRepository
import com.alnemex.android.db.ContactRequestStatus
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.db.GroupParticipantEntity
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.WalletSummary
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * groupChatStatusByGroupId holds one status text per group id, and every status set here goes to
 * the ownerGroupId entry.
 */
internal suspend fun sendContactRequestIfNotPending(ownerGroupId: String, currentWallet: WalletSummary?, contactRequestKasBalanceChecker: ContactRequestKasBalanceChecking, contactRequestRepository: ContactRequestRepository, participantAddress: String, groupChatStatusByGroupId: MutableState<Map<String, String>>, contactRequestKasBalanceDialogState: MutableState<ContactRequestKasBalanceState?>, participant: GroupParticipantEntity, contentOutboxBroadcastUseCase: ChatOutboxBroadcastUseCase, conversationRepository: ConversationRepository, contentChatSendUseCase: ChatSendUseCase) {
    // runCatching also catches CancellationException, so onFailure rethrows it to keep coroutine
    // cancellation working; any other failure becomes the failure text.
    runCatching {
        // A request that is still pending for this peer is reported as sent without sending again.
        val alreadyPending = withContext(Dispatchers.IO) { contactRequestRepository.listForPeer(participantAddress).any { it.status == ContactRequestStatus.Pending.value } }
        // If the action returns false, for example after onBlocked fired, the status is set to
        // null instead of a text. This also runs after any onStatus texts from the broadcast, so
        // its value is the one left in place.
        if (alreadyPending) { setGroupChatStatus(groupChatStatusByGroupId, ownerGroupId, alnemexText("Kontaktanfrage gesendet")) } else { runContactRequestWriteAction(action = ContactRequestWriteAction.SendOrResend, requestTxId = null, expectedWallet = currentWallet, checker = contactRequestKasBalanceChecker, onBlocked = { contactRequestKasBalanceDialogState.value = it }) { sendContactRequestToParticipant(participantAddress, participant, contentOutboxBroadcastUseCase, conversationRepository, contentChatSendUseCase, ownerGroupId, groupChatStatusByGroupId) }.also { sent -> setGroupChatStatus(groupChatStatusByGroupId, ownerGroupId, if (sent) alnemexText("Kontaktanfrage gesendet") else null) } }
    }.onFailure { if (it is CancellationException) throw it; setGroupChatStatus(groupChatStatusByGroupId, ownerGroupId, alnemexText("Kontaktanfrage konnte nicht gesendet werden.")) }
}
