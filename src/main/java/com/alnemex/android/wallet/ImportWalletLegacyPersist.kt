/*
 * Normalizes the supplied mnemonic and passes it, the network and false to persistMnemonicLegacy.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.CoreNetwork

internal suspend fun WalletRepository.importWalletLegacyPersist(mnemonic: String, network: CoreNetwork): CreatedWallet {
    val normalized = normalizeMnemonic(mnemonic)
    return persistMnemonicLegacy(normalized, network, false)
}
