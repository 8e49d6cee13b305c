/*
 * Pairs a current decoded inactivity lifecycle state with an optional previous one for restoring.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.wallet.inactivity.InactivityLifecycleDecodedState

data class ProgrammableBackupInactivityVaultRestoreCandidate(
    val current: InactivityLifecycleDecodedState,
    val previous: InactivityLifecycleDecodedState?,
)
