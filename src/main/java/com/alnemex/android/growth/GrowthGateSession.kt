package com.alnemex.android.growth

/**
 * Session-token authority for action-time Contact Growth gates.
 * `ContactGrowthInvites=false` structurally poisons later snapshots in the same session.
 */
internal class GrowthGateSession(
    private val provider: GrowthGateSnapshotProvider
) {
    /**
     * Captured once. First-run and empty-state gates stay off all session if off here.
     */
    private val structuralAtSessionStart = provider.currentSnapshot()

    /**
     * Never reset, so once set it holds for the life of this session.
     */
    private var structuralSuppressedAfterMasterOff = false

    @Synchronized
    fun isEnabled(gate: ContactGrowthGate): Boolean {
        val current = provider.currentSnapshot()
        // Master off disables every gate and permanently suppresses first-run and empty-state for
        // this session, even if the master returns.
        if (!current.isEnabled(ContactGrowthGate.ContactGrowthInvites)) {
            structuralSuppressedAfterMasterOff = true
            return false
        }

        return when (gate) {
            ContactGrowthGate.ContactGrowthInvites -> true
            ContactGrowthGate.GrowthFirstRun,
            ContactGrowthGate.GrowthEmptyState -> {
                !structuralSuppressedAfterMasterOff &&
                    structuralAtSessionStart.isEnabled(gate)
            }
            ContactGrowthGate.GrowthGeneralInviteShare,
            ContactGrowthGate.GrowthDirectInviteCreate,
            ContactGrowthGate.GrowthDirectInviteClaim -> {
                // UI gates for action buttons may rise/fall within the master session.
                current.isEnabled(gate)
            }
        }
    }

    /**
     * Per-mutation pre-flight check; only gates with Mutation scope can pass.
     */
    @Synchronized
    fun isMutationEnabledNow(gate: ContactGrowthGate): Boolean {
        // Master and Ui scope gates always return false here, even when enabled.
        if (gate.scope != ContactGrowthGate.Scope.Mutation) return false
        val current = provider.currentSnapshot()
        if (!current.isEnabled(ContactGrowthGate.ContactGrowthInvites)) {
            // Poisons the session exactly as isEnabled does.
            structuralSuppressedAfterMasterOff = true
            return false
        }
        return current.isEnabled(gate)
    }
}
