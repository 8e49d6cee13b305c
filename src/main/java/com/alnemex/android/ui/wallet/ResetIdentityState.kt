/*
 * Returns the identity backup view state after wallet logout; a null coordinator makes
 * requireNotNull throw IllegalArgumentException.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.GrowthIdentityBackupCoordinator
import com.alnemex.android.growth.GrowthIdentityBackupViewState

internal suspend fun resetIdentityState(
    coordinator: GrowthIdentityBackupCoordinator?,
): GrowthIdentityBackupViewState {
    return requireNotNull(coordinator).stateAfterWalletLogout()
}
