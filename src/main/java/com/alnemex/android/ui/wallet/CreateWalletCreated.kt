/*
 * Creates a wallet on the network held in the state at call time. A null from the repository is
 * passed through.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.CreatedWallet
import com.alnemex.android.wallet.WalletRepository

internal suspend fun createWalletCreated(walletRepository: WalletRepository, network: androidx.compose.runtime.MutableState<CoreNetwork>): CreatedWallet? = walletRepository.createWallet(network = network.value)
