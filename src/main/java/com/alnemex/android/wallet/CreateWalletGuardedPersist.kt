/*
 * Generates a native-core mnemonic and passes it, the network and true to persistMnemonicGuarded.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore

internal suspend fun WalletRepository.createWalletGuardedPersist(network: CoreNetwork): CreatedWallet {
    val mnemonic = NativeAlneMexCore.generateMnemonic()
    return persistMnemonicGuarded(mnemonic, network, true)
}
