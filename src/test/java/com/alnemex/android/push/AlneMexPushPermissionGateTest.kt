/*
 * Walks the notification permission through three states with
 * AlneMexPushAvailabilityRuntime.refresh and checks that AlneMexPushPermissionGate.outboundAllowed
 * follows each result. Refresh is what updates the gate, so each check of the gate must come after
 * its refresh. The startup policy is checked alongside, for a first request and for one already
 * running.
 */
package com.alnemex.android.push

import android.Manifest
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlneMexPushPermissionGateTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun outboundPushFollowsTheNotificationPermission() {
        // Not yet asked: push stays allowed, and startup asks for the permission once.
        assertEquals(AlneMexPushAvailability.Unknown, AlneMexPushAvailabilityRuntime.refresh(app))
        assertTrue(AlneMexPushPermissionGate.outboundAllowed)
        assertEquals(
            AlneMexNotificationPermissionStartupAction.RequestSystemPermission,
            AlneMexNotificationPermissionStartupPolicy.resolve(true, false, requestAlreadyStarted = false, requestInFlight = false),
        )
        // Mistake: asking again while the first request runs is refused.
        assertEquals(
            AlneMexNotificationPermissionStartupAction.None,
            AlneMexNotificationPermissionStartupPolicy.resolve(true, false, requestAlreadyStarted = true, requestInFlight = true),
        )

        // Asked and denied: outbound push is closed.
        app.getSharedPreferences("alnemex_notification_permission", Context.MODE_PRIVATE)
            .edit().putBoolean("post_notifications_asked_v1", true).commit()
        // Only the asked flag has changed and the permission is not granted yet, so refresh reads
        // this as denied.
        assertEquals(AlneMexPushAvailability.ConfirmedDisabled, AlneMexPushAvailabilityRuntime.refresh(app))
        assertFalse(AlneMexPushPermissionGate.outboundAllowed)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Granting the permission moves the state to Enabled even though the asked flag is still
        // set.
        assertEquals(AlneMexPushAvailability.Enabled, AlneMexPushAvailabilityRuntime.refresh(app))
        assertTrue(AlneMexPushPermissionGate.outboundAllowed)
    }
}
