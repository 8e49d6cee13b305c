/*
 * Runs the app's real clients (fast push, group feed, pulse board, door control and payment
 * invoices) against HTTP handlers from StandInServices. The standIn helper boots each handler on
 * its own loopback port for one test. The Robolectric application context backs the database and
 * the wallet repository. Tests also read or change the handler state directly, through
 * doorHub.grant, doorHub.opened and invoices.createInvoice. Each test covers one success path and
 * one refused case: a wrong token, a forged signature, a wrong signer or an expired invoice.
 */
package com.alnemex.android.standins

import android.content.Context
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactRepository
import com.alnemex.android.db.ConversationRepository
import com.alnemex.android.door.DoorControlCapabilityClient
import com.alnemex.android.door.sendDoorOpenRequest
import com.alnemex.android.fast.FastPushAckRequest
import com.alnemex.android.fast.FastPushClient
import com.alnemex.android.fast.FastPushPendingRequest
import com.alnemex.android.fast.FastSendResult
import com.alnemex.android.fast.FastTextSendUseCase
import com.alnemex.android.groups.GroupsFastFeedApiException
import com.alnemex.android.groups.GroupsFastFeedClient
import com.alnemex.android.groups.GroupsFastFeedLocalRepository
import com.alnemex.android.groups.GroupsFastFeedMessageSendUseCase
import com.alnemex.android.groups.GroupsFastFeedRoomStateStore
import com.alnemex.android.groups.GroupsFastFeedSyncIdentity
import com.alnemex.android.groups.GroupsFastFeedSyncer
import com.alnemex.android.db.SyncStateRepository
import com.alnemex.android.pos.PaymentInvoiceClient
import com.alnemex.android.pos.PaymentInvoiceCompletion
import com.alnemex.android.pos.PaymentInvoiceException
import com.alnemex.android.protocol.AlneMexGroupsV2AesGcmBodyCryptoProvider
import com.alnemex.android.protocol.AlneMexGroupsV2EpochKey
import com.alnemex.android.protocol.ContextualAliasPolicy
import com.alnemex.android.pulse.PulseFeedClient
import com.alnemex.android.pulse.PulseV2FeedRequest
import com.alnemex.android.pulse.PulseV2FeedScope
import com.alnemex.android.pulse.PulseV2LegacyRemoteClient
import com.alnemex.android.pulse.PulseV2PostMutation
import com.alnemex.android.pulse.PulseV2RepositoryFactory
import com.alnemex.android.ui.wallet.conversationIdForAddress
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.standins.StandInServices
import com.alnemex.standins.StandInTokens
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's own clients against the service stand-ins of stubs/servers, each served on a loopback
 * port and reached through the client's base-URL setting (the run maps the real host names).
 */
@RunWith(RobolectricTestRunner::class)
class ServicesAgainstStandInsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val database = AlneMexDatabaseProvider.get(context)
    private val wallets = WalletRepository(context)
    /**
     * JUnit builds a new instance for each test method, so this handler set and its state, such as
     * door grants and invoices, is not shared between tests.
     */
    private val services = StandInServices(chain = null)

    /**
     * Starts a JDK HttpServer on a free loopback port and routes every path to handler. It then
     * runs the suspend block to completion under runBlocking with the base URL. The server is
     * stopped with no grace delay even when the block throws, so every request the block makes
     * finds the server running.
     */
    private fun <T> standIn(handler: HttpHandler, block: suspend (String) -> T): T {
        // Port 0 asks for any free port, and a backlog of 0 leaves the queue length to the system
        // default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/", handler)
        server.start()
        // The actual port is read back from the bound address, since port 0 only chose one at bind
        // time.
        return try { runBlocking { block("http://localhost:${server.address.port}") } } finally { server.stop(0) }
    }

    /**
     * A fresh mnemonic on every call, so each sender, peer, member, merchant or payer has distinct
     * key material.
     */
    private fun newKey() = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic())

    @Test
    fun fastTextReachesThePeerThroughTheBroker() = standIn(services.fastPush) { base ->
        val wallet = wallets.createWallet()!!.summary
        val peer = newKey()
        val conversationId = conversationIdForAddress(peer.address)
        // sendInlineText takes the stored conversation row, so the conversation and a Connected
        // contact are written first.
        ConversationRepository(database).upsertConversation(conversationId, peer.address)
        ContactRepository(database).upsertContact(peer.address, connectionKind = ContactConnectionKind.Connected)
        // A single zero delay keeps the client from waiting between attempts.
        val client = FastPushClient(baseUrl = base, sharedToken = StandInTokens.FAST_PUSH, retryDelaysMillis = listOf(0L))
        val result = FastTextSendUseCase(wallets, database, transport = client, fastEnabled = { true })
            .sendInlineText(database.conversationDao().get(conversationId)!!, "hello fast")
        // The send must end as RemoteDurable, meaning the broker accepted it; any other
        // FastSendResult fails here.
        assertTrue(result is FastSendResult.RemoteDurable)

        // The peer pulls the wake from the broker on the route both sides derive, then acks it.
        val alias = ContextualAliasPolicy.canonicalModernRouteAlias(wallet.address.lowercase(), peer.address.lowercase(), true)!!
        // single() also asserts that exactly one wake is pending on that route.
        val wake = client.pendingWakes(FastPushPendingRequest(peer.address, listOf(alias))).single()
        assertEquals(result.fastMessageId, wake.fastMessageId)
        // orEmpty treats a missing envelope as empty, so only a plaintext copy of the text fails
        // this check.
        assertFalse("the plaintext reached the broker", wake.inlineEnvelope.orEmpty().contains("hello fast"))
        // Acking removes exactly one wake, and the next poll must find none.
        assertEquals(1, client.ackWake(FastPushAckRequest(peer.address, alias, wake.fastMessageId)).removed)
        assertTrue(client.pendingWakes(FastPushPendingRequest(peer.address, listOf(alias))).isEmpty())

        // Mistake: a client without the shared token is turned away.
        assertTrue(runCatching { FastPushClient(baseUrl = base, sharedToken = "other", retryDelaysMillis = listOf(0L)).status() }
            .exceptionOrNull()?.message.orEmpty().contains("401"))
    }

    @Test
    fun groupMessageGoesThroughTheFeedToAnotherMemberAndAForgedOneIsRefused() = standIn(services.groupsFeed) { base ->
        val sender = newKey()
        val member = newKey()
        // The epoch key is group g1, epoch e1 and membership version 3, with a 32-byte key of all
        // 7s in unpadded base64url; the resolver below returns it for every lookup.
        val epochKey = AlneMexGroupsV2EpochKey("g1", "e1", 3, Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32) { 7 }))
        val client = GroupsFastFeedClient(baseUrl = base, sharedToken = StandInTokens.GROUPS_FAST_FEED, retryDelaysMillis = listOf(0L))
        val useCase = GroupsFastFeedMessageSendUseCase(client, AlneMexGroupsV2AesGcmBodyCryptoProvider(keyResolver = { epochKey }), enabled = true)
        // Local helper in which only the signing key varies; wallet, device and key hint always
        // name the sender.
        suspend fun send(signingKey: String) = useCase.sendMessage(
            groupId = "g1", text = "hello group", epochId = "e1", membershipVersion = 3, senderWallet = sender.address,
            senderDeviceId = "d1", publicKeyHint = sender.publicKeyHex, clientLastKnownSeq = 0L,
            signer = { NativeAlneMexCore.signRawUtf8Schnorr(signingKey, it) },
        )
        // The first append to an empty feed is expected to get server sequence 1.
        assertEquals(1L, send(sender.privateKeyHex).appendResult.serverSeq)
        // Signing with the member's key while claiming the sender's wallet must be rejected; the
        // cast fails the test if another exception type comes back.
        val forged = runCatching { send(member.privateKeyHex) }.exceptionOrNull()
        assertEquals(401, (forged as GroupsFastFeedApiException).statusCode)

        // The member's device syncs with its signed identity and stores the one event.
        val statement = "schema=groups-fast-feed-sync-v1\nwallet=${member.address}\ndevice_id=d2"
        val identity = GroupsFastFeedSyncIdentity(member.address, "d2", NativeAlneMexCore.signRawUtf8Schnorr(member.privateKeyHex, statement))
        val local = GroupsFastFeedLocalRepository(GroupsFastFeedRoomStateStore(SyncStateRepository(database), database))
        // The cursor starts at 0 when none is stored, so the event at sequence 1 counts as new.
        local.initializeCursorAtLatestIfMissing("g1", 0L)
        val summary = GroupsFastFeedSyncer(local, client, enabled = true).syncKnownGroups(listOf("g1"), identity)
        assertEquals(1, summary.storedEvents)
        // After the sync the cursor stands on the last stored sequence, 1.
        assertEquals(1L, local.cursor("g1")!!.lastReceivedSeq)
    }

    @Test
    fun pulseFeedShowsTheBoardsPostsAndASignedPostReachesIt() = standIn(services.pulse) { base ->
        val wallet = wallets.createWallet()!!.summary
        // The persistent repository talks to the board through the legacy client, with the wallet
        // repository signing each post for the created wallet.
        val repository = PulseV2RepositoryFactory.makePersistentRepository(
            context, PulseV2LegacyRemoteClient(PulseFeedClient(base), wallets::signRawUtf8),
        )
        val request = PulseV2FeedRequest(PulseV2FeedScope.All, wallet.address, "mainnet")
        // The board starts empty, so after one post the refreshed feed must hold exactly that
        // text.
        repository.submitPost(request, PulseV2PostMutation(contentText = "hallo pulse"))
        val feed = repository.refreshFeed(request).snapshot.page.items
        assertEquals(listOf("hallo pulse"), feed.map { it.normalizedContentText })

        // Mistake: a post signed by another key than its author's is refused by the board.
        val stranger = PulseV2LegacyRemoteClient(PulseFeedClient(base), { NativeAlneMexCore.signRawUtf8Schnorr(newKey().privateKeyHex, it) })
        assertTrue(runCatching { PulseV2RepositoryFactory.makePersistentRepository(context, stranger).submitPost(request, PulseV2PostMutation(contentText = "fake")) }
            .exceptionOrNull()?.message.orEmpty().contains("401"))
    }

    @Test
    fun doorOpensForAGrantedWalletOnly() = standIn(services.doorHub) { base ->
        val wallet = wallets.createWallet()!!.summary
        // The client is pointed at the capabilities path under the base URL.
        val capabilities = DoorControlCapabilityClient("$base/api/door-control/v1/capabilities")
        // Before the grant the wallet must be known but unauthorized; the !! fails the test if
        // fetch returns null.
        assertFalse(capabilities.fetch(wallet.address)!!.isAuthorized)
        // The grant is written straight into the handler, with no client call involved.
        services.doorHub.grant(wallet.address)
        val granted = capabilities.fetch(wallet.address)!!
        assertTrue(granted.isAuthorized)
        // The open request goes to the first device the granted capabilities list.
        assertTrue(sendDoorOpenRequest(wallet, granted.devices.first(), granted, wallets).ok)
        // The handler must record exactly one open, carrying the sender address in lowercase.
        assertEquals(wallet.address.lowercase(), services.doorHub.opened.single().getString("senderAddress"))
    }

    @Test
    fun posInvoiceIsSettledOnceAndAnExpiredOneIsRefused() = standIn(services.invoices) { base ->
        val merchant = newKey()
        val payer = newKey()
        val client = PaymentInvoiceClient("$base/api/payment-invoices/v1/invoices")
        // Amounts are in sompi; the open invoice expires in 600 s and the second one expired one
        // second ago.
        val open = services.invoices.createInvoice("Kaffee", merchant.address, 150_000_000, "mainnet", Instant.now().plusSeconds(600))
        val expired = services.invoices.createInvoice("Tee", merchant.address, 90_000_000, "mainnet", Instant.now().minusSeconds(1))
        val invoice = client.fetchInvoice(open)
        // The client returns the amount as an unsigned long, hence the UL literal.
        assertEquals(150_000_000UL, invoice.amountSompi)
        // The transaction id is 64 hex characters, built by repeating "ab".
        val completion = PaymentInvoiceCompletion("ab".repeat(32), Instant.now().toString(), payer.address)
        assertEquals("paid", client.markInvoicePaid(open, completion)!!.status)
        // A different transaction id is used so the refusal cannot come from reusing the id that
        // already paid the first invoice.
        val refused = runCatching { client.markInvoicePaid(expired, completion.copy(transactionId = "cd".repeat(32))) }.exceptionOrNull()
        assertEquals("invoice expired", (refused as PaymentInvoiceException).message)
    }
}
