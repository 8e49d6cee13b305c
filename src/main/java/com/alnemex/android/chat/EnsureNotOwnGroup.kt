/*
 * Guards a group join: the messaging use case checks whether the raw input and join preview target
 * a group managed by the wallet's group account address, and a match aborts with an exception.
 */
package com.alnemex.android.chat

import com.alnemex.android.groups.GroupsFastFeedJoinPreview
import com.alnemex.android.groups.GroupsFastFeedResolvedJoinCode
import com.alnemex.android.wallet.WalletGroupAccount0Binding

internal suspend fun ensureNotOwnGroup(
    code: GroupsFastFeedResolvedJoinCode,
    preview: GroupsFastFeedJoinPreview,
    groupMessagingUseCase: GroupMessagingUseCase,
    input: String,
    groupIdentity: WalletGroupAccount0Binding
) {
    if (groupMessagingUseCase.isOwnManagedGroupJoinTarget(
            input = input,
            preview = preview,
            walletAddress = groupIdentity.address
        )
    ) {
        // On a normal return the caller's join can proceed; this exception stops it unless the
        // caller catches IllegalStateException.
        throw IllegalStateException("own_group")
    }
}
