/*
 * Transitioning while a placeholder awaits publish; Ready once a snapshot is published.
 */
package com.alnemex.android.wallet

enum class WalletV2ExperimentalRuntimePhase {
    Transitioning,
    Ready
}
