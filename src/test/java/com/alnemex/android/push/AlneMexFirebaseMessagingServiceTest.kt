package com.alnemex.android.push

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.alnemex.android.MainActivity
import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.groups.GroupsFastFeedPendingWakeStore
import com.alnemex.android.pacedFrames
import com.alnemex.android.ui.wallet.DirectChatDriver
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Pushes through the FCM service: a group wake is kept and a fallback drain is queued; a chat push
 * that only names its transaction fetches the message and raises one notification, which opens her
 * chat in MainActivity (its one start in this class); a peer's modern probe and the ack of our own
 * probe are recorded for the contact.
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

    private fun push(data: Map<String, String>) {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.setupService(AlneMexFirebaseMessagingService::class.java)
            .onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build())
    }

    private fun waitUntil(condition: () -> Boolean) {
        repeat(300) { if (condition()) return else Thread.sleep(100) }
        throw AssertionError("not met")
    }

    @Test
    fun aChatPushNamingOnlyItsTransactionFetchesAndNotifiesTheMessage() = DirectChatDriver().use { chat ->
        val txId = chat.peerWrites("Hallo im Hintergrund")
        push(mapOf("type" to "contextual", "tx_id" to txId, "sender" to chat.peer))
        waitUntil { runBlocking { chat.database.messageDao().getByTxId(txId) }?.payloadType?.startsWith("alnemex/push-") == false }
        // The app is closed: the fetched message raises its notification, whose tap opens her chat at it.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitUntil { notifications.allNotifications.isNotEmpty() }
        pacedFrames()
        chat.activity = Robolectric.buildActivity(MainActivity::class.java, shadowOf(notifications.allNotifications.first().contentIntent).savedIntent).setup().get()
        chat.waitFor { chat.texts().containsAll(listOf("Alice", "Hallo im Hintergrund", "0/4000")) }
        assertEquals(1, notifications.allNotifications.size)
    }

    @Test
    fun aPeersModernProbeAndTheAckOfOurProbeAreRecorded() = DirectChatDriver().use { chat ->
        val preferences = ContactChatPreferencesStore(app)
        fun control(type: String) = mapOf("type" to type, "sender" to chat.peer, "to_wallet" to chat.wallet.address, "timestamp" to System.currentTimeMillis().toString())
        push(control("alnemex_modern_probe_v1"))
        waitUntil { preferences.load(chat.peer).lastModernAlneMexSignalAtMillis > 0L }

        preferences.markModernProbeSent(chat.peer)
        push(control("alnemex_modern_ack_v1"))
        waitUntil { preferences.load(chat.peer).lastModernProbeAckAtMillis > 0L }
    }
}
