/*
 * Checks that installing the production growth runtime on a fresh app with no cached config
 * reports every gate off for CacheMissingOrInvalid, and still registers a
 * GrowthRuntimeConfigCoordinator as the bridge's snapshot provider.
 */
package com.alnemex.android.growth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GrowthAndroidProductionRuntimeTest {
    @Test
    fun firstStartInstallsTheRuntimeWithEveryGateOffUntilAConfigIsFetched() {
        val result = GrowthAndroidProductionRuntime.install(RuntimeEnvironment.getApplication())

        assertEquals(GrowthRuntimeConfigLoadResult.AllOff(GrowthRuntimeConfigLoadResult.Reason.CacheMissingOrInvalid), result)
        assertTrue(GrowthAppGateBridge.hasInstalledRuntime())
        assertTrue(GrowthAppGateBridge.snapshotProvider() is GrowthRuntimeConfigCoordinator)
    }
}
