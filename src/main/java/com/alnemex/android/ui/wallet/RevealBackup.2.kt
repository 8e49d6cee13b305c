package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.WalletRepository

/**
 * Returns the recovery phrase as a plain String straight from the repository.
 */
internal suspend fun revealBackup(repository: WalletRepository): String = repository.revealMnemonic()
