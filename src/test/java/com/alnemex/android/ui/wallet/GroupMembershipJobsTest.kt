package com.alnemex.android.ui.wallet

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupParticipantEntity
import com.alnemex.android.i18n.alnemexText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A group through MainActivity: its picture (an emoji) from its settings; leave it; decline a received invite. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class GroupMembershipJobsTest {
    private val driver = GroupsDriver()
    private val peer = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Testnet).address

    @After
    fun stop() = driver.close()

    private fun ownState(groupId: String) =
        runBlocking { driver.database.groupParticipantDao().listForGroup(groupId) }.firstOrNull { it.address.equals(driver.wallet.address, true) }?.state

    @Test
    fun aGroupsPictureIsSetTheGroupLeftAndAnInviteDeclined() {
        driver.start()
        val group = driver.createAndOpen("Runde")
        driver.shown(alnemexText("Verlassen"))
        driver.click("Runde")
        driver.click(alnemexText("Gruppenbild"))
        driver.type("\uD83C\uDF89", alnemexText("Emoji"))
        driver.click(alnemexText("Speichern"))
        driver.until { runBlocking { driver.database.groupConversationDao().get(group.groupId) }?.avatarEmoji?.takeIf { it == "\uD83C\uDF89" } }
        driver.click(alnemexText("Fertig"))

        driver.click(alnemexText("Verlassen"))
        driver.until { ownState(group.groupId)?.takeIf { it == "left" } }
        // Leaving a group closes it and takes it off the list.
        driver.shown(alnemexText("Neue Gruppe"))
        driver.until { driver.texts().none { it == "Runde" }.takeIf { it } }

        val now = System.currentTimeMillis()
        runBlocking {
            driver.database.groupConversationDao().upsert(GroupConversationEntity("kg2_invite_test", "Einladung", peer, now, true, peer, false, now))
            driver.database.groupParticipantDao().upsert(GroupParticipantEntity("kg2_invite_test", driver.wallet.address, null, "invited", null, now))
        }
        driver.click("Einladung")
        driver.click(alnemexText("Ablehnen"))
        driver.until { ownState("kg2_invite_test")?.takeIf { it == "declined" } }
    }
}
