package com.alnemex.android.ui.wallet

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.core.NativeWalletMaterial
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.groups.GroupsFastFeedClient
import com.alnemex.android.groups.GroupsFastFeedJoinRequest
import com.alnemex.android.groups.GroupsFastFeedJoinPreviewRequest
import com.alnemex.android.groups.GroupsFastFeedUseCaseSigning
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.AlneMexGroupsV2EventCodec
import com.alnemex.android.protocol.AlneMexGroupsV2JoinAdmissionMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Joining through MainActivity: the invite asks for the admin's approval, a second wallet asks to
 * join and the admin accepts it and asks the new member for contact; a third wallet's request is
 * rejected.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class GroupJoinRequestJobsTest {
    private val driver = GroupsDriver()
    private val peer = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Testnet)
    private val stranger = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Testnet)

    @After
    fun stop() = driver.close()

    @Test
    fun aJoinRequestIsAcceptedTheMemberAskedForContactAndAnotherRejected() {
        driver.start()
        val group = driver.createAndOpen("Runde")
        driver.click(alnemexText("Einladen"))
        driver.click(alnemexText("Anfrage"))
        val code = driver.until {
            runBlocking { loadGroupLocalState(SyncStateRepository(driver.database), driver.database, group) }
                ?.takeIf { it.joinMode == AlneMexGroupsV2JoinAdmissionMode.Request }?.joinCode
        }
        requestJoin(code, peer)
        driver.click(alnemexText("Schließen"))

        // Opening the group again loads its join requests.
        driver.click(alnemexText("Zurueck"))
        driver.click("Runde")
        driver.shown(peer.address)
        driver.click(alnemexText("Annehmen"))
        driver.until { runBlocking { driver.database.groupParticipantDao().listForGroup(group.groupId) }.firstOrNull { it.address == peer.address && it.state == "joined" } }

        driver.click("Runde")
        driver.click(alnemexText("Mitglieder"))
        driver.shownOnTop(peer.address)
        // The new member is no contact yet: the request goes out through the chat with it.
        driver.click(alnemexText("Kontakt anfragen"))
        driver.until { runBlocking { driver.database.conversationDao().get(conversationIdForAddress(peer.address)) } }
        driver.click(alnemexText("Schließen"))

        requestJoin(code, stranger)
        driver.click(alnemexText("Zurueck"))
        driver.click("Runde")
        driver.shown(stranger.address)
        driver.click(alnemexText("Ablehnen"))
        driver.until { driver.texts().none { it == stranger.address }.takeIf { it } }
        assertTrue(runBlocking { driver.database.groupFastFeedJoinRequestDao().list(group.groupId, "pending", 10) }.none { it.requesterWallet.equals(stranger.address, true) })
    }

    /** The [peer]'s join request, signed with its own key, as its app would send it. */
    private fun requestJoin(code: String, peer: NativeWalletMaterial) = runBlocking {
        val sign = { message: String -> NativeAlneMexCore.signRawUtf8Schnorr(peer.privateKeyHex, message) }
        val client = GroupsFastFeedClient(retryDelaysMillis = listOf(0L))
        val preview = client.previewJoinCode(GroupsFastFeedJoinPreviewRequest(code, signature = ""))
        val event = AlneMexGroupsV2EventCodec.buildJoinRequestEvent(
            preview.groupId, "join-${peer.address.takeLast(8)}", preview.joinCodeId, peer.address, "peer", System.currentTimeMillis(), peer.publicKeyHex, sign,
        )
        client.requestJoin(
            GroupsFastFeedJoinRequest(
                code, event.json, peer.address, "peer",
                signature = sign(GroupsFastFeedUseCaseSigning.requestPreimage("request_group_join", peer.address, "peer", preview.groupId)),
            ),
        )
    }
}
