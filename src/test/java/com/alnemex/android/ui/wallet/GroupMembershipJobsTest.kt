package com.alnemex.android.ui.wallet

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.db.GroupParticipantEntity
import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.clickNearest
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.groups.GroupNotificationPreferencesStore
import com.alnemex.android.i18n.alnemexText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A group through MainActivity: its picture (an emoji) and notifications from its settings; add a
 * connected contact, remove it and add it again; leave it and rejoin it from the archive; decline a received invite.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class GroupMembershipJobsTest {
    private val driver = GroupsDriver()
    private val peer = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Testnet).address
    private val alice = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Testnet).address.also {
        runBlocking {
            ConversationRepository(driver.database).upsertConversation(conversationIdForAddress(it), it)
            ContactRepository(driver.database).upsertContact(it, displayName = "Alice", displayNameSource = "manual", connectionKind = ContactConnectionKind.Connected)
        }
        // Her app has answered as an AlneMex app: groups take only such contacts.
        ContactChatPreferencesStore(driver.app).markModernAlneMexSignal(it)
    }

    @After
    fun stop() = driver.close()

    private fun ownState(groupId: String) = state(groupId, driver.wallet.address)

    private fun state(groupId: String, address: String) =
        runBlocking { driver.database.groupParticipantDao().listForGroup(groupId) }.firstOrNull { it.address.equals(address, true) }?.state

    /** The direct messages (the group invites) sent to [address]. */
    private fun invitesTo(address: String) =
        runBlocking { driver.database.fastMessageDao().listRecentMessagesAcrossConversations(500) }.count { it.receiverAddress.equals(address, true) }

    /** Ticks or unticks Alice in the member management that the group's settings open. */
    private fun manageAlice() {
        driver.click("Runde")
        driver.click(alnemexText("Mitglieder"))
        driver.click(alnemexText("Mitglieder verwalten"))
        driver.toggle("Alice")
        driver.click(alnemexText("Speichern"))
    }

    @Test
    fun aGroupsPictureNotificationsAndMembersAreSetItIsLeftAndRejoinedAndAnInviteDeclined() {
        driver.start()
        val group = driver.createAndOpen("Runde")
        driver.shown(alnemexText("Verlassen"))
        driver.click("Runde")
        driver.click(alnemexText("Gruppenbild"))
        driver.type("\uD83C\uDF89", alnemexText("Emoji"))
        driver.click(alnemexText("Speichern"))
        driver.until { runBlocking { driver.database.groupConversationDao().get(group.groupId) }?.avatarEmoji?.takeIf { it == "\uD83C\uDF89" } }
        driver.toggle(alnemexText("Benachrichtigungen"))
        driver.until { GroupNotificationPreferencesStore(driver.app).isEnabled(group.groupId).takeIf { it } }
        driver.click(alnemexText("Fertig"))

        // Alice joins the member list as invited, and the timeline tells of the change; then she is removed.
        manageAlice()
        driver.until { state(group.groupId, alice)?.takeIf { it == "invited" } }
        driver.shown(alnemexText("Die Gruppenmitglieder wurden aktualisiert."))
        manageAlice()
        driver.until { state(group.groupId, alice)?.takeIf { it == "removed" } }
        // Added again, the removed Alice is invited afresh: a new invite goes to her.
        val invitesBefore = invitesTo(alice)
        manageAlice()
        driver.until { state(group.groupId, alice)?.takeIf { it == "invited" } }
        driver.until { invitesTo(alice).takeIf { it > invitesBefore } }

        driver.click(alnemexText("Verlassen"))
        driver.until { ownState(group.groupId)?.takeIf { it == "left" } }
        // Leaving a group closes it and takes it off the list.
        driver.shown(alnemexText("Neue Gruppe"))
        driver.until { driver.texts().none { it == "Runde" }.takeIf { it } }

        // The left group waits in the archive, and rejoining it makes the wallet a member again.
        driver.click(alnemexText("Archiv"))
        driver.click("Runde")
        driver.click(alnemexText("Wiedereintreten"))
        driver.until { ownState(group.groupId)?.takeIf { it == "joined" } }
        driver.shown(alnemexText("Verlassen"))
        driver.click(alnemexText("Zurueck"))
        driver.until { driver.texts().none { it == alnemexText("Verlassen") }.takeIf { it } }
        driver.find { alnemexText("Zurueck") in with(driver) { it.labels() } }?.let { clickNearest(it); driver.frames() }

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
