/*
 * Four persisted phases: commit or reveal, each either ready or unknown.
 */
package com.alnemex.android.wallet.kns

enum class WalletKnsPersistedMediaChainExecutionPhase {
    CommitReady,
    CommitUnknown,
    RevealReady,
    RevealUnknown
}
