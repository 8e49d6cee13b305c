/*
 * Loads the stored pending invite at the current time, with a callback that stays true only while
 * the given load generation is still current.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.GrowthPendingInvite
import com.alnemex.android.growth.GrowthPendingInviteLoadCoordinator
import com.alnemex.android.growth.GrowthPendingInviteStore

internal suspend fun loadStoredPendingInvite(
    store: GrowthPendingInviteStore,
    coordinator: GrowthPendingInviteLoadCoordinator,
    loadGeneration: Long,
): GrowthPendingInvite? = store.load(
    nowMillis = System.currentTimeMillis(),
    isCurrent = { coordinator.isCurrent(loadGeneration) },
)
