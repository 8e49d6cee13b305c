/*
 * Clears an owner's growth identity backup for explicit deletion; a null coordinator receiver
 * throws IllegalArgumentException.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.GrowthIdentityBackupCoordinator
import com.alnemex.android.growth.GrowthIdentityBackupOwner

internal suspend fun GrowthIdentityBackupCoordinator?.clearGrowthIdentityOnDelete(
    owner: GrowthIdentityBackupOwner,
) {
    requireNotNull(this).clearForExplicitIdentityDeletion(owner)
}
