/*
 * Accepts a group invite under a send authority acquired for the group identity's address, and
 * returns the enqueued action.
 */
package com.alnemex.android.chat

import com.alnemex.android.wallet.WalletGroupAccount0Binding

/**
 * The use block closes the authority once acceptInviteUnderAuthority returns or throws.
 */
internal suspend fun acceptPinnedInvite(
    groupMessaging: GroupMessagingUseCase,
    groupIdentity: WalletGroupAccount0Binding,
    groupId: String,
    account0Wallet: String,
    recipients: List<String>,
): EnqueuedGroupAction =
    ProcessOwnedSendAuthority.acquire(groupMessaging.database, groupIdentity.address).use { authority ->
        groupMessaging.acceptInviteUnderAuthority(
            groupId = groupId,
            account0Wallet = account0Wallet,
            groupIdentity = groupIdentity,
            sendAuthority = authority,
            expectedRecipients = recipients,
        )
    }
