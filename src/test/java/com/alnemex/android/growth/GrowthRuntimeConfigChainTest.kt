/*
 * Runs the growth runtime config chain end to end. A signed JSON payload is wrapped in an Ed25519
 * envelope and served from a loopback HttpServer. GrowthRuntimeConfigClient fetches it, and
 * GrowthRuntimeConfigVerifier checks it against a trust store that holds the test key. The server
 * hands out its prepared responses in order and repeats the last one, so successive fetch calls in
 * one test see different answers. A fixed now keeps the payload's issue and expiry times
 * consistent with the verifier's clock.
 */
package com.alnemex.android.growth

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GrowthRuntimeConfigChainTest {
    private val provider = BouncyCastleProvider()
    /**
     * The BouncyCastle provider supplies Ed25519 for both key generation and signing.
     */
    private val keys = KeyPairGenerator.getInstance("Ed25519", provider).generateKeyPair()
    /**
     * The encoded Ed25519 public key is an X.509 SubjectPublicKeyInfo whose last 32 bytes are the
     * raw key, the form the trust store returns.
     */
    private val rawPublicKey = keys.public.encoded.takeLast(32).toByteArray()
    /**
     * The payload is issued 60 000 ms before this instant and expires 3 600 000 ms after it, so
     * verification at now falls inside its validity.
     */
    private val now = 1_700_000_000_000L
    /**
     * The "play" channel matches the android target in the payload.
     */
    private val context = GrowthRuntimeEvaluationContext.androidProduction("play", 1_309L, 100)
    /**
     * Hands out the key only for the id "growth-2026" that the envelope names, and null for any
     * other id.
     */
    private val trustStore = object : GrowthRuntimeConfigTrustStore {
        override fun rawEd25519PublicKey(keyId: String, context: GrowthRuntimeEvaluationContext) =
            rawPublicKey.takeIf { keyId == "growth-2026" }
    }
    /**
     * A quoted tag: "sha256-" followed by 43 characters, the unpadded base64url length of a
     * 32-byte value.
     */
    private val etag = "\"sha256-" + "A".repeat(42) + "E\""
    /**
     * Holds the running server so that the After hook can stop it; it stays null in a test that
     * never calls serve.
     */
    private var server: HttpServer? = null

    @After
    fun stopServer() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server?.stop(0)
    }

    private fun base64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    /**
     * Turns on every gate with a 5 000 basis-point rollout and gives revision 7 and a 600-second
     * invite lifetime, values that the test later reads back.
     */
    private fun payload(): ByteArray {
        val gates = JSONObject()
        ContactGrowthGate.entries.forEach { gates.put(it.wireName, true) }
        return JSONObject()
            .put("schema_version", 1)
            .put("revision", 7)
            .put("audience", GrowthRuntimeEvaluationContext.productionAudience)
            .put("environment", GrowthRuntimeEvaluationContext.productionEnvironment)
            .put("issued_at_millis", now - 60_000L)
            .put("expires_at_millis", now + 3_600_000L)
            .put(
                "targets",
                JSONArray()
                    .put(JSONObject().put("platform", "android").put("channel", "play").put("min_build", 1).put("max_build", 5_000))
                    .put(JSONObject().put("platform", "ios").put("channel", "app-store").put("min_build", 1).put("max_build", 5_000)),
            )
            .put("gates", gates)
            .put("rollout_basis_points", 5_000)
            .put(
                "policy",
                JSONObject()
                    .put("direct_invite_ttl_seconds", 600)
                    .put("max_active_direct_invites_per_owner", 3)
                    .put("create_requests_per_hour", 10)
                    .put("claim_attempts_per_hour", 10),
            )
            .toString().toByteArray()
    }

    /**
     * The signature covers signedBytes while the envelope carries payloadBytes. With the default
     * they are the same and the envelope is valid; passing different bytes yields an envelope
     * whose signature does not match its payload.
     */
    private fun envelope(payloadBytes: ByteArray, signedBytes: ByteArray = payloadBytes): ByteArray {
        val signature = Signature.getInstance("Ed25519", provider).run {
            initSign(keys.private)
            update(signedBytes)
            sign()
        }
        return JSONObject()
            .put("schema_version", 1)
            .put("algorithm", "ed25519")
            .put("key_id", "growth-2026")
            .put("payload_base64url", base64Url(payloadBytes))
            .put("signature_base64url", base64Url(signature))
            .toString().toByteArray()
    }

    /** Serves each body in turn with the given content type, on this machine only. */
    private fun serve(vararg responses: Pair<String, ByteArray>): String {
        // The handler moves this index forward on each request; minOf keeps it at the last
        // response once the list is used up.
        var next = 0
        // Port 0 lets the system pick a free port, and binding to loopback keeps the server on
        // this machine.
        val started = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        started.createContext("/v1/invite-links/growth-config") { exchange ->
            val (contentType, body) = responses[minOf(next++, responses.lastIndex)]
            exchange.responseHeaders.add("Content-Type", contentType)
            exchange.responseHeaders.add("ETag", etag)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        started.start()
        server = started
        return "http://127.0.0.1:${started.address.port}/v1/invite-links/growth-config"
    }

    @Test
    fun signedConfigFetchedOverLoopbackIsVerifiedAndATamperedOneIsRefused() {
        val signed = envelope(payload())
        // Copies the payload and replaces its second-to-last byte with '9', but signs the original
        // bytes, so the served payload differs by one byte from what was signed.
        val tampered = payload().let { bytes -> envelope(bytes.copyOf().also { it[it.size - 2] = '9'.code.toByte() }, bytes) }
        // The three fetches get, in turn, a valid envelope labelled text/plain, the same envelope
        // as JSON, and the tampered one as JSON.
        val endpoint = serve("text/plain" to signed, "application/json" to signed, "application/json" to tampered)
        // The trailing lambda is passed here but not in
        // productionClientRefusesAnyEndpointButItsOwn, where the same kind of loopback endpoint is
        // refused.
        val client = GrowthRuntimeConfigClient(endpoint, UrlConnectionGrowthRuntimeHttpTransport()) { it }
        val verifier = GrowthRuntimeConfigVerifier(trustStore)

        // The mistake: the first answer is labelled text/plain, which the client refuses.
        assertEquals(
            GrowthRuntimeConfigFetchResult.Failed(GrowthRuntimeConfigFetchResult.Reason.InvalidContentType),
            client.fetch(null),
        )

        val fetched = client.fetch(null) as GrowthRuntimeConfigFetchResult.Modified
        assertEquals(etag, fetched.etag)
        val accepted = verifier.verify(fetched.envelopeBytes, context, now) as GrowthRuntimeConfigVerificationResult.Accepted
        assertEquals(7L, accepted.config.payload.revision)
        assertEquals(600L, accepted.config.payload.policy.directInviteTtlSeconds)
        // effectiveSnapshot applies the context and now to the accepted payload, and with every
        // gate set true the claim gate comes out enabled for this context.
        assertTrue(accepted.config.effectiveSnapshot(context, now).isEnabled(ContactGrowthGate.GrowthDirectInviteClaim))

        // Passing the etag still yields Modified because the handler always answers 200 with a
        // body; this third body is the tampered envelope.
        val forged = client.fetch(etag) as GrowthRuntimeConfigFetchResult.Modified
        assertEquals(
            GrowthRuntimeConfigRejection.InvalidSignature,
            (verifier.verify(forged.envelopeBytes, context, now) as GrowthRuntimeConfigVerificationResult.Rejected).reason,
        )
    }

    @Test
    fun productionClientRefusesAnyEndpointButItsOwn() {
        // The served envelope is valid, so the failure below comes from the endpoint check alone.
        val endpoint = serve("application/json" to envelope(payload()))
        assertEquals(
            GrowthRuntimeConfigFetchResult.Failed(GrowthRuntimeConfigFetchResult.Reason.InvalidEndpoint),
            GrowthRuntimeConfigClient(endpoint, UrlConnectionGrowthRuntimeHttpTransport()).fetch(null),
        )
    }
}
