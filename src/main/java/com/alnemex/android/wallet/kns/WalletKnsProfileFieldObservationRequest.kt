/*
 * Groups the inputs that observeProfileField takes for one observation: the owner route, an
 * identity sequence, an asset id, a field key, the expected URL and a not-before time.
 */
package com.alnemex.android.wallet.kns

import com.alnemex.android.profile.KnsProfileFieldKey
import com.alnemex.android.wallet.WalletAddressRoute

data class WalletKnsProfileFieldObservationRequest(
    val ownerRoute: WalletAddressRoute,
    val identitySequence: Long,
    val assetId: String,
    val fieldKey: KnsProfileFieldKey,
    val expectedUrl: String,
    val notBeforeMillis: Long
) {
    /**
     * Replaces every property with a redacted marker, so logging a request never shows the route,
     * asset, key or URL.
     */
    override fun toString(): String = "WalletKnsProfileFieldObservationRequest(value=[redacted])"
}
