/*
 * Passes the given direct install referrer trigger to the coordinator and returns the outcome of
 * its suspending consume call, with no logic of its own.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.growth.GrowthDirectInstallReferrerCoordinator
import com.alnemex.android.growth.GrowthDirectInstallReferrerOutcome
import com.alnemex.android.growth.GrowthDirectInstallReferrerTrigger

private suspend fun consumeDirectInstallReferrer(
    coordinator: GrowthDirectInstallReferrerCoordinator,
    trigger: GrowthDirectInstallReferrerTrigger
): GrowthDirectInstallReferrerOutcome = coordinator.consume(trigger)
