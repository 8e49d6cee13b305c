/*
 * Closed set of gift claim states: Claimed carries a transaction id, Unavailable carries a
 * message, and the other states carry no data.
 */
package com.alnemex.android.gift

sealed interface AlneMexGiftClaimState {
    data object Checking : AlneMexGiftClaimState

    data object Eligible : AlneMexGiftClaimState

    data object Claiming : AlneMexGiftClaimState

    data class Claimed(
        val txId: String,
    ) : AlneMexGiftClaimState

    data object AlreadyClaimed : AlneMexGiftClaimState

    data class Unavailable(
        val message: String,
    ) : AlneMexGiftClaimState
}
