/*
 * Tests AlneMexGiftService.claimGift against a loopback server. An address without a Kaspa prefix
 * is refused locally. The challenge path falls back from /v1 to /api/v1, and a 409 on claim
 * becomes AlreadyClaimed, which the service then reports as its initial state.
 */
package com.alnemex.android.gift

import com.alnemex.android.LocalJsonServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AlneMexGiftServiceTest {
    @Test
    fun claimFallsBackToNextGiftPathAndServerConflictMarksGiftClaimed() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // Only the /api/v1 paths answer; anything else gets 404, which drives the fallback.
        LocalJsonServer { _, path ->
            when (path) {
                "/api/v1/gift/challenge" -> 200 to """{"nonce":" n-1 "}"""
                "/api/v1/gift/claim" -> 409 to """{"error":"already claimed"}"""
                else -> 404 to """{"error":"not found"}"""
            }
        }.use { server ->
            val service = AlneMexGiftService(context, server.baseUrl)
            // An address without a Kaspa prefix is refused before any request.
            assertEquals(
                AlneMexGiftClaimState.Unavailable("Die Wallet-Adresse ist ungueltig."),
                service.claimGift("0xabc").state,
            )
            // No request was made for the invalid address.
            assertEquals(emptyList<String>(), server.requests)

            // The padded, mixed-case address is sent as "kaspa:qgift".
            val result = service.claimGift(" Kaspa:QGIFT ")

            // The result names the claim URL that was used.
            assertEquals(AlneMexGiftClaimResult(AlneMexGiftClaimState.AlreadyClaimed, "${server.baseUrl}/api/v1/gift/claim"), result)
            // The first challenge request goes to /v1 and gets 404; the retry under /api succeeds,
            // and the claim is the third request.
            assertEquals(listOf("GET /v1/gift/challenge", "GET /api/v1/gift/challenge"), server.requests.take(2))
            val claim = JSONObject(server.requests[2].removePrefix("POST /api/v1/gift/claim "))
            assertEquals("kaspa:qgift", claim.getString("walletAddress"))
            // The nonce " n-1 " from the challenge is sent trimmed.
            assertEquals("n-1", claim.getString("challenge"))
            assertEquals(AlneMexGiftClaimState.AlreadyClaimed, service.initialState())
        }
    }
}
