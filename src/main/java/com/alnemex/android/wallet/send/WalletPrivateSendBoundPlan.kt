package com.alnemex.android.wallet.send

import com.alnemex.android.db.WalletAddressEntity

/**
 * Private-send plan after binding; claimedChange is null when no change address was claimed.
 */
data class WalletPrivateSendBoundPlan(
    val plan: WalletPrivateSendPlan,
    val claimedChange: WalletAddressEntity?,
)
