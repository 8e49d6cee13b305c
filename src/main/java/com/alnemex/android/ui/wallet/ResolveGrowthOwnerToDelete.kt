/*
 * Asks the coordinator for the owner to delete before explicit identity deletion; a null receiver
 * throws IllegalArgumentException.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.GrowthIdentityBackupCoordinator
import com.alnemex.android.growth.GrowthIdentityBackupOwner

internal suspend fun GrowthIdentityBackupCoordinator?.resolveGrowthOwnerToDelete():
    GrowthIdentityBackupOwner? {
    return requireNotNull(this).ownerBeforeExplicitIdentityDeletion()
}
