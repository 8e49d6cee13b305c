/*
 * Holds a group, the current wallet and a list of participant addresses. When invoked, it asks the
 * use case to update that group's participants, passing the wallet's address as the owner, and
 * returns the enqueued action.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.EnqueuedGroupAction
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.wallet.WalletSummary

private class ParticipantUpdateAction(
    private val groupMessagingUseCase: GroupMessagingUseCase,
    private val group: GroupConversationEntity,
    private val currentWallet: WalletSummary,
    private val participantAddresses: List<String>
) {
    suspend operator fun invoke(): EnqueuedGroupAction {
        return groupMessagingUseCase.updateParticipants(
            group = group,
            ownerAddress = currentWallet.address,
            participantAddresses = participantAddresses
        )
    }
}
