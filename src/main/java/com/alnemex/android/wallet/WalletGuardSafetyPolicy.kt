/*
 * Tells whether the wallet guard's safety checks are turned on.
 */
package com.alnemex.android.wallet

interface WalletGuardSafetyPolicy {
    val isEnabled: Boolean
}
