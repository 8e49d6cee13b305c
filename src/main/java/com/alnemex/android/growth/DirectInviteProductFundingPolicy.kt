/*
 * Sums UTXO amounts, capping at ULong.MAX_VALUE, and asks the liquidity guard whether that total
 * is spendable; an empty list is never spendable.
 */
package com.alnemex.android.growth

import com.alnemex.android.chat.MessengerLiquidityGuard
import com.alnemex.android.core.NativeKaspaUtxo

internal object DirectInviteProductFundingPolicy {
    fun hasSpendable(candidates: List<NativeKaspaUtxo>): Boolean {
        val total =
            candidates.fold(0UL) { sum, candidate ->
                if (ULong.MAX_VALUE - sum < candidate.amountSompi) {
                    ULong.MAX_VALUE
                } else {
                    sum + candidate.amountSompi
                }
            }

        return candidates.isNotEmpty() && MessengerLiquidityGuard.hasSpendableBalance(total)
    }
}
