/*
 * Sealed set of four lifecycle shapes, so an exhaustive when must handle each one. The two vault
 * variants pair a current state with an optional previous state. The scheduled and
 * recipient-locked payment variants hold one state and have no predecessor.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.wallet.inactivity.InactivityLifecycleDecodedState
import com.alnemex.android.wallet.scheduled.ScheduledPaymentSchedulerState
import com.alnemex.android.wallet.vault.VaultLifecycleState

sealed interface ProgrammableBackupTypedLifecycle {
    data class Vault(
        val current: VaultLifecycleState,
        val previous: VaultLifecycleState?,
    ) : ProgrammableBackupTypedLifecycle

    data class InactivityVault(
        val current: InactivityLifecycleDecodedState,
        val previous: InactivityLifecycleDecodedState?,
    ) : ProgrammableBackupTypedLifecycle

    /**
     * Unlike the vault variants, this one carries no previous state.
     */
    data class ScheduledPayment(
        val state: ScheduledPaymentSchedulerState,
    ) : ProgrammableBackupTypedLifecycle

    data class RecipientLockedPayment(
        val state: ProgrammableBackupRecipientLockedPaymentState,
    ) : ProgrammableBackupTypedLifecycle
}
