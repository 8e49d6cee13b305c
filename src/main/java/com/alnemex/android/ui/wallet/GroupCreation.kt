/*
 * Wraps a group creation request as a suspending call that returns the use case's enqueued action
 * unchanged.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.EnqueuedGroupAction
import com.alnemex.android.chat.GroupMessagingUseCase

internal class GroupCreation(
    private val groupMessagingUseCase: GroupMessagingUseCase,
    private val name: String,
    private val selectedContacts: List<String>,
) {
    suspend operator fun invoke(): EnqueuedGroupAction = groupMessagingUseCase.createGroup(
        name = name,
        participantAddresses = selectedContacts,
    )
}
