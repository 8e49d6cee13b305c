/*
 * Wraps revealBackup as a no-argument callback. The launching overload reads the phrase through
 * the suspend overload in a coroutine and stores it on the root state.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import com.alnemex.android.i18n.localizedUiError

private class RevealBackup(
    private val rootUiState: AlneMexRootUiState,
    private val repository: WalletRepository,
    private val scope: CoroutineScope,
    private val workUiState: AlneMexWorkUiState,
) : () -> Unit {
    override fun invoke() =
        revealBackup(rootUiState, repository, scope, workUiState)
}

internal suspend fun revealBackup(repository: WalletRepository): String? = repository.revealMnemonic()

/** Reveals the recovery phrase on the backup screen; nothing starts while other work runs. */
internal fun revealBackup(
    rootUiState: AlneMexRootUiState,
    repository: WalletRepository,
    scope: CoroutineScope,
    workUiState: AlneMexWorkUiState,
) {
    if (workUiState.isBusy) return
    workUiState.isBusy = true
    workUiState.error = null
    scope.launch {
        runCatching { revealBackup(repository) }
            .onSuccess { phrase ->
                rootUiState.backupPhrase = phrase
                // A null phrase is still stored and clears any earlier one, but the screen does
                // not change.
                if (phrase != null) rootUiState.screen = WalletScreen.Backup
            }
            .onFailure { workUiState.error = it.localizedUiError("Backup konnte nicht geladen werden.") }
        // Also cleared on failure, so the reveal can be retried.
        workUiState.isBusy = false
    }
}
