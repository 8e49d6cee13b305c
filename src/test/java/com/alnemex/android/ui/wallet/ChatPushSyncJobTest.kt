package com.alnemex.android.ui.wallet

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.core.NativeKaspaUtxo
import com.alnemex.android.protocol.AlneMexPayloadCodec
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.protocol.Hex
import com.alnemex.android.protocol.KasiaPayload
import com.alnemex.android.push.AlneMexPushSyncEvent
import com.alnemex.android.push.AlneMexPushSyncEvents
import com.alnemex.android.push.AlneMexPushSyncPhase
import com.alnemex.standins.StandInTx
import org.json.JSONObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Push-triggered sync: Alice's message is on the chain; the push event that the FCM service's
 * processor publishes for it makes the open app sync her chat, and the message shows there.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ChatPushSyncJobTest {
    private val driver = DirectChatDriver()

    @After
    fun stop() = driver.close()

    @Test
    fun aPushNamingAlicesTransactionSyncsItIntoHerOpenChat() = with(driver) {
        standIns.ledger.fund(peer, 20_000_000L)
        val utxos = standIns.ledger.utxos(peer).map {
            NativeKaspaUtxo(it.transactionId, it.index.toUInt(), it.amount.toULong(), it.daaScore.toULong(), false, Hex.encode(it.script))
        }
        // Alice writes on the route this chat reads (the modern alias of her address to this wallet).
        val alias = ContextualAliasPolicy.canonicalModernRouteRegistrationAliases(peer, wallet.address).first()
        val sealed = NativeAlneMexCore.encryptKasiaUtf8(wallet.publicKeyHex, AlneMexPayloadCodec.encodeIfNeeded("Hallo per Push")).encryptedBase64
        val payloadHex = Hex.encode(KasiaPayload.contextualMessage(alias, sealed).toByteArray())
        val signed = NativeAlneMexCore.signContextualPayloadTransaction(peerMaterial.privateKeyHex, peer, payloadHex, utxos)
        val txId = standIns.ledger.submit(StandInTx.fromJson(JSONObject(signed.transactionModelJson)), signed.allowOrphan)
        openChat()

        AlneMexPushSyncEvents.publish(AlneMexPushSyncEvent(AlneMexPushSyncPhase.Received, "contextual", txId, peer))
        waitFor { "Hallo per Push" in texts() }
    }
}
