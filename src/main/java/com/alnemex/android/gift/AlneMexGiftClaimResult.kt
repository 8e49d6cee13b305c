/*
 * Pairs a gift claim state with an optional endpoint string.
 */
package com.alnemex.android.gift

data class AlneMexGiftClaimResult(
    val state: AlneMexGiftClaimState,
    val endpoint: String?,
)
