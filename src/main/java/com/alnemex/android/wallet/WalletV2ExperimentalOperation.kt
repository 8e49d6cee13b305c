/*
 * Enumerates wallet operation kinds, from new risky actions to background protection.
 */
package com.alnemex.android.wallet

enum class WalletV2ExperimentalOperation {
    NewRisky,
    ExistingRead,
    Export,
    Restore,
    RequiredProtection,
    BackgroundProtection,
}
