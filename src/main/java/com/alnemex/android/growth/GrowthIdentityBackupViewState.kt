/*
 * Holds the identity backup screen's state. The derived flags read only phase and
 * hasBoundIdentity, and fresh is the Idle starting value.
 */
package com.alnemex.android.growth

data class GrowthIdentityBackupViewState(
    val phase: GrowthIdentityBackupPhase,
    val hasBoundIdentity: Boolean,
    val canRunPrimaryAction: Boolean,
    val acknowledged: Boolean = false,
    val error: GrowthIdentityBackupError? = null,
) {
    val isComplete: Boolean get() = phase == GrowthIdentityBackupPhase.Complete
    val shouldShowPasswordFields: Boolean get() = !hasBoundIdentity && !isComplete
    /**
     * When an identity is bound but the phase is not Complete, the password fields hide and the
     * primary action becomes a retry.
     */
    val primaryIsRetry: Boolean get() = hasBoundIdentity && !isComplete

    companion object {
        val fresh = GrowthIdentityBackupViewState(
            phase = GrowthIdentityBackupPhase.Idle,
            hasBoundIdentity = false,
            canRunPrimaryAction = true,
        )
    }
}
