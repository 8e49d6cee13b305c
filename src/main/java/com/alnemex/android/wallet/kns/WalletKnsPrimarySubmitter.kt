/*
 * Sends a signed message that sets the primary domain on the given network and reports success as
 * a Boolean.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork

interface WalletKnsPrimarySubmitter {
    suspend fun setPrimaryDomain(
        signMessage: String,
        signature: String,
        network: CoreNetwork
    ): Boolean
}
