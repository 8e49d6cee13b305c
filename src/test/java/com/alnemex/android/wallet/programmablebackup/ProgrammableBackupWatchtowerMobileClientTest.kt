/*
 * Tests ProgrammableBackupWatchtowerMobileClient against a loopback JDK HttpServer that answers
 * status requests. The handler echoes the watchtower id, nonce, sequence and plan hash from each
 * request and always reports a ready status. Its plan id comes from a field each test can change.
 * The client must accept a reply for the plan it asked about and refuse one naming another plan
 * with a PROTOCOL failure. Each test gets its own server on a free port, started before the test
 * and stopped after it.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test

class ProgrammableBackupWatchtowerMobileClientTest {
    private val configuration = WalletV2FeatureConfiguration(
        foundationEnabled = true,
        mainnetTransactionsEnabled = false,
        toccataContractExecutionEnabled = true,
        inactivityVaultEnabled = true,
        automationWatchtowerEnabled = true,
    )
    /**
     * The server copies this plan's sequence and hash back, so only the plan id can differ between
     * request and reply.
     */
    private val plan = ProgrammableBackupWatchtowerMobilePlan(
        serviceId = "watchtower-1",
        planId = "plan-1",
        sequence = 3,
        planSha256 = "ab".repeat(32),
        network = "testnet",
        statusCapabilityPreimageBase64Url = "c3RhdHVz",
    )
    private lateinit var server: HttpServer

    // The plan id the local watchtower answers for; a foreign one is what the client must refuse.
    private var answeredPlanId = plan.planId

    @Before
    fun startServer() {
        // Port 0 has the system pick a free port; the client's origin reads it back from
        // server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/v1/watch/status") { exchange ->
            val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
            // Fields echoed from the request bind the reply to this exchange; plan_id, network,
            // status, timestamp and chain_authority come from the server side.
            val body = JSONObject()
                .put("type", ProgrammableBackupWatchtowerMobileCodec.StatusResponseType)
                .put("watchtower_id", request.getString("watchtower_id"))
                .put("request_nonce", request.getString("request_nonce"))
                .put("plan_id", answeredPlanId)
                .put("sequence", request.getLong("sequence"))
                .put("plan_sha256", request.getString("plan_sha256"))
                .put("network", "testnet")
                .put("status", "ready")
                .put("status_updated_at_millis", 1_700_000_000_000L)
                .put("chain_authority", false)
                .toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.responseHeaders.add("Cache-Control", "no-store")
            exchange.responseHeaders.add("X-Content-Type-Options", "nosniff")
            // The exact body length is declared before the body is written, and closing the stream
            // ends the exchange.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * The origin is plain http on loopback, which the test-only flag is set to permit.
     */
    private fun client() = ProgrammableBackupWatchtowerMobileClient(
        configuration = configuration,
        expectedServiceId = plan.serviceId,
        origin = "http://127.0.0.1:${server.address.port}",
        allowInsecureLoopbackForTests = true,
    )

    @Test
    fun statusIsFetchedOverTheWireAndBoundToThePlan() = runBlocking {
        val snapshot = client().status(plan)

        assertEquals(ProgrammableBackupWatchtowerStatus.READY, snapshot.status)
        assertEquals(plan.planId, snapshot.planId)
        assertEquals(1_700_000_000_000L, snapshot.statusUpdatedAtMillis)
        assertFalse(snapshot.chainAuthority)
    }

    @Test
    fun replyForAnotherPlanIsAProtocolFailure() {
        // Set before the request, so the server answers for plan-2 while the client asks about
        // plan-1.
        answeredPlanId = "plan-2"

        // runBlocking inside the lambda lets assertThrows catch the exception from the suspending
        // call.
        val error = assertThrows(ProgrammableBackupWatchRegistrationServiceException::class.java) {
            runBlocking { client().status(plan) }
        }
        assertEquals(ProgrammableBackupWatchRegistrationServiceFailure.PROTOCOL, error.failure)
    }
}
