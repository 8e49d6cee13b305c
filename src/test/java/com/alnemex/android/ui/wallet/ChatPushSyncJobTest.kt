package com.alnemex.android.ui.wallet

import android.Manifest
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.push.AlneMexNotificationPresentationOutcome
import com.alnemex.android.push.AlneMexNotificationPresenter
import com.alnemex.android.push.AlneMexPushPayload
import com.alnemex.android.push.AlneMexPushSyncEvent
import com.alnemex.android.push.AlneMexPushSyncEvents
import com.alnemex.android.push.AlneMexPushSyncPhase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Push-triggered sync: Alice's message is on the chain; the push event that the FCM service's
 * processor publishes for it makes the open app sync her chat, and the message shows there, her activity in the header;
 * while her chat is open, her pushes raise no notification.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ChatPushSyncJobTest {
    private val driver = DirectChatDriver()

    @After
    fun stop() = driver.close()

    @Test
    fun aPushNamingAlicesTransactionSyncsItIntoHerOpenChat() = with(driver) {
        val txId = peerWrites("Hallo per Push")
        openChat()

        AlneMexPushSyncEvents.publish(AlneMexPushSyncEvent(AlneMexPushSyncPhase.Received, "contextual", txId, peer))
        waitFor { "Hallo per Push" in texts() }
        // Her message is her latest activity: the header shows her active.
        waitFor { texts().any { it.endsWith("· " + alnemexText("aktiv")) } }

        // Her chat is open: a push of hers raises no notification; once the chat is left, it does.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val pushed = AlneMexPushPayload.fromData(mapOf("type" to "contextual", "tx_id" to txId, "sender" to peer))!!
        assertEquals(AlneMexNotificationPresentationOutcome.Suppressed, runBlocking { AlneMexNotificationPresenter.showNotification(app, pushed) })
        click(alnemexText("Zurueck"))
        waitFor { "0/4000" !in texts() }
        assertEquals(AlneMexNotificationPresentationOutcome.Shown, runBlocking { AlneMexNotificationPresenter.showNotification(app, pushed) })
    }
}
