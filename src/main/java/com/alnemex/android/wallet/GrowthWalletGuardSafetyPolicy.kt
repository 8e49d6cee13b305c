/*
 * Turns the wallet guard safety policy on whenever the current growth gate snapshot enables either
 * direct invite creation or direct invite claiming.
 */
package com.alnemex.android.wallet

import com.alnemex.android.growth.ContactGrowthGate
import com.alnemex.android.growth.GrowthAppGateBridge
import com.alnemex.android.growth.GrowthGateSnapshotProvider
import com.alnemex.android.growth.GrowthGateStore

class GrowthWalletGuardSafetyPolicy internal constructor(
    private val providerResolver: () -> GrowthGateSnapshotProvider? = {
        GrowthAppGateBridge.snapshotProvider()
    }
) : WalletGuardSafetyPolicy {
    override val isEnabled: Boolean
        get() {
            // The provider and snapshot are resolved anew on each read, so the value can change
            // between two reads.
            val snapshot = GrowthGateStore(providerResolver()).currentSnapshot()
            return snapshot.isEnabled(ContactGrowthGate.GrowthDirectInviteCreate) ||
                snapshot.isEnabled(ContactGrowthGate.GrowthDirectInviteClaim)
        }
}
