/*
 * Turns the growth wallet UI adapter and the chosen network into a single OnboardingState call.
 * The callbacks pass through unchanged, and the busy flag is derived from three sources.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.Composable

import com.alnemex.android.core.CoreNetwork

private class WalletOnboardingContent(
    private val isBusy: Boolean,
    private val growthWalletUi: GrowthWalletUiAdapter,
    private val network: CoreNetwork,
    private val onNetworkChange: (CoreNetwork) -> Unit,
    private val onCreateWallet: () -> Unit,
    private val onOpenRestoreChoices: () -> Unit,
) {
    @Composable
    fun Content() {
        val copy = growthWalletUi.copy
        // Busy is true if any one source blocks: the caller is busy, a backup dispatch is pending,
        // or the primary action cannot run. With isBusy false and nothing pending,
        // canRunPrimaryAction false still gives busy.
        OnboardingState(
            busy = isBusy ||
                growthWalletUi.identityBackupDispatchPending ||
                !growthWalletUi.identityBackup.canRunPrimaryAction,
            network = network,
            onNetworkChange = onNetworkChange,
            onCreateWallet = onCreateWallet,
            onOpenRestoreChoices = onOpenRestoreChoices,
            copy = copy,
            onActivateSavedWallet = growthWalletUi.onBeforeSavedWalletActivation,
            onDeleteSavedWallet = growthWalletUi.onDeleteSavedWallet,
            onSavedWalletActivated = growthWalletUi.onSavedWalletActivated,
        )
    }
}
