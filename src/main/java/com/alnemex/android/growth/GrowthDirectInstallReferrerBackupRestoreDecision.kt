package com.alnemex.android.growth

sealed interface GrowthDirectInstallReferrerBackupRestoreDecision {
    /**
     * The backup policy builds this only for a pending state with a valid invite.
     */
    class RestorePending(
        val value: GrowthDirectInstallReferrerState
    ) : GrowthDirectInstallReferrerBackupRestoreDecision

    /**
     * Completed and expired-pending snapshots are ignored on restore.
     */
    data object IgnoreOptionalState : GrowthDirectInstallReferrerBackupRestoreDecision
}
