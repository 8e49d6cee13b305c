package com.alnemex.android.ui.wallet

import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.push.AlneMexPushSyncEvent
import com.alnemex.android.push.AlneMexPushSyncEvents
import com.alnemex.android.push.AlneMexPushSyncPhase
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Push-triggered sync: Alice's message is on the chain; the push event that the FCM service's
 * processor publishes for it makes the open app sync her chat, and the message shows there, her activity in the header.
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
    }
}
