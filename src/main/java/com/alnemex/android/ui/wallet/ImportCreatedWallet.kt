/*
 * Imports a wallet from a mnemonic on the network the shared state holds when called, returning
 * the repository's nullable result.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.CreatedWallet
import com.alnemex.android.wallet.WalletRepository

internal suspend fun importCreatedWallet(
    repository: WalletRepository,
    mnemonic: String,
    networkState: MutableState<CoreNetwork>
): CreatedWallet? = repository.importWallet(
    mnemonic = mnemonic,
    network = networkState.value
)
