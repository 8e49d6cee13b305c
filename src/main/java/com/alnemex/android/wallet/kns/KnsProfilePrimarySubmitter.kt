/*
 * Fulfils WalletKnsPrimarySubmitter by passing the signed message, its signature and the network
 * straight to KnsProfileClient.setPrimaryDomain and returning its Boolean.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.profile.KnsProfileClient

class KnsProfilePrimarySubmitter(
    private val client: KnsProfileClient,
) : WalletKnsPrimarySubmitter {
    override suspend fun setPrimaryDomain(
        signMessage: String,
        signature: String,
        network: CoreNetwork,
    ): Boolean = client.setPrimaryDomain(signMessage, signature, network)
}
