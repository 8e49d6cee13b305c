/*
 * Holds the wallet screen's first-run growth state as one immutable value: feature flags,
 * localized copy, the identity-backup view state with its dispatch, destination and
 * folder-permission details, and callbacks for backup, restore, saved-wallet and first-run
 * actions.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.backup.AlneMexBackupRestoreResult
import com.alnemex.android.growth.GrowthIdentityBackupViewState
import com.alnemex.android.i18n.ContactGrowthFirstRunCopy
import com.alnemex.android.i18n.ContactGrowthFirstRunFixtureCopy
import com.alnemex.android.wallet.WalletSummary

/**
 * Data-class equality compares every property, including the function values, which compare by
 * object identity, so two instances built with fresh lambdas usually differ; use copy() to change
 * one field. Four callbacks are suspend functions and need a coroutine, and two of those return
 * Boolean.
 */
data class GrowthWalletUiAdapter(
    val firstRunEnabled: Boolean,
    val activeFirstRun: Boolean,
    val copy: ContactGrowthFirstRunCopy,
    val quickCopy: ContactGrowthFirstRunFixtureCopy?,
    val identityBackup: GrowthIdentityBackupViewState,
    val identityBackupDispatchPending: Boolean,
    val identityBackupDestinationLabel: String?,
    val identityBackupFolderPermissionError: Boolean,
    val hasPendingInvite: Boolean,
    val onStart: () -> Unit,
    val onQuickIdentityBackup: (String, String) -> Unit,
    val onChangeIdentityBackupDestination: () -> Unit,
    val onBeforeSavedWalletActivation: suspend () -> Boolean,
    val onDeleteSavedWallet: suspend (WalletSummary) -> Unit,
    val onBeforeExternalIdentityOperation: suspend () -> Boolean,
    val onExternalIdentityOperationFailed: suspend () -> Unit,
    val onRestoreSucceeded: (AlneMexBackupRestoreResult) -> Unit,
    val onSavedWalletActivated: (WalletSummary) -> Unit,
    val onIdentityLoadRetry: () -> Unit,
    val onIdentityReadyCheckInvite: () -> Unit,
    val onIdentityReadyExplore: () -> Unit,
    val onGiftContinue: () -> Unit,
)
