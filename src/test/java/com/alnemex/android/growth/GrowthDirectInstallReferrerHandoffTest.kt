/*
 * Follows a direct invite from a Play install referrer string through parsing, sealed storage in
 * shared preferences and completion. The parser must find exactly one invite parameter. Its link
 * then builds a pending invite, which the state store seals with AES-GCM under a fresh 256-bit key
 * and a supplier that returns 12 random nonce bytes on each call. Once the invite is completed, a
 * later no-invite mutation is refused as a conflict and the stage stays Completed.
 */
package com.alnemex.android.growth

import android.content.Context
import org.robolectric.RuntimeEnvironment
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.KeyGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GrowthDirectInstallReferrerHandoffTest {
    /**
     * Eighteen bytes encode to exactly 24 URL-safe Base64 characters, so dropping padding changes
     * nothing here.
     */
    private val slug = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(18) { it.toByte() })

    @Test
    fun playReferrerInviteIsParsedStoredSealedAndCompleted() {
        // The mistake: the invite parameter given twice makes the whole referrer malformed.
        assertEquals(
            GrowthDirectInstallReferrerParseResult.Malformed,
            GrowthDirectInstallReferrerParser.parse("alnemex_direct_invite_v1=$slug&alnemex_direct_invite_v1=$slug"),
        )
        // Unrelated parameters such as utm_source are passed over as long as the invite parameter
        // appears once.
        val parsed = GrowthDirectInstallReferrerParser.parse("utm_source=play&alnemex_direct_invite_v1=$slug")
            as GrowthDirectInstallReferrerParseResult.DirectInvite
        // The canonical URL joins the parser's trusted host with the slug under /d/v1/.
        assertEquals("https://invite.example/d/v1/$slug", parsed.link.canonicalUrl)

        val preferences = RuntimeEnvironment.getApplication()
            .getSharedPreferences(GrowthDirectInstallReferrerStateStore.preferencesName, Context.MODE_PRIVATE)
        // A new random key on each run means the stored record can be opened only through this
        // store instance's cryptor.
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val store = GrowthDirectInstallReferrerStateStore(
            SharedPreferencesGrowthDirectInstallReferrerStatePersistence(preferences),
            AesGcmGrowthDirectInstallReferrerStateCryptor({ key }, { ByteArray(12).also(SecureRandom()::nextBytes) }),
            Unit,
        )
        val pending = GrowthPendingInvite(1, parsed.link.trustedHost, parsed.link.opaqueSlug, 1_000L, 61_000L)

        assertEquals(GrowthDirectInstallReferrerStateMutation.Applied, store.recordPending(pending))
        // Reads the raw preference value directly to prove that the slug never reaches storage in
        // plain text.
        val sealed = preferences.getString(GrowthDirectInstallReferrerStateStore.recordKey, null)!!
        assertTrue(slug !in sealed)
        assertEquals(pending, (store.load() as GrowthDirectInstallReferrerStoredState.Present).value.pendingInvite)

        assertEquals(GrowthDirectInstallReferrerStateMutation.Applied, store.markCompleted(pending))
        // A completed record cannot fall back to a no-invite state, so this call conflicts and
        // leaves the stage untouched.
        assertEquals(GrowthDirectInstallReferrerStateMutation.Conflict, store.markNoInvite())
        assertEquals(
            GrowthDirectInstallReferrerStage.Completed,
            (store.load() as GrowthDirectInstallReferrerStoredState.Present).value.stage,
        )
    }
}
