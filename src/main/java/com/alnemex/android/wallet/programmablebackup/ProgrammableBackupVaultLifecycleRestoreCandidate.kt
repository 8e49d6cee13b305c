/*
 * Pairs a vault lifecycle state with its nullable predecessor, the same shape as the Vault
 * variant.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.wallet.vault.VaultLifecycleState

data class ProgrammableBackupVaultLifecycleRestoreCandidate(
    val current: VaultLifecycleState,
    val previous: VaultLifecycleState?,
)
