/*
 * Each POST must carry the shared bearer, and route then sends it by path to a handler that reads
 * and changes three in-memory tables: the per-group Group records (event list, event id to seq,
 * registered devices, ack cursors), the published join-code descriptors and the join requests.
 * Append numbers a new event as the list size plus one, so server_seq runs 1, 2, 3 and equals its
 * list index plus one; a repeated event_id, or request_id when that is blank, returns the stored
 * seq instead. sync and ready compare each cursor's after_seq against that numbering. A join code
 * can be resolved only after an append of a group_join_code_v2 event has stored its descriptor,
 * and only the wallet named as created_by_wallet in one of the group's descriptors passes the
 * admin check for listing requests, updating them and revoking. The group helper creates a Group
 * on its first mention, so a sync of an unknown id answers an empty group rather than an error.
 */
package com.alnemex.standins

/*
 * Stand-in for the Groups Fast Feed (BuildConfig ALNEMEX_GROUPS_FAST_FEED_BASE_URL), as
 * groups/GroupsFastFeedClient calls it. It keeps each group's signed events in order (server_seq),
 * the devices registered for them, the join codes published as group_join_code_v2 events and the
 * join requests sent to them. Every request needs the shared bearer; each signature is checked
 * against the key inside the signing wallet's Kaspa address: the sync identity
 * ("schema=groups-fast-feed-sync-v1\nwallet=…\ndevice_id=…"), the per-group action preimage
 * (canonical {action,device_id,group_id,wallet}) and each event's own signature and event_hash.
 * A wait is held until one of its groups has a newer event or its timeout passes. The feed never
 * sees plaintext; bodies stay encrypted as the app sent them.
 */

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class GroupsFastFeed(private val sharedToken: String) : JsonService() {
    private class Group(val id: String) {
        val events = ArrayList<JSONObject>()
        val eventIds = HashMap<String, Long>()
        val devices = HashMap<String, Long>()
        val acked = HashMap<String, Long>()
    }
    private val groups = HashMap<String, Group>()
    private val joinCodes = HashMap<String, JSONObject>()
    private val joinRequests = LinkedHashMap<String, JSONObject>()

    override fun route(request: StandInRequest): StandInResponse {
        requireBearer(request, sharedToken)
        if (request.method != "POST") notFound()
        val body = request.json
        val now = System.currentTimeMillis()
        return ok(when (request.path) {
            "/v1/groups/register" -> register(body, now)
            "/v1/groups/feed/append" -> append(body)
            "/v1/groups/feed/sync", "/v1/groups/feed/wait" -> syncIdentity(body).let {
                JSONObject().put("groups", sync(body)).apply { if (request.path.endsWith("wait")) put("waited_millis", request.waitedMillis) }
            }
            "/v1/groups/feed/ack" -> {
                syncIdentity(body)
                group(body.text("group_id")).acked["${body.text("wallet")}/${body.text("device_id")}"] = body.optLong("last_received_seq")
                JSONObject().put("ok", true)
            }
            "/v1/groups/public/defaults" -> syncIdentity(body).let { JSONObject().put("groups", JSONArray()) }
            "/v1/groups/join/preview" -> preview(body, now)
            "/v1/groups/join/request" -> requestJoin(body, now)
            "/v1/groups/join/requests" -> listRequests(body)
            "/v1/groups/join/request/state" -> updateRequest(body, now)
            "/v1/groups/join/revoke" -> revoke(body, now)
            else -> notFound()
        })
    }

    private fun group(id: String) = groups.getOrPut(id) { Group(id) }

    override fun waitBudgetMillis(request: StandInRequest) =
        if (request.path == "/v1/groups/feed/wait") request.json.optLong("wait_timeout_ms", 0L).coerceIn(0L, 25_000L) else 0L

    /** A wait answers as soon as one of its groups has an event after its cursor. */
    override fun ready(request: StandInRequest): Boolean {
        val asked = request.json.getJSONArray("groups")
        return (0 until asked.length()).any { i ->
            asked.getJSONObject(i).let { (groups[it.getString("group_id")]?.events?.size ?: 0) > it.optLong("after_seq") }
        }
    }

    private fun syncIdentity(body: JSONObject) {
        val statement = "schema=groups-fast-feed-sync-v1\nwallet=${body.text("wallet")}\ndevice_id=${body.text("device_id")}"
        if (!KaspaAddressKeys.signedBy(body.getString("wallet"), statement, body.text("signature"))) refuse(401, "sync identity signature does not verify", "bad_signature")
    }

    private fun requireAction(body: JSONObject, action: String, groupId: String, wallet: String = body.text("wallet")) {
        val preimage = canonicalJson(JSONObject().put("action", action).put("device_id", body.optString("device_id").trim())
            .put("group_id", groupId.trim()).put("wallet", wallet.trim().lowercase()))
        if (!KaspaAddressKeys.signedBy(wallet, preimage, body.text("signature"))) refuse(401, "$action signature does not verify", "bad_signature")
    }

    private fun register(body: JSONObject, now: Long): JSONObject {
        val list = body.getJSONArray("groups")
        val ids = (0 until list.length()).map { list.getJSONObject(it).getString("group_id") }
        val byIdentity = runCatching { syncIdentity(body) }.isSuccess
        if (!byIdentity) ids.forEach { requireAction(body, "register_group", it) }
        val device = "${body.text("wallet").lowercase()}/${body.text("device_id")}"
        if (body.optBoolean("replace_existing")) groups.values.forEach { it.devices.remove(device) }
        ids.forEach { group(it).devices[device] = now }
        return JSONObject().put("registered_groups", ids.size).put("expires_at_millis", now + 30L * 86_400_000).put("token_rejected", false)
    }

    /** Checks an event's hash and signature; returns the signer's wallet. */
    private fun verifiedEvent(event: JSONObject): String {
        val unsigned = JSONObject(event.toString()).apply { remove("event_hash"); remove("signature") }
        val canonical = canonicalJson(unsigned)
        if (event.optString("event_hash") != ServiceSignatures.sha256Hex(canonical)) refuse(400, "event_hash does not match the event", "bad_event_hash")
        val signature = event.optJSONObject("signature") ?: refuse(400, "event signature missing", "bad_signature")
        val wallet = event.text("sender_wallet")
        val addressKey = KaspaAddressKeys.schnorrKeyHex(wallet)
        val key = signature.optString("public_key_hint").trim()
        if (signature.optString("signer_wallet") != wallet || (addressKey != null && addressKey != key.takeLast(64).lowercase()) ||
            !ServiceSignatures.verifyRawUtf8(key, canonical, signature.optString("signature_hex"))) {
            refuse(401, "event signature does not verify", "bad_signature")
        }
        return wallet
    }

    private fun append(body: JSONObject): JSONObject {
        val groupId = body.text("group_id")
        val event = body.getJSONObject("event")
        if (event.optString("group_id") != groupId) refuse(400, "event is for another group", "group_mismatch")
        verifiedEvent(event)
        val group = group(groupId)
        val eventId = event.optString("event_id").ifBlank { event.text("request_id") }
        val known = group.eventIds[eventId]
        val seq = known ?: (group.events.size + 1L).also {
            group.events += JSONObject(event.toString()).put("server_seq", it)
            group.eventIds[eventId] = it
        }
        if (event.optString("type") == "group_join_code_v2") {
            event.optJSONObject("join_code_descriptor")?.let { joinCodes[it.getString("join_code_id")] = it }
        }
        val sender = "${event.optString("sender_wallet")}/${event.optString("sender_device_id")}"
        return JSONObject().put("group_id", groupId).put("event_id", eventId).put("server_seq", seq)
            .put("latest_seq", group.events.size.toLong()).put("push_target_count", group.devices.keys.count { it != sender })
            .put("deduped", known != null)
    }

    private fun sync(body: JSONObject): JSONArray {
        val limit = body.optInt("limit", 100).coerceIn(1, 500)
        val asked = body.getJSONArray("groups")
        return JSONArray((0 until asked.length()).map { index ->
            val cursor = asked.getJSONObject(index)
            val group = group(cursor.getString("group_id"))
            val since = cursor.optLong("since_created_at_millis", 0L)
            val after = group.events.filter { it.getLong("server_seq") > cursor.optLong("after_seq") && it.optLong("created_at_millis") >= since }
            val page = after.take(limit)
            JSONObject().put("group_id", group.id).put("latest_seq", group.events.size.toLong()).put("has_more", after.size > page.size)
                .put("events", JSONArray(page)).put("next_after_seq", page.lastOrNull()?.getLong("server_seq") ?: cursor.optLong("after_seq"))
        })
    }

    /** The descriptor a join code carries (base64url JSON after the code's prefix), matched to a published one. */
    private fun descriptorFor(joinCode: String, now: Long): JSONObject {
        val carried = (0..minOf(16, joinCode.length)).firstNotNullOfOrNull { start ->
            runCatching { JSONObject(String(Base64.getUrlDecoder().decode(joinCode.substring(start)))) }.getOrNull()
        }
        val id = carried?.optString("join_code_id") ?: joinCode
        val published = joinCodes[id] ?: refuse(404, "join code is unknown", "join_code_not_found")
        if (carried != null && carried.optString("capability_hash") != published.optString("capability_hash")) refuse(403, "join code does not match", "join_code_mismatch")
        val expires = published.optLong("expires_at_millis", 0L)
        if (expires in 1 until now) refuse(410, "join code expired", "join_code_expired")
        return published
    }

    private fun preview(body: JSONObject, now: Long): JSONObject {
        val descriptor = descriptorFor(body.text("join_code"), now)
        body.optString("wallet").takeIf { it.isNotBlank() }?.let { requireAction(body, "preview_join_code", descriptor.getString("group_id"), it) }
        val group = group(descriptor.getString("group_id"))
        val revoked = !descriptor.isNull("revoked_at_millis")
        return JSONObject().put("group_id", group.id).put("join_code_id", descriptor.getString("join_code_id"))
            .put("mode", descriptor.getString("mode")).put("can_join_immediately", !revoked && descriptor.optString("mode") == "open_link")
            .put("title_hint", descriptor.optString("title_hint")).put("member_count_hint", group.devices.keys.map { it.substringBefore('/') }.toSet().size)
            .put("latest_seq", group.events.size.toLong()).put("expires_at_millis", descriptor.opt("expires_at_millis")).put("revoked", revoked)
    }

    private fun requestJoin(body: JSONObject, now: Long): JSONObject {
        val descriptor = descriptorFor(body.text("join_code"), now)
        if (!descriptor.isNull("revoked_at_millis")) refuse(410, "join code revoked", "join_code_revoked")
        val groupId = descriptor.getString("group_id")
        requireAction(body, "request_group_join", groupId)
        val event = body.getJSONObject("join_request_event")
        if (verifiedEvent(event) != body.getString("wallet").lowercase()) refuse(401, "join request is signed by another wallet", "bad_signature")
        val requestId = event.text("request_id")
        val open = descriptor.optString("mode") == "open_link"
        joinRequests.getOrPut(requestId) {
            JSONObject().put("request_id", requestId).put("group_id", groupId).put("join_code_id", descriptor.getString("join_code_id"))
                .put("requester_wallet", body.getString("wallet").lowercase()).put("requester_device_id", body.text("device_id"))
                .put("state", if (open) "accepted" else "pending").put("created_at_millis", now).put("updated_at_millis", now)
                .put("join_request_event", event)
        }
        return JSONObject().put("ok", true).put("accepted", open).put("status", joinRequests.getValue(requestId).getString("state"))
            .put("admission_mode", descriptor.getString("mode")).put("requires_epoch_delivery", !open)
            .put("group_id", groupId).put("request_id", requestId).put("submitted_request_id", requestId)
    }

    /** Admin calls: signed by the wallet that published one of the group's join codes. */
    private fun requireGroupAdmin(body: JSONObject, action: String) {
        val groupId = body.text("group_id")
        requireAction(body, action, groupId)
        if (joinCodes.values.none { it.getString("group_id") == groupId && it.getString("created_by_wallet") == body.getString("wallet").lowercase() }) {
            refuse(403, "wallet is not an admin of this group", "not_admin")
        }
    }

    private fun listRequests(body: JSONObject): JSONObject {
        requireGroupAdmin(body, "list_group_join_requests")
        val state = body.optString("state").trim()
        return JSONObject().put("requests", JSONArray(joinRequests.values.filter {
            it.getString("group_id") == body.getString("group_id") && (state.isEmpty() || it.getString("state") == state)
        }.take(body.optInt("limit", 200))))
    }

    private fun updateRequest(body: JSONObject, now: Long): JSONObject {
        requireGroupAdmin(body, "update_group_join_request_state")
        val entry = joinRequests[body.text("request_id")]?.takeIf { it.getString("group_id") == body.getString("group_id") } ?: notFound()
        entry.put("state", body.text("state")).put("updated_at_millis", now)
        return JSONObject().put("group_id", entry.getString("group_id")).put("request_id", entry.getString("request_id"))
            .put("state", entry.getString("state")).put("updated_at_millis", now)
    }

    private fun revoke(body: JSONObject, now: Long): JSONObject {
        requireGroupAdmin(body, "revoke_join_code")
        val descriptor = joinCodes[body.text("join_code_id")]?.takeIf { it.getString("group_id") == body.getString("group_id") } ?: notFound()
        descriptor.put("revoked_at_millis", now)
        return JSONObject().put("ok", true)
    }
}
