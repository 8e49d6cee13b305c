/*
 * Groups a resolved owner with the native wallet material, so the code that signs for that owner
 * receives both as one value.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.NativeWalletMaterial
import com.alnemex.android.wallet.kns.WalletKnsResolvedOwner

internal data class WalletKnsSigningContext(
    val owner: WalletKnsResolvedOwner,
    val material: NativeWalletMaterial
)
