/*
 * Lists why discovery stopped: gap completed, unknown activity, an exhausted budget, or no seed.
 */
package com.alnemex.android.wallet

enum class WalletDiscoveryStopReason {
    CompletedGap,
    ActivityUnknown,
    AddressBudget,
    RequestBudget,
    TimeBudget,
    SeedUnavailable,
}
