/*
 * Lifecycle states a pending reveal record takes in the recovery store.
 */
package com.alnemex.android.wallet.kns

enum class WalletKnsPendingRevealState {
    Staged,
    CommitAccepted,
    Resuming,
}
