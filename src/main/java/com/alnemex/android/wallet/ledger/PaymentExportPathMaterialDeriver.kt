/*
 * Derives native wallet material from a mnemonic and an account, chain and index path on one
 * network; a lambda can implement it.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeWalletMaterial

fun interface PaymentExportPathMaterialDeriver {
    fun derive(
        mnemonic: String,
        network: CoreNetwork,
        account: Int,
        chain: Int,
        index: Int,
    ): NativeWalletMaterial
}
