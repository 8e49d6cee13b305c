package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Binds the repository and scope so the reveal action needs no arguments from the caller.
 */
private class RevealBackup(
    private val rootUiState: AlneMexRootUiState,
    private val repository: WalletRepository,
    private val scope: CoroutineScope,
    private val workUiState: AlneMexWorkUiState,
) : () -> Unit {
    override fun invoke() =
        revealBackup(rootUiState, repository, scope, workUiState)
}

/**
 * Returns the recovery phrase as a plain String straight from the repository.
 */
internal suspend fun revealBackup(repository: WalletRepository): String = repository.revealMnemonic()
