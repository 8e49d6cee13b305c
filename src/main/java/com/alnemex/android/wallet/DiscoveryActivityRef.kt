/*
 * Forwards discovery activity for an address to the registry's recordDiscoveryActivity, passing
 * every argument by name and returning its possibly null entity.
 */
package com.alnemex.android.wallet

import com.alnemex.android.db.WalletAddressEntity

internal suspend fun WalletAddressRegistry.recordDiscoveryActivityRef(
    address: String,
    hasUtxoOrBalance: Boolean,
    observedAt: Long,
    activationCheckpointId: Long?,
): WalletAddressEntity? = recordDiscoveryActivity(
    address = address,
    hasUtxoOrBalance = hasUtxoOrBalance,
    observedAt = observedAt,
    activationCheckpointId = activationCheckpointId,
)
