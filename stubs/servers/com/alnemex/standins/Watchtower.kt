/*
 * Keeps all watchtower state in two in-memory maps for the life of the instance: challenge nonces
 * with their expiry times, and registered plans by plan_id. A client must first take a challenge
 * and then register with it. The nonce is removed on its first use, even when a later check
 * refuses the registration. Only after that can the client ask for status or receipts, and those
 * requests must match the stored sequence and plan hash. Registering the same plan hash again
 * keeps the first acceptance time and receipt. A different hash replaces a stored plan only when
 * its sequence is higher. The receipt cursor compares observed_at_millis first, then receipt_id,
 * and a page holds between 1 and 32 receipts.
 */
package com.alnemex.standins

/*
 * Stand-in for the programmable-backup (inactivity vault) watchtower, as
 * wallet/programmablebackup/ProgrammableBackupWatchtowerMobileClient calls it: POST
 * /v1/watch/challenge | registration | status | receipts on an origin its caller names (served here
 * as https://watchtower.standin.local). It hands out single-use challenges (120 s), registers a
 * watch plan only with a fresh challenge of its own and the owner's BIP340 signature over the
 * ALNEMEX_INACTIVITY_WATCH_AUTH_V1 text, recomputes the plan's hash from its line form, refuses
 * mainnet and stale sequences, and answers the acknowledgement. Status and receipts are given only
 * to a caller holding the plan's status capability (its preimage hashes to status_capability_sha256);
 * the one receipt it writes is the registration. It watches no chain, so a plan stays "active".
 * Every 200 carries Cache-Control: no-store and X-Content-Type-Options: nosniff, as the client requires.
 */

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class Watchtower(val watchtowerId: String = "alnemex-standin-watchtower") : JsonService() {
    private class Plan(val json: JSONObject, val sha256: String, val acceptedAt: Long, val receipts: List<JSONObject>)
    private val challenges = HashMap<String, Long>()
    private val plans = HashMap<String, Plan>()

    override fun route(request: StandInRequest): StandInResponse {
        if (request.method != "POST") notFound()
        val body = request.json
        return when (request.path) {
            "/v1/watch/challenge" -> {
                expect(body, "alnemex_inactivity_watch_challenge_request_v1")
                val now = System.currentTimeMillis()
                val nonce = ServiceSignatures.nonce(16).also { challenges[it] = now + 120_000L }
                answer(JSONObject().put("type", "alnemex_inactivity_watch_challenge_v1").put("watchtower_id", watchtowerId)
                    .put("request_nonce", body.text("request_nonce")).put("challenge_nonce", nonce)
                    .put("issued_at_millis", now).put("challenge_expires_at_millis", now + 120_000L))
            }
            "/v1/watch/registration" -> register(body.getJSONObject("plan"), body.getJSONObject("proof"))
            "/v1/watch/status" -> {
                val plan = bound(body, "alnemex_inactivity_watch_status_request_v1")
                answer(echo(body, plan, "alnemex_inactivity_watch_status_v1").put("status", "active").put("status_updated_at_millis", plan.acceptedAt))
            }
            "/v1/watch/receipts" -> {
                val plan = bound(body, "alnemex_inactivity_watch_receipt_request_v1")
                val after = body.optJSONObject("after")
                val limit = body.optInt("limit", 32).coerceIn(1, 32)
                val later = plan.receipts.filter { after == null || cursorAfter(it, after) }
                val page = later.take(limit)
                answer(echo(body, plan, "alnemex_inactivity_watch_receipt_page_v1").put("receipts", JSONArray(page))
                    .put("has_more", later.size > limit)
                    .put("next_cursor", page.lastOrNull()?.let { JSONObject().put("observed_at_millis", it.getLong("observed_at_millis")).put("receipt_id", it.getString("receipt_id")) } ?: after ?: JSONObject.NULL))
            }
            else -> notFound()
        }
    }

    private fun register(plan: JSONObject, proof: JSONObject): StandInResponse {
        if (proof.optString("watchtower_id") != watchtowerId) refuse(400, "proof names another watchtower", "wrong_watchtower")
        if (proof.optString("algorithm") != "schnorr-secp256k1-raw-v1") refuse(400, "unknown proof algorithm", "bad_algorithm")
        if (plan.optString("network") !in setOf("testnet", "devnet")) refuse(422, "only testnet and devnet plans are watched", "bad_network")
        val sha = planSha256(plan)
        if (proof.optString("plan_sha256") != sha) refuse(422, "plan_sha256 does not match the plan", "plan_hash")
        val nonce = proof.text("challenge_nonce")
        val now = System.currentTimeMillis()
        val expiry = challenges.remove(nonce) ?: refuse(401, "unknown or used challenge", "bad_challenge")
        if (now > expiry || proof.optLong("challenge_expires_at_millis") != expiry) refuse(401, "challenge expired", "bad_challenge")
        val key = proof.text("owner_public_key_hex")
        if (proof.optString("owner_key_id") != ServiceSignatures.sha256Hex(key).take(16)) refuse(400, "owner_key_id does not match the key", "bad_key_id")
        val message = "ALNEMEX_INACTIVITY_WATCH_AUTH_V1\nwatchtower_id=$watchtowerId\nplan_sha256=$sha\nchallenge_nonce=$nonce" +
            "\nissued_at_millis=${proof.optLong("issued_at_millis")}\nchallenge_expires_at_millis=$expiry"
        if (!ServiceSignatures.verifyRawUtf8(key, message, proof.text("signature_hex"))) refuse(401, "owner signature does not verify", "bad_signature")
        val planId = plan.text("plan_id")
        val sequence = plan.getLong("sequence")
        plans[planId]?.let { if (it.json.getLong("sequence") >= sequence && it.sha256 != sha) refuse(409, "a plan of this or a later sequence is registered", "stale_sequence") }
        val ack = ServiceSignatures.sha256Hex("ALNEMEX_INACTIVITY_WATCH_ACK_V1\naccepted_sequence=$sequence\nplan_sha256=$sha")
        val receipt = JSONObject().put("kind", "registration").put("event_sha256", ack).put("status_after", "active")
            .put("receipt_id", ServiceSignatures.sha256Hex("ALNEMEX_INACTIVITY_WATCH_RECEIPT_ID_V1\nplan_id=$planId\nsequence=$sequence\nkind=registration\nevent_sha256=$ack"))
            .put("observed_at_millis", now).apply {
                listOf("observed_daa_score", "transaction_id", "block_hash", "reverted_receipt_id", "execution_started_receipt_id").forEach { put(it, JSONObject.NULL) }
            }
        val accepted = plans[planId]?.takeIf { it.sha256 == sha } ?: Plan(plan, sha, now, listOf(receipt)).also { plans[planId] = it }
        return answer(JSONObject().put("ok", true).put("accepted_sequence", sequence).put("plan_sha256", sha).put("ack_sha256", ack).put("accepted_at_millis", accepted.acceptedAt))
    }

    /** The registered plan that [body] names, with its sequence and hash, for a holder of its status capability. */
    private fun bound(body: JSONObject, type: String): Plan {
        expect(body, type)
        val plan = plans[body.text("plan_id")] ?: refuse(404, "no such plan", "unknown_plan")
        if (plan.json.getLong("sequence") != body.optLong("sequence") || plan.sha256 != body.optString("plan_sha256")) refuse(409, "plan superseded or different", "plan_mismatch")
        val preimage = runCatching { Base64.getUrlDecoder().decode(body.text("status_capability_preimage_base64_url")) }.getOrNull()
        if (preimage == null || ServiceSignatures.hex(ServiceSignatures.sha256(preimage)) != plan.json.optString("status_capability_sha256")) {
            refuse(401, "status capability does not match the plan", "bad_capability")
        }
        return plan
    }

    private fun expect(body: JSONObject, type: String) {
        if (body.optString("type") != type || body.optString("watchtower_id") != watchtowerId) refuse(400, "expected $type for $watchtowerId", "bad_request")
    }

    private fun echo(body: JSONObject, plan: Plan, type: String) = JSONObject().put("type", type).put("watchtower_id", watchtowerId)
        .put("request_nonce", body.text("request_nonce")).put("plan_id", plan.json.getString("plan_id")).put("sequence", plan.json.getLong("sequence"))
        .put("plan_sha256", plan.sha256).put("network", plan.json.getString("network")).put("chain_authority", false)

    private fun cursorAfter(receipt: JSONObject, after: JSONObject): Boolean {
        val at = receipt.getLong("observed_at_millis")
        val cursorAt = after.optLong("observed_at_millis")
        return at > cursorAt || (at == cursorAt && receipt.getString("receipt_id") > after.optString("receipt_id"))
    }

    private fun answer(json: JSONObject) = StandInResponse(200, json, mapOf("Cache-Control" to "no-store", "X-Content-Type-Options" to "nosniff"))

    /** SHA-256 of the plan's line form: its fields in the contract's order, the outpoint as two lines. */
    private fun planSha256(plan: JSONObject): String {
        val outpoint = plan.optJSONObject("contract_outpoint") ?: refuse(400, "contract_outpoint is required", "bad_plan")
        val lines = PLAN_FIELDS.flatMap { name ->
            if (name == "contract_outpoint") listOf("transaction_id", "index").map { "contract_outpoint.$it=${outpoint.opt(it)}" }
            else listOf("$name=${plan.opt(name) ?: refuse(400, "$name is required", "bad_plan")}")
        }
        return ServiceSignatures.sha256Hex(lines.joinToString("\n"))
    }

    private companion object {
        val PLAN_FIELDS = listOf(
            "type", "protocol_version", "plan_id", "sequence", "network", "template_version", "contract_outpoint",
            "contract_address", "contract_script_public_key_version", "contract_script_public_key_hex", "covenant_id",
            "state_hash", "artifact_manifest_sha256", "template_hash", "script_hash", "beneficiary_commitment",
            "contract_value_sompi", "ready_daa_score", "fixed_fee_sompi", "maximum_executor_bounty_sompi",
            "recovery_package_sha256", "recovery_transaction_id", "recovery_executor_bounty_sompi",
            "recovery_network_fee_sompi", "warning_route_sha256", "warning_recipient_key_id",
            "warning_recipient_public_key_hex", "status_capability_sha256", "created_at_millis",
        )
    }
}
