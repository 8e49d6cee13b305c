package com.alnemex.android.growth

/**
 * Every flag defaults to false, so a bare instance equals allOff.
 */
data class GrowthGateSnapshot(
    val contactGrowthInvites: Boolean = false,
    val growthFirstRun: Boolean = false,
    val growthEmptyState: Boolean = false,
    val growthGeneralInviteShare: Boolean = false,
    val growthDirectInviteCreate: Boolean = false,
    val growthDirectInviteClaim: Boolean = false
) {
    /**
     * Raw flag ignoring the master; use isEnabled for the effective value.
     */
    fun declaredValue(gate: ContactGrowthGate): Boolean = when (gate) {
        ContactGrowthGate.ContactGrowthInvites -> contactGrowthInvites
        ContactGrowthGate.GrowthFirstRun -> growthFirstRun
        ContactGrowthGate.GrowthEmptyState -> growthEmptyState
        ContactGrowthGate.GrowthGeneralInviteShare -> growthGeneralInviteShare
        ContactGrowthGate.GrowthDirectInviteCreate -> growthDirectInviteCreate
        ContactGrowthGate.GrowthDirectInviteClaim -> growthDirectInviteClaim
    }

    fun isEnabled(gate: ContactGrowthGate): Boolean = when (gate.scope) {
        // The master scope only consults the master flag.
        ContactGrowthGate.Scope.Master -> contactGrowthInvites
        // Subgates require both the master flag and their own flag.
        ContactGrowthGate.Scope.Ui,
        ContactGrowthGate.Scope.Mutation -> contactGrowthInvites && declaredValue(gate)
    }

    fun isEnabled(wireName: String?): Boolean {
        // Null or unknown wire names read as disabled.
        return ContactGrowthGate.fromWireName(wireName)?.let(::isEnabled) ?: false
    }

    companion object {
        val allOff = GrowthGateSnapshot()
    }
}
