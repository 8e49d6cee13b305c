/*
 * Exercises GuardedMainnetRuntimeCoordinator with Ed25519-signed config envelopes built in the
 * test and an in-memory high-water store. Each coordinator gets a fetcher that returns one fixed
 * envelope as Modified. All coordinators share the same store, so the second refresh sees the
 * revision the first one recorded. The envelope helper signs the payload bytes under a domain
 * prefix and wraps payload and signature in base64url. The trust roots map key id ops-1 to the raw
 * public key. Revision 2 must be evaluated, and a later revision 1 must be blocked at the record
 * step as a rollback.
 */
package com.alnemex.android.wallet

import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuardedMainnetRuntimeCoordinatorTest {
    private val provider = BouncyCastleProvider()
    private val keyPair = KeyPairGenerator.getInstance("Ed25519", provider).generateKeyPair()
    /**
     * An Ed25519 public key in X.509 encoding ends with the 32 raw key bytes. Taking the last 32
     * bytes gives the raw form placed in trustRoots.
     */
    private val rawPublicKey = keyPair.public.encoded.takeLast(32).toByteArray()
    /**
     * Build 10 on android/debug lies within the min_build 1 to max_build 100 range of the first
     * target in each envelope.
     */
    private val context = GuardedMainnetConfigContext.testing(
        platform = "android",
        channel = "debug",
        buildNumber = 10,
        trustRoots = mapOf("ops-1" to rawPublicKey),
    )
    private val issuedAt = 1_700_000_000_000L
    /**
     * The store clock starts one second after issuedAt. Every observation therefore falls inside
     * the envelope's one-hour validity window.
     */
    private val store = MemoryHighWaterStore(context, clockStart = issuedAt + 1_000L)

    @Test
    fun signedConfigIsRecordedAndOlderRevisionIsRefused() = runBlocking {
        val current = coordinator(envelope(revision = 2)).refresh()
        assertEquals(GuardedMainnetRuntimeStatus.Evaluated, current.status)
        assertEquals(2L, current.request!!.revision)
        // The payload policy enables new funding, so the kill switch is expected to be off.
        assertFalse(current.newFundingKillSwitchActive)

        // A replayed older config is verified but may not lower the recorded revision.
        val replay = coordinator(envelope(revision = 1)).refresh()
        assertEquals(GuardedMainnetRuntimeStatus.Blocked, replay.status)
        // The rollback is reported by the store's record result, and its wire value surfaces as
        // failureDetail.
        assertEquals(GuardedMainnetRuntimeFailure.RecordFailed, replay.failure)
        assertEquals(GuardedMainnetHighWaterFailure.RevisionRollback.wireValue, replay.failureDetail)
    }

    /**
     * Every coordinator built here uses the same store field. That shared store is what lets a
     * later refresh compare against an earlier one.
     */
    private fun coordinator(envelope: ByteArray) = GuardedMainnetRuntimeCoordinator(
        context = context,
        highWaterStore = store,
        fetcher = { _, _, _ -> GuardedMainnetEnvelopeFetchResult.Modified(envelope, "etag-1") },
        highWaterDispatcher = Dispatchers.Unconfined,
    )

    /**
     * The payload carries schema_version and domain, and the outer envelope repeats both next to
     * the algorithm, key id and encoded parts.
     */
    private fun envelope(revision: Long): ByteArray {
        val payload = JSONObject()
            .put("schema_version", 1)
            .put("domain", GuardedMainnetConfigVerifier.configDomain)
            .put("revision", revision)
            .put("audience", GuardedMainnetConfigContext.testAudience)
            .put("environment", GuardedMainnetConfigContext.testEnvironment)
            .put("issued_at_millis", issuedAt)
            .put("expires_at_millis", issuedAt + 3_600_000L)
            .put(
                "targets",
                JSONArray()
                    .put(target("android", "debug"))
                    .put(target("ios", "testflight")),
            )
            .put("policy", JSONObject().put("new_funding_enabled", true))
            .toString().toByteArray()
        val signature = Signature.getInstance("Ed25519", provider).run {
            initSign(keyPair.private)
            // The signed message is the signature domain's UTF-8 bytes, one zero byte, then the
            // payload bytes.
            update(GuardedMainnetConfigVerifier.signatureDomain.toByteArray() + byteArrayOf(0) + payload)
            sign()
        }
        // Both encoded fields use the URL-safe alphabet without '=' padding.
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return JSONObject()
            .put("schema_version", 1)
            .put("domain", GuardedMainnetConfigVerifier.configDomain)
            .put("algorithm", "ed25519")
            .put("key_id", "ops-1")
            .put("payload_base64url", encoder.encodeToString(payload))
            .put("signature_base64url", encoder.encodeToString(signature))
            .toString().toByteArray()
    }

    /**
     * Every target accepts builds 1 through 100. Only the platform and channel vary between the
     * two targets.
     */
    private fun target(platform: String, channel: String) = JSONObject()
        .put("platform", platform)
        .put("channel", channel)
        .put("min_build", 1)
        .put("max_build", 100)

    /** Keeps the single high-water record in memory, applying the contract's rules like the Room store. */
    private class MemoryHighWaterStore(
        context: GuardedMainnetConfigContext,
        clockStart: Long,
    ) : GuardedMainnetRuntimeHighWaterStore {
        // The scope is computed once from the context, and its digest is exposed as
        // boundScopeDigest.
        private val scope = GuardedMainnetHighWaterScope.from(context)
        // This is a fake clock. Each observe or record call advances it by one millisecond before
        // using it.
        private var now = clockStart
        // The store starts with no recorded candidate, zero observed time and generation 0.
        private var snapshot = GuardedMainnetHighWaterSnapshot(null, 0L, 0L)

        override val boundScopeDigest: ByteArray get() = scope.digest

        override suspend fun observe(): GuardedMainnetHighWaterResult {
            // An observation keeps the recorded candidate but raises both the observed time and
            // the generation by one.
            snapshot = snapshot.copy(highestObservedAtMillis = ++now, generation = snapshot.generation + 1)
            return GuardedMainnetHighWaterResult(GuardedMainnetHighWaterDisposition.Observed, snapshot)
        }

        override suspend fun record(config: VerifiedGuardedMainnetConfig): GuardedMainnetHighWaterResult {
            val observedAt = ++now
            val candidate = GuardedMainnetHighWaterContract.candidate(config, scope, observedAt)
            // The contract compares the previous snapshot with the new candidate. With revision 2
            // already recorded, a revision 1 candidate yields RevisionRollback.
            val disposition = GuardedMainnetHighWaterContract.disposition(snapshot, candidate, observedAt)
            // The generation grows by one on every record, just as it does on every observe.
            snapshot = GuardedMainnetHighWaterSnapshot(candidate, observedAt, snapshot.generation + 1)
            return GuardedMainnetHighWaterResult(disposition, snapshot)
        }
    }
}
