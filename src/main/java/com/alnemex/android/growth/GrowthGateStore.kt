package com.alnemex.android.growth

/**
 * Reads the injected snapshot, falling back to all-off when it is missing or fails.
 */
internal class GrowthGateStore(
    private val provider: GrowthGateSnapshotProvider? = null
) {
    fun currentSnapshot(): GrowthGateSnapshot {
        // A null provider and a throwing provider both yield AllOff, so failures read as disabled.
        val declared = runCatching { provider?.currentSnapshot() }.getOrNull()
        return declared ?: GrowthGateSnapshot.allOff
    }

    fun isEnabled(gate: ContactGrowthGate): Boolean = currentSnapshot().isEnabled(gate)

    fun isEnabled(wireName: String?): Boolean = currentSnapshot().isEnabled(wireName)
}
