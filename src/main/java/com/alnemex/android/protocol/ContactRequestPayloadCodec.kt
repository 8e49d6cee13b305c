/*
 * Converts contact request messages between typed payload objects and JSON strings, for six
 * message types told apart by a "type" field. Each build function lowercases and trims addresses,
 * keys and similar fields, then writes them into a fresh JSONObject and returns its text. On the
 * way in, parse reads the type and hands the object to one private parse function per type. Those
 * functions look up each field under several alternative key names and apply the same normalizers,
 * so input with mixed case or extra whitespace decodes to the same values the builders emit. The
 * object holds no mutable state, so calls need no particular order.
 */
package com.alnemex.android.protocol

import java.time.Instant
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object ContactRequestPayloadCodec {
    const val typeOpen = "contact_request_open_v1"
    const val typeRequest = "contact_request_v1"
    const val typeResponse = "contact_request_response_v1"
    const val typeRetract = "contact_request_retract_v1"
    const val typeQuarantineAck = "contact_request_quarantine_ack_v1"
    const val typeHint = "contact_request_hint_v1"
    /**
     * Only these lowercase statuses pass normalizeStatus. A response with any other status fails
     * to parse, while buildResponse still writes an unknown status, lowercased.
     */
    private val knownStatuses = setOf("pending", "accepted", "rejected", "retracted", "expired")

    /**
     * Returns null for null, blank or malformed JSON, because JSONObject throws on these and
     * runCatching turns that into null. The type is matched after trimming and lowercasing, so "
     * Contact_Request_V1 " selects parseRequest; any other type gives null.
     */
    fun parse(content: String?): ContactRequestPayload? =
        runCatching { JSONObject(content?.trim().orEmpty()) }.getOrNull()?.let { json ->
            when (json.optString("type").trim().lowercase(Locale.US)) {
                typeOpen -> parseOpen(json)
                typeRequest -> parseRequest(json)
                typeResponse -> parseResponse(json)
                typeRetract -> parseRetract(json)
                typeQuarantineAck -> parseQuarantineAck(json)
                typeHint -> parseHint(json)
                else -> null
            }
        }

    /**
     * Uses the same trim and lowercase as parse, so it agrees with parse on which types are known;
     * a null type is never in the set and gives false.
     */
    fun isContactRequestType(type: String?): Boolean =
        type?.trim()?.lowercase(Locale.US) in setOf(typeOpen, typeRequest, typeResponse, typeRetract, typeQuarantineAck, typeHint)

    fun buildOpen(
        requestKey: String,
        requesterAddress: String,
        targetAddress: String,
        requesterDomain: String? = null,
        requesterDisplayName: String? = null,
        requesterBio: String? = null,
        localeIdentifier: String? = Locale.getDefault().toLanguageTag(),
        requestedAtMillis: Long = System.currentTimeMillis(),
        purpose: String? = null,
        inviteId: String? = null,
        inviteMode: ContactInviteV2Mode? = null,
        inviteAutoAccept: Boolean = false,
        requestMessage: String? = null,
        capabilities: List<String> = emptyList()
    ): String {
        val normalizedRequester = normalizeAddress(requesterAddress)
        val normalizedTarget = normalizeAddress(targetAddress)
        // A blank request key falls back to the pair key of the normalized addresses. For example,
        // key " " with requester " Alice@X " and target "bob@y" becomes "alice@x->bob@y".
        val normalizedKey = normalizeKey(requestKey).ifEmpty { pairKey(normalizedRequester, normalizedTarget) }
        // sentAt is the ISO-8601 form of the same millis as requestedAt. Routing always names the
        // requester as the listen address. inviteAutoAccept is written only when the mode is Live,
        // and the request message is cut to 500 characters.
        return JSONObject()
            .put("type", typeOpen)
            .put("version", 1)
            .put("requestKey", normalizedKey)
            .put("requesterAddress", normalizedRequester)
            .put("targetAddress", normalizedTarget)
            .put("requestedAt", requestedAtMillis)
            .put("sentAt", Instant.ofEpochMilli(requestedAtMillis).toString())
            .put("routing", JSONObject().put("mode", "contextual_self_stash_v1").put("listenAddress", normalizedRequester))
            .putOptionalString("requesterDomain", requesterDomain?.trim()?.lowercase(Locale.US))
            .putOptionalString("requesterDisplayName", requesterDisplayName?.trim())
            .putOptionalString("requesterBio", requesterBio?.trim())
            .putOptionalString("locale", localeIdentifier?.trim())
            .putOptionalString("purpose", normalizePurpose(purpose))
            .putOptionalString("inviteId", inviteId?.trim())
            .putOptionalString("inviteMode", inviteMode?.wireValue)
            .also { json ->
                if (inviteMode == ContactInviteV2Mode.Live && inviteAutoAccept) json.put("inviteAutoAccept", true)
                // Capabilities are trimmed, then blanks and duplicates are dropped before the
                // limits are checked, so repeated or padded entries don't count twice.
                val safeCapabilities = capabilities
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .distinct()
                // Throws IllegalArgumentException when there are more than 64 distinct
                // capabilities; no JSON is returned in that case.
                require(safeCapabilities.size <= 64)
                // Each capability must be at most 128 bytes in UTF-8 and contain no control
                // characters. A 50-character string of 3-byte characters is 150 bytes and fails.
                require(safeCapabilities.all { it.toByteArray(Charsets.UTF_8).size <= 128 && it.none(Char::isISOControl) })
                // The capabilities array is left out entirely when the list is empty.
                if (safeCapabilities.isNotEmpty()) json.put("capabilities", JSONArray(safeCapabilities))
            }
            .putOptionalString("requestMessage", requestMessage?.trim()?.take(500))
            .toString()
    }

    /**
     * Uses the same address and key normalization and the same pair-key fallback as buildOpen, but
     * writes no version, routing, locale, invite or capability fields.
     */
    fun buildRequest(
        requestKey: String,
        requesterAddress: String,
        targetAddress: String,
        requesterDomain: String? = null,
        requesterDisplayName: String? = null,
        requesterBio: String? = null,
        requestedAtMillis: Long = System.currentTimeMillis()
    ): String {
        val normalizedRequester = normalizeAddress(requesterAddress)
        val normalizedTarget = normalizeAddress(targetAddress)
        val normalizedKey = normalizeKey(requestKey).ifEmpty { pairKey(normalizedRequester, normalizedTarget) }
        return JSONObject()
            .put("type", typeRequest)
            .put("requestKey", normalizedKey)
            .put("requesterAddress", normalizedRequester)
            .put("targetAddress", normalizedTarget)
            .put("requestedAt", requestedAtMillis)
            .putOptionalString("requesterDomain", requesterDomain?.trim()?.lowercase(Locale.US))
            .putOptionalString("requesterDisplayName", requesterDisplayName?.trim())
            .putOptionalString("requesterBio", requesterBio?.trim())
            .toString()
    }

    /**
     * Unlike buildOpen and buildRequest, a blank request key stays as an empty string here and
     * gets no pair-key fallback.
     */
    fun buildResponse(
        requestKey: String,
        requesterAddress: String,
        responderAddress: String,
        status: String,
        respondedAtMillis: Long = System.currentTimeMillis()
    ): String =
        JSONObject()
            .put("type", typeResponse)
            .put("requestKey", normalizeKey(requestKey))
            .put("requesterAddress", normalizeAddress(requesterAddress))
            .put("responderAddress", normalizeAddress(responderAddress))
            .put("status", normalizeStatus(status) ?: status.trim().lowercase(Locale.US))
            .put("respondedAt", respondedAtMillis)
            .toString()

    /**
     * The request key is only normalized, so a blank key is written as an empty string.
     */
    fun buildRetract(
        requestKey: String,
        requesterAddress: String,
        targetAddress: String,
        retractedAtMillis: Long = System.currentTimeMillis()
    ): String =
        JSONObject()
            .put("type", typeRetract)
            .put("requestKey", normalizeKey(requestKey))
            .put("requesterAddress", normalizeAddress(requesterAddress))
            .put("targetAddress", normalizeAddress(targetAddress))
            .put("retractedAt", retractedAtMillis)
            .toString()

    /**
     * preannounceTxId is lowercased to match how parseQuarantineAck reads it back.
     */
    fun buildQuarantineAck(
        requestKey: String,
        requesterAddress: String,
        targetAddress: String,
        preannounceTxId: String? = null,
        ackedAtMillis: Long = System.currentTimeMillis()
    ): String =
        JSONObject()
            .put("type", typeQuarantineAck)
            .put("requestKey", normalizeKey(requestKey))
            .put("requesterAddress", normalizeAddress(requesterAddress))
            .put("targetAddress", normalizeAddress(targetAddress))
            .put("ackedAt", ackedAtMillis)
            .putOptionalString("preannounceTxId", preannounceTxId?.trim()?.lowercase(Locale.US))
            .toString()

    /**
     * Picks the key by which normalized addresses are non-empty. Both present gives "a->b", only
     * the requester gives "a", and otherwise it gives the target, which is "" when both are blank.
     */
    fun pairKey(requesterAddress: String, targetAddress: String): String {
        val normalizedRequester = normalizeAddress(requesterAddress)
        val normalizedTarget = normalizeAddress(targetAddress)
        return when {
            normalizedRequester.isNotEmpty() && normalizedTarget.isNotEmpty() -> "$normalizedRequester->$normalizedTarget"
            normalizedRequester.isNotEmpty() -> normalizedRequester
            else -> normalizedTarget
        }
    }

    // Small positive values are taken as epoch seconds and scaled to milliseconds.
    fun normalizeEpochMillis(value: Long?): Long? =
        value?.takeIf { it in 1L..10_000_000_000L }?.times(1000L) ?: value

    /**
     * Both addresses are required, and a capabilities field that fails the strict list check
     * rejects the whole payload. Timestamps go through normalizeEpochMillis, so requestedAt
     * 1700000000 is read as 1700000000000 ms, while 0 or negative values stay as they are.
     */
    private fun parseOpen(json: JSONObject): ContactRequestOpenPayload? {
        // The elvis return sits inside the argument, so a missing or blank requester returns null
        // before normalizeAddress can turn it into "".
        val requesterAddress = normalizeAddress(firstNonBlank(json, "requesterAddress", "requester_address") ?: return null)
        val targetAddress = normalizeAddress(firstNonBlank(json, "targetAddress", "target_address") ?: return null)
        // A listen address inside the routing object takes precedence over one at the top level.
        val routing = json.optJSONObject("routing")
        val capabilities = json.strictOptionalStringList("capabilities") ?: return null
        return ContactRequestOpenPayload(
            requestKey = firstNonBlank(json, "requestKey", "request_key")?.let(::normalizeKey),
            requesterAddress = requesterAddress,
            targetAddress = targetAddress,
            requesterDomain = firstNonBlank(json, "requesterDomain", "requester_domain")?.lowercase(Locale.US),
            requesterDisplayName = firstNonBlank(json, "requesterDisplayName", "requester_display_name", "displayName", "display_name"),
            requesterBio = firstNonBlank(json, "requesterBio", "requester_bio", "bio"),
            requestMessage = firstNonBlank(json, "requestMessage", "request_message", "message", "note")?.take(500),
            requestedAtMillis = normalizeEpochMillis(firstLong(json, "requestedAt", "requested_at", "timestamp")),
            sentAt = firstNonBlank(json, "sentAt", "sent_at"),
            locale = firstNonBlank(json, "locale"),
            listenAddress = (routing?.let { firstNonBlank(it, "listenAddress", "listen_address") }
                ?: firstNonBlank(json, "listenAddress", "listen_address"))?.let(::normalizeAddress),
            purpose = normalizePurpose(firstNonBlank(json, "purpose", "reason", "action")),
            inviteId = firstNonBlank(json, "inviteId", "invite_id"),
            inviteMode = ContactInviteV2Mode.fromWire(firstNonBlank(json, "inviteMode", "invite_mode")),
            inviteAutoAccept = firstBoolean(json, "inviteAutoAccept", "invite_auto_accept") == true,
            capabilities = capabilities
        )
    }

    /**
     * Only the requester is required here; the target is optional and stays null when absent.
     */
    private fun parseRequest(json: JSONObject): ContactRequestRequestPayload? {
        val requesterAddress = normalizeAddress(firstNonBlank(json, "requesterAddress", "requester_address") ?: return null)
        return ContactRequestRequestPayload(
            requestKey = firstNonBlank(json, "requestKey", "request_key")?.let(::normalizeKey),
            requesterAddress = requesterAddress,
            targetAddress = firstNonBlank(json, "targetAddress", "target_address")?.let(::normalizeAddress),
            requesterDomain = firstNonBlank(json, "requesterDomain", "requester_domain")?.lowercase(Locale.US),
            requesterDisplayName = firstNonBlank(json, "requesterDisplayName", "requester_display_name", "displayName", "display_name"),
            requesterBio = firstNonBlank(json, "requesterBio", "requester_bio", "bio"),
            requestedAtMillis = normalizeEpochMillis(firstLong(json, "requestedAt", "requested_at", "timestamp"))
        )
    }

    private fun parseResponse(json: JSONObject): ContactRequestResponsePayload? {
        val requesterAddress = normalizeAddress(firstNonBlank(json, "requesterAddress", "requester_address") ?: return null)
        val responderAddress = normalizeAddress(firstNonBlank(json, "responderAddress", "responder_address") ?: return null)
        // A response with a missing or unrecognized status is rejected as a whole.
        val status = normalizeStatus(firstNonBlank(json, "status")) ?: return null
        return ContactRequestResponsePayload(
            requestKey = firstNonBlank(json, "requestKey", "request_key")?.let(::normalizeKey),
            requesterAddress = requesterAddress,
            responderAddress = responderAddress,
            status = status,
            respondedAtMillis = normalizeEpochMillis(firstLong(json, "respondedAt", "responded_at", "timestamp"))
        )
    }

    /**
     * Requester and target are both required; the key is optional.
     */
    private fun parseRetract(json: JSONObject): ContactRequestRetractPayload? {
        val requesterAddress = normalizeAddress(firstNonBlank(json, "requesterAddress", "requester_address") ?: return null)
        val targetAddress = normalizeAddress(firstNonBlank(json, "targetAddress", "target_address") ?: return null)
        return ContactRequestRetractPayload(
            requestKey = firstNonBlank(json, "requestKey", "request_key")?.let(::normalizeKey),
            requesterAddress = requesterAddress,
            targetAddress = targetAddress,
            retractedAtMillis = normalizeEpochMillis(firstLong(json, "retractedAt", "retracted_at", "timestamp"))
        )
    }

    /**
     * Requester and target are required, and the transaction id is lowercased on read as it is on
     * build.
     */
    private fun parseQuarantineAck(json: JSONObject): ContactRequestQuarantineAckPayload? {
        val requesterAddress = normalizeAddress(firstNonBlank(json, "requesterAddress", "requester_address") ?: return null)
        val targetAddress = normalizeAddress(firstNonBlank(json, "targetAddress", "target_address") ?: return null)
        return ContactRequestQuarantineAckPayload(
            requestKey = firstNonBlank(json, "requestKey", "request_key")?.let(::normalizeKey),
            requesterAddress = requesterAddress,
            targetAddress = targetAddress,
            preannounceTxId = firstNonBlank(json, "preannounceTxId", "preannounce_tx_id")?.lowercase(Locale.US),
            ackedAtMillis = normalizeEpochMillis(firstLong(json, "ackedAt", "acked_at", "timestamp"))
        )
    }

    /**
     * Never returns null, so any object of the hint type parses. The requester defaults to "" and
     * every other field may be null. The observed time tries "timestamp" before the observed and
     * updated names.
     */
    private fun parseHint(json: JSONObject): ContactRequestHintPayload =
        ContactRequestHintPayload(
            requestKey = firstNonBlank(json, "requestKey", "request_key")?.let(::normalizeKey),
            requesterAddress = firstNonBlank(json, "requesterAddress", "requester_address")?.let(::normalizeAddress).orEmpty(),
            responderAddress = firstNonBlank(json, "responderAddress", "responder_address")?.let(::normalizeAddress),
            targetAddress = firstNonBlank(json, "targetAddress", "target_address")?.let(::normalizeAddress),
            senderAddress = firstNonBlank(json, "senderAddress", "sender_address", "sender")?.let(::normalizeAddress),
            senderHintId = firstNonBlank(json, "senderHintId", "sender_hint_id"),
            status = normalizeStatus(firstNonBlank(json, "status")),
            observedAtMillis = normalizeEpochMillis(
                firstLong(json, "timestamp", "observedAt", "observed_at", "updatedAt", "updated_at")
            )
        )

    /**
     * Trims first, then lowercases with Locale.US, so results don't depend on the device locale.
     */
    private fun normalizeString(value: String?): String? = value?.trim()?.lowercase(Locale.US)

    /**
     * A null input becomes "", which is not a known status, so the result is null.
     */
    private fun normalizeStatus(rawValue: String?): String? {
        val normalized = normalizeString(rawValue) ?: ""
        return normalized.takeIf { it in knownStatuses }
    }

    /**
     * Addresses and keys never come back null; null input becomes "", which callers treat as
     * blank.
     */
    private fun normalizeAddress(value: String?): String = normalizeString(value) ?: ""
    private fun normalizeKey(value: String?): String = normalizeString(value) ?: ""
    /**
     * Only "refresh" and "contact_invite_v2" pass, after trimming and lowercasing; every other
     * value, including null, gives null.
     */
    private fun normalizePurpose(value: String?): String? {
        val normalized = normalizeString(value) ?: ""
        return normalized.takeIf { it == "refresh" || it == "contact_invite_v2" }
    }
}
