/*
 * Is the engine's outcome: Disabled when a feature flag is off, otherwise an evaluated snapshot.
 */
package com.alnemex.android.wallet.privacy

sealed class WalletPrivacyEngineResult {
    data object Disabled : WalletPrivacyEngineResult()

    data class Evaluated(val snapshot: WalletPrivacySnapshot) : WalletPrivacyEngineResult()
}
