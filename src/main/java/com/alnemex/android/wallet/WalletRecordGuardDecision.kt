/*
 * Enumerates the three outcomes a wallet record guard decision can take.
 */
package com.alnemex.android.wallet

enum class WalletRecordGuardDecision {
    Matched,
    SessionAdoptionRequired,
    GuardRejected,
}
