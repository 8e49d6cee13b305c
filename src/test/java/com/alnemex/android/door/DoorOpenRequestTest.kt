/*
 * Checks the door-opening flow in two steps. First, a pending open request is kept and handed out
 * by DoorPendingOpenStore, the payload and envelope are built by hand, and DoorControlClient posts
 * them. Second, sendDoorOpenRequest signs with a wallet held by WalletRepository. Each test starts
 * a LocalJsonServer on loopback, and its recorded requests show exactly what left the client.
 * Neither test depends on the other's state.
 */
package com.alnemex.android.door

import android.content.Context
import com.alnemex.android.LocalJsonServer
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.data.SharedPreferencesSecureWalletPersistence
import com.alnemex.android.data.StoredWalletPayloadJsonCodec
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.wallet.ActiveWalletGuardAuthority
import com.alnemex.android.wallet.SharedPreferencesWalletRevisionLedgerBackend
import com.alnemex.android.wallet.WalletGuardRuntime
import com.alnemex.android.wallet.WalletGuardSafetyPolicy
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletRevisionLedger
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DoorOpenRequestTest {
    @Test
    fun pendingDoorRequestIsHandedOutOnceAndSignedEnvelopeReachesController() {
        val context = RuntimeEnvironment.getApplication()
        // A blank door id is not a pending request.
        DoorPendingOpenStore.save(context, PendingDoorOpenRequest(doorId = "  ", autoPrompt = true))
        // consume returns null for a saved id that is blank after trimming, so whitespace alone
        // never counts as a door to open.
        assertNull(DoorPendingOpenStore.consume(context))

        DoorPendingOpenStore.save(context, PendingDoorOpenRequest(doorId = " garage ", autoPrompt = false))
        // The padded id " garage " comes back trimmed, and autoPrompt is kept as saved.
        assertEquals(PendingDoorOpenRequest("garage", autoPrompt = false), DoorPendingOpenStore.consume(context))
        // A second consume finds nothing, so consume also removes the request and each request is
        // handed out only once.
        assertNull(DoorPendingOpenStore.consume(context))

        // ttlSec is given as 2 here, but the assertion further down expects the payload that
        // reaches the controller to carry 5.
        val payload = DoorOpenPayload("ctrl-1", "garage", "door-garage-1", "n-1", "2026-01-01T00:00:00Z", ttlSec = 2)
        // The sender address " KASPA:QAB " is expected on the wire as "kaspa:qab", trimmed and
        // lowercased.
        val signable = DirectDoorControlSignablePayload("mainnet", " KASPA:QAB ", "02AB", "ctrl-1", payload.toCanonicalJson())
            .toCanonicalJson()
        // The stub answers every request with 200 and a requestId padded with spaces; the expected
        // result holds it trimmed.
        LocalJsonServer { _, _ -> 200 to """{"ok":true,"message":"geoeffnet","requestId":" door-garage-1 "}""" }.use { server ->
            val result = DoorControlClient("${server.baseUrl}/api/door-control/v1/open")
                .send(DirectDoorControlEnvelope(signable, "sig-hex"))

            assertEquals(DoorControlResult(ok = true, message = "geoeffnet", requestId = "door-garage-1"), result)
            // Each recorded request is "METHOD PATH BODY", so removing the method and path prefix
            // leaves the JSON body.
            val sent = JSONObject(server.requests.single().removePrefix("POST /api/door-control/v1/open "))
            assertEquals("raw_utf8", sent.getString("signatureMode"))
            // signableMessage is a JSON document carried as a string, and its payload is another
            // nested JSON string, so each level is parsed again.
            val signed = JSONObject(sent.getString("signableMessage"))
            assertEquals("kaspa:qab", signed.getString("senderAddress"))
            assertEquals(5, JSONObject(signed.getString("payload")).getInt("ttlSec"))
        }
    }

    @Test
    fun homePanelSendSignsWithTheActiveWalletAndRefusesAWalletTheControllerDidNotRelease() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // The Android keystore is not in the JVM, so the wallet payload is kept with the plain JSON codec.
        val repository = WalletRepository(
            context,
            AlneMexDatabaseProvider.get(context),
            WalletGuardRuntime(
                ActiveWalletGuardAuthority(),
                WalletRevisionLedger(SharedPreferencesWalletRevisionLedgerBackend(context)),
                object : WalletGuardSafetyPolicy { override val isEnabled = false },
            ),
            SecureWalletStore(
                SharedPreferencesSecureWalletPersistence(context.getSharedPreferences("door-test", Context.MODE_PRIVATE)),
                StoredWalletPayloadJsonCodec,
                Unit,
            ),
            Unit,
        )
        // createWallet returns a nullable result; the !! makes the test fail outright if no wallet
        // was created.
        val wallet = repository.createWallet()!!.summary
        // The first device the known controller snapshot exposes is reused with its id changed to
        // "garagentor".
        val device = DoorControlKnownControllerSnapshot.exposedDevices.first().copy(id = "garagentor")
        LocalJsonServer { _, _ -> 200 to """{"status":"OK"}""" }.use { server ->
            val released = DoorControlCapabilities("ctrl-1", "${server.baseUrl}/open", listOf(device), true, "controller")
            // With isAuthorized false, sendDoorOpenRequest throws DoorControlException. The empty
            // request list below shows the refusal happens before any network call.
            val refused = runCatching { sendDoorOpenRequest(wallet, device, released.copy(isAuthorized = false), repository) }
            assertTrue(refused.exceptionOrNull() is DoorControlException)
            assertTrue(server.requests.isEmpty())

            // The stub replies only with status OK, and the test expects the result to report ok.
            assertTrue(sendDoorOpenRequest(wallet, device, released, repository).ok)
            val sent = JSONObject(server.requests.single().removePrefix("POST /open "))
            val signed = sent.getString("signableMessage")
            assertEquals(wallet.address.lowercase(), JSONObject(signed).getString("senderAddress"))
            // The signature is verified over the exact signableMessage string that was sent, using
            // the wallet's public key, so the signer must sign that string unchanged.
            assertTrue(NativeAlneMexCore.verifyRawUtf8Schnorr(wallet.publicKeyHex, signed, sent.getString("signature")))
        }
    }
}
