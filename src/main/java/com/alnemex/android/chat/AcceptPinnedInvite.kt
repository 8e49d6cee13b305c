package com.alnemex.android.chat

import com.alnemex.android.wallet.WalletGroupAccount0Binding

internal suspend fun acceptPinnedInvite(
    gmuc: GroupMessagingUseCase,
    groupIdentity: WalletGroupAccount0Binding,
    groupId: String,
    account0Wallet: String,
    recipients: List<String>,
): EnqueuedGroupAction =
    ProcessOwnedSendAuthority.acquire(gmuc.database, groupIdentity.address).use { authority ->
        gmuc.acceptInviteUnderAuthority(
            groupId = groupId,
            account0Wallet = account0Wallet,
            groupIdentity = groupIdentity,
            sendAuthority = authority,
            expectedRecipients = recipients,
        )
    }
