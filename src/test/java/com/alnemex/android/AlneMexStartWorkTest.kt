/*
 * Starts MainActivity under Robolectric and checks that doing so leaves the unique work
 * "alnemex-relay-route-health-v1" scheduled in WorkManager.
 */
package com.alnemex.android

import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlneMexStartWorkTest {
    @Test
    fun theStartSchedulesItsBackgroundWorkWithWorkManager() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val routeHealth = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("alnemex-relay-route-health-v1").get()
        // A one-element list fails if the work is absent, duplicated, or already running or
        // finished.
        assertEquals(listOf(WorkInfo.State.ENQUEUED), routeHealth.map { it.state })
    }
}
