package com.alnemex.android.push

import android.Manifest
import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.alnemex.android.groups.GroupsFastFeedPendingWakeStore
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A group wake from FCM is kept and a fallback drain is queued. The direct-message routes need the
 * stored wallet, which sits behind the Android keystore that the JVM lacks.
 */
@RunWith(RobolectricTestRunner::class)
class AlneMexFirebaseMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val wake = RemoteMessage.Builder("sender@fcm.googleapis.com")
        .setData(mapOf("type" to "alnemex_group_feed_wake_v1", "group_id" to "g1", "latest_seq" to "7"))
        .build()

    private fun drainWork() =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("alnemex_groups_fast_feed_pending_wakes").get()

    @Test
    fun groupWakeQueuesTheFeedDrainAndIsIgnoredWhileNotificationsAreDenied() {
        val service = Robolectric.setupService(AlneMexFirebaseMessagingService::class.java)

        // Mistake: notifications were asked for and denied, so the wake leaves nothing behind.
        app.getSharedPreferences("alnemex_notification_permission", Context.MODE_PRIVATE)
            .edit().putBoolean("post_notifications_asked_v1", true).commit()
        service.onMessageReceived(wake)
        assertTrue(GroupsFastFeedPendingWakeStore.list(app).isEmpty())
        assertTrue(drainWork().isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        service.onMessageReceived(wake)
        assertEquals(listOf(WorkInfo.State.ENQUEUED), drainWork().map { it.state })
    }
}
