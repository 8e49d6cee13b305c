/*
 * Maps first-run and backup state to a GrowthBackupFinishRoute, and the first matching branch
 * wins.
 */
package com.alnemex.android.growth

internal object GrowthBackupFinishRoutingPolicy {
    fun resolve(
        firstRunEnabled: Boolean,
        firstRunStep: GrowthFirstRunStep,
        backupState: GrowthIdentityBackupViewState
    ): GrowthBackupFinishRoute = when {
        !firstRunEnabled -> GrowthBackupFinishRoute.Chats
        firstRunStep == GrowthFirstRunStep.Complete -> GrowthBackupFinishRoute.Chats
        // For example, step IdentityReady with a complete backup and bound identity gives
        // IdentityReady while unacknowledged and Chats once acknowledged.
        backupState.isComplete &&
            !backupState.acknowledged &&
            backupState.hasBoundIdentity &&
            firstRunStep == GrowthFirstRunStep.IdentityReady -> GrowthBackupFinishRoute.IdentityReady
        backupState.isComplete && backupState.acknowledged ->
            GrowthBackupFinishRoute.Chats
        // This branch is reached only when the backup is not both complete and acknowledged, and
        // failing any condition here yields Stay.
        firstRunStep == GrowthFirstRunStep.BackupOrRestore &&
            backupState.hasBoundIdentity &&
            backupState.canRunPrimaryAction -> GrowthBackupFinishRoute.CompleteActiveFirstRun
        else -> GrowthBackupFinishRoute.Stay
    }
}
