package com.alnemex.android.ui.wallet

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.groups.GroupsFastFeedClient
import com.alnemex.android.groups.GroupsFastFeedJoinRequest
import com.alnemex.android.groups.GroupsFastFeedJoinPreviewRequest
import com.alnemex.android.groups.GroupsFastFeedUseCaseSigning
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.AlneMexGroupsV2EventCodec
import com.alnemex.android.protocol.AlneMexGroupsV2JoinAdmissionMode
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Joining through MainActivity: the invite asks for the admin's approval, a second wallet asks to
 * join and the admin accepts it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class GroupJoinRequestJobsTest {
    private val driver = GroupsDriver()
    private val peer = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Testnet)

    @After
    fun stop() = driver.close()

    @Test
    fun aSecondWalletsJoinRequestIsAcceptedAndTheMemberShows() {
        driver.start()
        val group = driver.createAndOpen("Runde")
        driver.click(alnemexText("Einladen"))
        driver.click(alnemexText("Anfrage"))
        val code = driver.until {
            runBlocking { loadGroupLocalState(SyncStateRepository(driver.database), driver.database, group) }
                ?.takeIf { it.joinMode == AlneMexGroupsV2JoinAdmissionMode.Request }?.joinCode
        }
        requestJoin(code)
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
    }

    private val sign = { message: String -> NativeAlneMexCore.signRawUtf8Schnorr(peer.privateKeyHex, message) }

    /** The peer's join request, signed with its own key, as its app would send it. */
    private fun requestJoin(code: String) = runBlocking {
        val client = GroupsFastFeedClient(retryDelaysMillis = listOf(0L))
        val preview = client.previewJoinCode(GroupsFastFeedJoinPreviewRequest(code, signature = ""))
        val event = AlneMexGroupsV2EventCodec.buildJoinRequestEvent(
            preview.groupId, "join-peer", preview.joinCodeId, peer.address, "peer", System.currentTimeMillis(), peer.publicKeyHex, sign,
        )
        client.requestJoin(
            GroupsFastFeedJoinRequest(
                code, event.json, peer.address, "peer",
                signature = sign(GroupsFastFeedUseCaseSigning.requestPreimage("request_group_join", peer.address, "peer", preview.groupId)),
            ),
        )
    }
}
