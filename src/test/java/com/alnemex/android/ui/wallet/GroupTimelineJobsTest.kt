package com.alnemex.android.ui.wallet

import android.content.Intent
import android.net.Uri
import com.alnemex.android.MainActivity
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.push.AlneMexPushDeepLink
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.GroupMessageEntity
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.AlneMexChatPayload
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A group's timeline through MainActivity: its rows, edit, delete for everyone and reply from a row's menu, a reaction
 * by a swipe; it follows newer rows while read at the newest, and own sends, a drag from the left edge leaves it, a tapped group notification
 * opens it at the notified message, the list opens it at its newest rows, and its older history loads at the top.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class GroupTimelineJobsTest {
    private val driver = GroupsDriver()
    private val peer = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Testnet).address

    @After
    fun stop() = driver.close()

    @Test
    fun anOwnMessageIsEditedReactedToAndDeletedAndAContactsMessageAnswered() {
        driver.start()
        val group = driver.createAndOpen("Runde")
        driver.send("Hallo Runde")
        driver.shown("Hallo Runde")

        driver.longClick("Hallo Runde")
        driver.click(alnemexText("Bearbeiten"))
        driver.send("Hallo alle")
        driver.shown("Hallo alle")
        assertTrue(driver.texts().none { it == "Hallo Runde" })

        // A swipe to the left on the bubble opens the reaction picker.
        driver.drag("Hallo alle", -150f)
        driver.click("\uD83D\uDC4D")
        driver.until { driver.stored(group.groupId).firstOrNull { "\uD83D\uDC4D" in it.payload } }
        driver.shown("\uD83D\uDC4D")

        driver.longClick("Hallo alle")
        driver.click(alnemexText("Für alle löschen"))
        driver.until { driver.stored(group.groupId).firstOrNull { "msg_delete_v1" in it.payload } }
        driver.until { driver.texts().none { it == "Hallo alle" }.takeIf { it } }

        // A connected contact's message is answered with a reply that quotes it.
        runBlocking {
            ContactRepository(driver.database).upsertContact(peer, displayName = "Alice", displayNameSource = "manual", connectionKind = ContactConnectionKind.Connected)
            driver.database.groupMessageDao().upsert(
                GroupMessageEntity(groupId = group.groupId, groupMessageId = "gm-alice-1", txId = null, senderAddress = peer, payload = "Hallo von Alice",
                    payloadType = "chat", direction = "inbound", isSystem = false, createdAtMillis = System.currentTimeMillis()),
            )
        }
        driver.longClick("Hallo von Alice")
        driver.click(alnemexText("Antworten"))
        driver.send("Hallo Alice")
        val reply = driver.until { driver.stored(group.groupId).firstOrNull { "Hallo Alice" in it.payload && it.direction == "outbound" } }
        assertEquals("gm-alice-1", AlneMexChatPayload.parse(reply.payload).targetTxId)

        // Many newer rows: the open group follows them to the newest; a drag from the left edge leaves it.
        runBlocking {
            repeat(60) {
                driver.database.groupMessageDao().upsert(
                    GroupMessageEntity(groupId = group.groupId, groupMessageId = "gm-alice-z$it", txId = null, senderAddress = peer, payload = "zeile $it",
                        payloadType = "chat", direction = "inbound", isSystem = false, createdAtMillis = System.currentTimeMillis() + 1_000 + it),
                )
            }
        }
        driver.shown("zeile 59")
        // A reader who scrolled up stays there when another row comes in.
        driver.drag("zeile 50", 0f, dy = 600f)
        repeat(30) { driver.frames() }
        val read = driver.texts().filter { it.startsWith("zeile ") }
        runBlocking {
            driver.database.groupMessageDao().upsert(
                GroupMessageEntity(groupId = group.groupId, groupMessageId = "gm-alice-z60", txId = null, senderAddress = peer, payload = "zeile 60",
                    payloadType = "chat", direction = "inbound", isSystem = false, createdAtMillis = System.currentTimeMillis() + 2_000),
            )
        }
        repeat(30) { driver.frames() }
        assertTrue(read.size > 5 && "zeile 60" !in driver.texts() && read[1] in driver.texts())
        driver.drag(read[read.size / 2], 250f, fromLeftEdge = true)
        driver.until { driver.texts().none { it == alnemexText("Verlassen") }.takeIf { it } }

        // A tapped group notification (the Intent GroupLocalNotificationPresenter puts in its PendingIntent) opens the
        // group at the notified message, far above the newest rows.
        driver.controller.newIntent(
            Intent(driver.app, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(AlneMexPushDeepLink.groupMessageRaw(group.groupId, "gm-alice-1")))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
        )
        driver.shown(alnemexText("Verlassen"))
        driver.shown("Hallo von Alice")
        // An own message brings the newest rows back into view.
        driver.send("Bis bald")
        driver.shown("Bis bald")
        driver.shown("zeile 60")

        // Opened from the list, the group shows its newest rows.
        driver.click(alnemexText("Zurueck"))
        driver.click("Runde")
        driver.shown("zeile 58")
        assertTrue(driver.texts().none { it == "Hallo von Alice" })

        // A long history: the group holds its newest 500 rows; scrolled to the top, it reads the older ones there.
        runBlocking {
            repeat(520) {
                driver.database.groupMessageDao().upsert(GroupMessageEntity(groupId = group.groupId, groupMessageId = "gm-alt-$it", txId = null, senderAddress = peer,
                    payload = "alt $it", payloadType = "chat", direction = "inbound", isSystem = false, createdAtMillis = 1_000L + it))
            }
        }
        driver.drag("zeile 58", 0f, dy = 600f)
        driver.until { driver.scrollToTop(); ("alt 0" in driver.texts()).takeIf { it } }
    }
}
