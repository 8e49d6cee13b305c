/*
 * Ties a piece of evidence to the network, purpose, trust level and endpoint it came from.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.core.CoreNetwork

data class WalletKnsEvidenceSource(
    val network: CoreNetwork,
    val purpose: WalletKnsEvidencePurpose,
    val trust: WalletKnsEvidenceTrust,
    val endpointId: String
) {
    val isTrusted: Boolean
        get() = trust == WalletKnsEvidenceTrust.FixedTls && endpointId.startsWith("https://")
}
