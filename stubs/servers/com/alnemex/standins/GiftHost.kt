package com.alnemex.standins

/*
 * Stand-in for the gift host (https://push.gift-host.example, stats at https://gift-host.example),
 * as gift/AlneMexGiftService calls it. A claim must carry a challenge this host issued (once, within
 * five minutes) and an attestation naming that challenge's SHA-256; one gift per wallet and per
 * device (409 after). The gift is paid through the chain view (the node stand-in), whose transaction
 * id is returned under the key "" that the app reads; without a chain view there is nothing to pay
 * from and the claim is refused. The two stats files are computed from what was paid.
 */

import java.time.Instant
import java.util.Base64
import org.json.JSONObject

class GiftHost(private val chain: StandInChainView?, private var budgetSompi: Long = 100 * giftSompi) : JsonService() {
    private val challenges = HashMap<String, Long>()
    private val claimedWallets = HashSet<String>()
    private val claimedDevices = HashSet<String>()
    private var payouts = 0
    private var lastPayout: Instant? = null

    override fun route(request: StandInRequest): StandInResponse {
        val path = request.path
        return when {
            request.method == "GET" && path == "/gift-wallet-balance.json" ->
                ok(JSONObject().put("status", "").put("balance_sompi", budgetSompi).put("updated_at", Instant.now().toString()))
            request.method == "GET" && path == "/gift-wallet-payout-stats.json" ->
                ok(JSONObject().put("payout_count", payouts).put("last_payout_at", lastPayout?.toString() ?: JSONObject.NULL))
            request.method == "GET" && path == "/v1/gift/challenge" -> {
                val challenge = ServiceSignatures.nonce(24)
                challenges[challenge] = System.currentTimeMillis() + 5 * 60_000
                ok(JSONObject().put("challenge", challenge))
            }
            request.method == "POST" && path == "/v1/gift/claim" -> ok(claim(request.json))
            else -> notFound()
        }
    }

    private fun claim(body: JSONObject): JSONObject {
        val challenge = body.text("challenge")
        val expires = challenges.remove(challenge) ?: refuse(403, "unknown or used challenge", "bad_challenge")
        if (expires < System.currentTimeMillis()) refuse(410, "challenge expired", "expired")
        val attestation = runCatching { JSONObject(String(Base64.getDecoder().decode(body.text("attestation")))) }.getOrElse { refuse(400, "attestation is not base64 JSON", "bad_attestation") }
        if (attestation.optString("challengeSha256").lowercase() != ServiceSignatures.sha256Hex(challenge)) refuse(403, "attestation is for another challenge", "bad_attestation")
        val wallet = body.text("walletAddress")
        if (KaspaAddressKeys.schnorrKeyHex(wallet) == null) refuse(400, "walletAddress is not a Kaspa address", "bad_wallet")
        val deviceToken = body.text("deviceToken")
        val device = runCatching { JSONObject(String(Base64.getDecoder().decode(deviceToken))).optString("androidIdSha256") }.getOrNull()
            ?.takeIf { it.isNotBlank() } ?: ServiceSignatures.sha256Hex(deviceToken)
        if (wallet.lowercase() in claimedWallets || device in claimedDevices) refuse(409, "gift already claimed", "already_claimed")
        if (budgetSompi < giftSompi || chain == null) refuse(503, "gift wallet is empty", "empty")
        val txId = chain.fund(wallet, giftSompi)
        claimedWallets += wallet.lowercase()
        claimedDevices += device
        budgetSompi -= giftSompi
        payouts++
        lastPayout = Instant.now()
        return JSONObject().put("", txId).put("amount_sompi", giftSompi)
    }

    companion object {
        const val giftSompi = 10_000_000L
    }
}
