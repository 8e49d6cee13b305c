/*
 * A stateless growth gate provider whose every call returns GrowthGateSnapshot.allOff.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.GrowthGateSnapshot
import com.alnemex.android.growth.GrowthGateSnapshotProvider

internal object AllOffGrowthGateSnapshotProvider : GrowthGateSnapshotProvider {
    override fun currentSnapshot(): GrowthGateSnapshot = GrowthGateSnapshot.allOff
}
