/*
 * Value holder for whether the remote policy enables new funding.
 */
package com.alnemex.android.wallet

data class GuardedMainnetRemotePolicy(
    val newFundingEnabled: Boolean,
)
