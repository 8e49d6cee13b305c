/*
 * Builds canonical JSON request bodies for a watchtower service and checks its challenge, status
 * and receipt-page replies against the request that produced them. Each builder first checks its
 * arguments, then assembles a JSONObject and hands it to canonicalRequest, which serializes it
 * with sorted keys and enforces the body size limit. Each decoder passes the bytes through
 * strictObject for the size, UTF-8 and exact-key checks. It then requires the reply to echo the
 * caller's service, nonce and plan before it builds a result. Receipt pages also recompute every
 * receipt ID, check ordering against the requested cursor and verify next_cursor, and every
 * rejection goes through mobileContractFailure, which never returns normally.
 */
package com.alnemex.android.wallet.programmablebackup

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state, so each call works only on its arguments and the fixed key sets below.
 */
internal object ProgrammableBackupWatchtowerMobileCodec {
    /**
     * One ceiling serves outgoing request bodies, checked in canonicalRequest, and incoming
     * replies, checked in strictObject; an empty body is rejected in both directions.
     */
    const val MaximumBodyBytes = 65_536
    /**
     * Bounds the page limit both when a receipt request is built and when its page is decoded; a
     * page may hold fewer receipts but never more than the limit requested.
     */
    const val MaximumReceiptsPerPage = 32
    /**
     * Upper bound on the decoded byte length of a capability accepted by isCanonicalCapability.
     */
    const val MaximumCapabilityBytes = 4_096

    /**
     * The builders write the request types, and each decoder requires the matching response type
     * verbatim in the reply's type field.
     */
    const val ChallengeRequestType = "alnemex_inactivity_watch_challenge_request_v1"
    const val ChallengeResponseType = "alnemex_inactivity_watch_challenge_v1"
    const val StatusRequestType = "alnemex_inactivity_watch_status_request_v1"
    const val StatusResponseType = "alnemex_inactivity_watch_status_v1"
    const val ReceiptRequestType = "alnemex_inactivity_watch_receipt_request_v1"
    const val ReceiptPageType = "alnemex_inactivity_watch_receipt_page_v1"

    val Networks: Set<String> = setOf("devnet", "testnet", "mainnet")

    /**
     * The only request without a plan: it carries just the service ID and a nonce, which must be
     * 32 lowercase hex characters to pass the 16-byte check.
     */
    fun challengeRequest(
        serviceId: String,
        requestNonce: String,
    ): ByteArray {
        if (!(isServiceId(serviceId) && isRequestNonce(requestNonce))) {
            mobileContractFailure(ProgrammableBackupWatchtowerMobileContractFailure.INVALID_REQUEST)
        }
        return canonicalRequest(
            JSONObject()
                .put("request_nonce", requestNonce)
                .put("type", ChallengeRequestType)
                .put("watchtower_id", serviceId),
        )
    }

    /**
     * Plan fields and the capability preimage come from baseRequest; the plan itself is not
     * checked again here.
     */
    fun statusRequest(
        plan: ProgrammableBackupWatchtowerMobilePlan,
        requestNonce: String,
    ): ByteArray {
        if (!isRequestNonce(requestNonce)) {
            mobileContractFailure(ProgrammableBackupWatchtowerMobileContractFailure.INVALID_REQUEST)
        }
        return canonicalRequest(
            baseRequest(plan, requestNonce)
                .put("type", StatusRequestType),
        )
    }

    fun receiptRequest(
        plan: ProgrammableBackupWatchtowerMobilePlan,
        requestNonce: String,
        after: ProgrammableBackupWatchtowerReceiptCursor?,
        limit: Int,
    ): ByteArray {
        // after is optional, but a cursor that is given must have a positive timestamp and a
        // 64-character lowercase hex receipt ID, and limit must lie between 1 and
        // MaximumReceiptsPerPage.
        if (!(
                isRequestNonce(requestNonce) &&
                    limit in 1..MaximumReceiptsPerPage &&
                    (after == null || isValidCursor(after))
                )
        ) {
            mobileContractFailure(ProgrammableBackupWatchtowerMobileContractFailure.INVALID_REQUEST)
        }
        // A missing cursor is sent as an explicit JSON null, which canonicalJson writes as null,
        // so the after key is always present in the body.
        return canonicalRequest(
            baseRequest(plan, requestNonce)
                .put("type", ReceiptRequestType)
                .put("limit", limit)
                .put("after", after?.let(::cursorObject) ?: JSONObject.NULL),
        )
    }

    fun decodeChallenge(
        data: ByteArray,
        expectedServiceId: String,
        expectedRequestNonce: String,
    ): ProgrammableBackupWatchtowerChallenge {
        // All fields are read first and judged together, so any single mismatch yields the same
        // INVALID_RESPONSE.
        val root = strictObject(data, challengeKeys)
        val challengeNonce = root.lowerHex("challenge_nonce", 16)
        val issuedAt = root.persistedLong("issued_at_millis")
        val expiresAt = root.persistedLong("challenge_expires_at_millis")
        // The reply must echo the exact service ID and nonce that were sent, and its window must
        // be non-empty: issued 1000 with expiry 1000 is rejected, while expiry 1001 passes.
        if (!(
                root.opt("type") == ChallengeResponseType &&
                    root.opt("watchtower_id") == expectedServiceId &&
                    root.opt("request_nonce") == expectedRequestNonce &&
                    challengeNonce != null && issuedAt != null && issuedAt > 0L &&
                    expiresAt != null && expiresAt > issuedAt
                )
        ) {
            mobileContractFailure(ProgrammableBackupWatchtowerMobileContractFailure.INVALID_RESPONSE)
        }
        return ProgrammableBackupWatchtowerChallenge(
            watchtowerId = expectedServiceId,
            challengeNonce = challengeNonce,
            issuedAtMillis = issuedAt,
            challengeExpiresAtMillis = expiresAt,
        )
    }

    fun decodeStatus(
        data: ByteArray,
        plan: ProgrammableBackupWatchtowerMobilePlan,
        expectedRequestNonce: String,
    ): ProgrammableBackupWatchtowerStatusSnapshot {
        val root = strictObject(data, statusKeys)
        // A status value that is not a string stays null and fails the check below.
        val status = (root.opt("status") as? String)
            ?.let(ProgrammableBackupWatchtowerStatus::fromWire)
        val updatedAt = root.persistedLong("status_updated_at_millis")
        // chain_authority must be the boolean false itself; a missing key, true or a string fails.
        // The result copies its identity fields from the plan, which the bound check has just
        // shown the reply matches.
        if (!(
                root.commonResponseIsBound(StatusResponseType, plan, expectedRequestNonce) &&
                    root.opt("chain_authority") == false &&
                    status != null && updatedAt != null && updatedAt > 0L
                )
        ) {
            mobileContractFailure(ProgrammableBackupWatchtowerMobileContractFailure.INVALID_RESPONSE)
        }
        return ProgrammableBackupWatchtowerStatusSnapshot(
            serviceId = plan.serviceId,
            planId = plan.planId,
            sequence = plan.sequence,
            planSha256 = plan.planSha256,
            network = plan.network,
            status = status,
            statusUpdatedAtMillis = updatedAt,
            chainAuthority = false,
        )
    }

    fun decodeReceiptPage(
        data: ByteArray,
        plan: ProgrammableBackupWatchtowerMobilePlan,
        expectedRequestNonce: String,
        requestedAfter: ProgrammableBackupWatchtowerReceiptCursor?,
        requestedLimit: Int,
    ): ProgrammableBackupWatchtowerReceiptPage {
        // A bad limit is the caller's fault, so it is reported as INVALID_REQUEST before the body
        // is read.
        if (requestedLimit !in 1..MaximumReceiptsPerPage) {
            mobileContractFailure(ProgrammableBackupWatchtowerMobileContractFailure.INVALID_REQUEST)
        }
        val root = strictObject(data, receiptPageKeys)
        val hasMore = root.opt("has_more") as? Boolean
        val receiptsJson = root.optJSONArray("receipts")
        // More receipts than requested is refused even when each receipt on its own is well
        // formed.
        if (!(
                root.commonResponseIsBound(ReceiptPageType, plan, expectedRequestNonce) &&
                    root.opt("chain_authority") == false &&
                    hasMore != null &&
                    receiptsJson != null &&
                    receiptsJson.length() <= requestedLimit
                )
        ) {
            mobileContractFailure(ProgrammableBackupWatchtowerMobileContractFailure.INVALID_RESPONSE)
        }
        // decodeReceipt rejects the whole page at the first bad element, so no partial page is
        // ever returned.
        val receipts = (0 until receiptsJson.length()).map { index ->
            decodeReceipt(receiptsJson.opt(index), plan)
        }
        // An empty page passes the cursor check because firstOrNull gives null, which is not
        // false. has_more may be true only on a full page: with limit 5, five receipts with
        // has_more true pass, but four receipts with has_more true fail.
        if (!(
                (requestedAfter == null || receipts.firstOrNull()?.let { first ->
                    first.isStrictlyAfter(requestedAfter)
                } != false) &&
                    receipts.receiptsAreStrictlyOrdered() &&
                    (!hasMore || (receipts.isNotEmpty() && receipts.size == requestedLimit))
                )
        ) {
            mobileContractFailure(ProgrammableBackupWatchtowerMobileContractFailure.INVALID_RESPONSE)
        }
        val nextCursor = root.decodeOptionalCursor("next_cursor")
        // An empty page must echo the requested cursor; otherwise it points at the last receipt.
        if (nextCursor != (
                receipts.lastOrNull()?.let {
                    ProgrammableBackupWatchtowerReceiptCursor(it.observedAtMillis, it.receiptId)
                } ?: requestedAfter
                )
        ) {
            mobileContractFailure(ProgrammableBackupWatchtowerMobileContractFailure.INVALID_RESPONSE)
        }
        return ProgrammableBackupWatchtowerReceiptPage(
            serviceId = plan.serviceId,
            planId = plan.planId,
            sequence = plan.sequence,
            planSha256 = plan.planSha256,
            network = plan.network,
            receipts = receipts,
            nextCursor = nextCursor,
            hasMore = hasMore,
            chainAuthority = false,
        )
    }

    /**
     * Accepts 1 to 64 characters drawn from lowercase letters, digits and the hyphen, so tower-01
     * passes while Tower or an empty string fails.
     */
    fun isServiceId(value: String): Boolean {
        // A non-ASCII character encodes to more UTF-8 bytes than ASCII bytes, so the size
        // comparison rejects it even though the ASCII encoder puts a single substitute byte in its
        // place.
        val bytes = value.toByteArray(Charsets.US_ASCII)
        return bytes.size in 1..64 &&
            bytes.size == value.toByteArray(Charsets.UTF_8).size &&
            bytes.all { byte ->
                val unsigned = byte.toInt() and 0xff
                unsigned in 'a'.code..'z'.code ||
                    unsigned in '0'.code..'9'.code ||
                    unsigned == '-'.code
            }
    }

    private fun isRequestNonce(value: String): Boolean = isLowerHex(value, 16)

    /**
     * Length is counted in characters, two per byte, so bytes 32 means exactly 64 characters;
     * uppercase hex digits fail.
     */
    fun isLowerHex(value: String, bytes: Int): Boolean =
        value.length == bytes * 2 &&
            value.all { character -> character in '0'..'9' || character in 'a'..'f' }

    /**
     * Accepts only unpadded URL-safe base64 whose decoded bytes are non-empty and at most
     * MaximumCapabilityBytes long.
     */
    fun isCanonicalCapability(value: String): Boolean {
        if (value.isEmpty() || value.contains('=')) return false
        // 5462 is the unpadded base64 length of MaximumCapabilityBytes.
        if (value.toByteArray(Charsets.UTF_8).size > 5_462) return false
        val decoded = try {
            Base64.getUrlDecoder().decode(value)
        } catch (exception: IllegalArgumentException) {
            return false
        }
        // The round trip accepts only the exact text the encoder itself produces for these bytes,
        // so padding or any other encoding of the same bytes is refused.
        return decoded.isNotEmpty() &&
            decoded.size <= MaximumCapabilityBytes &&
            Base64.getUrlEncoder().withoutPadding().encodeToString(decoded) == value
    }

    /**
     * Each decoder demands exactly these keys, so a missing field or any extra field fails in
     * strictObject or decodeReceipt.
     */
    private val challengeKeys = setOf(
        "type", "watchtower_id", "request_nonce",
        "challenge_nonce", "issued_at_millis", "challenge_expires_at_millis",
    )
    private val statusKeys = setOf(
        "type", "watchtower_id", "request_nonce", "plan_id", "sequence",
        "plan_sha256", "network", "status", "status_updated_at_millis", "chain_authority",
    )
    private val receiptPageKeys = setOf(
        "type", "watchtower_id", "request_nonce", "plan_id", "sequence",
        "plan_sha256", "network", "receipts", "next_cursor", "has_more", "chain_authority",
    )
    /**
     * Optional receipt fields must still be present as keys, holding JSON null when they are
     * empty.
     */
    private val receiptKeys = setOf(
        "receipt_id", "kind", "event_sha256", "status_after", "observed_daa_score",
        "transaction_id", "block_hash", "reverted_receipt_id",
        "execution_started_receipt_id", "observed_at_millis",
    )
    private val cursorKeys = setOf("observed_at_millis", "receipt_id")

    /**
     * Holds the fields shared by status and receipt requests, and callers add type and any paging
     * fields. Insertion order does not matter because canonicalJson sorts the keys.
     */
    private fun baseRequest(
        plan: ProgrammableBackupWatchtowerMobilePlan,
        requestNonce: String,
    ): JSONObject = JSONObject()
        .put("plan_id", plan.planId)
        .put("plan_sha256", plan.planSha256)
        .put("request_nonce", requestNonce)
        .put("sequence", plan.sequence)
        .put(
            "status_capability_preimage_base64_url",
            plan.statusCapabilityPreimageBase64Url,
        )
        .put("watchtower_id", plan.serviceId)

    /**
     * Confirms that a reply echoes the request type, the nonce and every plan identity field, so a
     * reply for another plan, sequence or network is refused.
     */
    private fun JSONObject.commonResponseIsBound(
        type: String,
        plan: ProgrammableBackupWatchtowerMobilePlan,
        requestNonce: String,
    ): Boolean =
        opt("type") == type &&
            opt("watchtower_id") == plan.serviceId &&
            opt("request_nonce") == requestNonce &&
            opt("plan_id") == plan.planId &&
            persistedLong("sequence") == plan.sequence &&
            opt("plan_sha256") == plan.planSha256 &&
            opt("network") == plan.network

    private fun decodeReceipt(
        raw: Any?,
        plan: ProgrammableBackupWatchtowerMobilePlan,
    ): ProgrammableBackupWatchtowerReceipt {
        // Array elements that are not objects, such as strings or nested arrays, fail here.
        val root = raw as? JSONObject
            ?: mobileContractFailure(ProgrammableBackupWatchtowerMobileContractFailure.INVALID_RESPONSE)
        if (root.keysSet() != receiptKeys) {
            mobileContractFailure(ProgrammableBackupWatchtowerMobileContractFailure.INVALID_RESPONSE)
        }
        val receiptId = root.lowerHex("receipt_id", 32)
        val kind = (root.opt("kind") as? String)
            ?.let(ProgrammableBackupWatchtowerReceiptKind::fromWire)
        val eventSha = root.lowerHex("event_sha256", 32)
        val statusAfter = (root.opt("status_after") as? String)
            ?.let(ProgrammableBackupWatchtowerStatus::fromWire)
        // The optional fields below yield null when the key holds JSON null, but fail outright
        // when the key holds a malformed value.
        val daaScore = root.optionalLong("observed_daa_score")
        val transactionId = root.optionalLowerHex("transaction_id", 32)
        val blockHash = root.optionalLowerHex("block_hash", 32)
        val revertedReceiptId = root.optionalLowerHex("reverted_receipt_id", 32)
        val executionReceiptId = root.optionalLowerHex("execution_started_receipt_id", 32)
        val observedAt = root.persistedLong("observed_at_millis")
        // A REORG receipt must name a reverted receipt and no other kind may, and
        // EXECUTION_ACCEPTED pairs with execution_started_receipt_id in the same way. A SUPERSEDED
        // status_after is never accepted. The receipt ID must equal the hash recomputed from the
        // plan, kind and event digest, which ties each receipt to this plan and sequence.
        if (!(receiptId != null && kind != null && eventSha != null &&
                statusAfter != null && observedAt != null && observedAt > 0L &&
                statusAfter != ProgrammableBackupWatchtowerStatus.SUPERSEDED &&
                (kind == ProgrammableBackupWatchtowerReceiptKind.REORG) ==
                (revertedReceiptId != null) &&
                (kind == ProgrammableBackupWatchtowerReceiptKind.EXECUTION_ACCEPTED) ==
                (executionReceiptId != null) &&
                receiptId == expectedReceiptId(plan.planId, plan.sequence, kind, eventSha))
        ) {
            mobileContractFailure(ProgrammableBackupWatchtowerMobileContractFailure.INVALID_RESPONSE)
        }
        return ProgrammableBackupWatchtowerReceipt(
            receiptId = receiptId,
            kind = kind,
            eventSha256 = eventSha,
            statusAfter = statusAfter,
            observedDaaScore = daaScore,
            transactionId = transactionId,
            blockHash = blockHash,
            revertedReceiptId = revertedReceiptId,
            executionStartedReceiptId = executionReceiptId,
            observedAtMillis = observedAt,
        )
    }

    /**
     * An absent key and an explicit null both mean no cursor; any other value that is not an
     * object fails.
     */
    private fun JSONObject.decodeOptionalCursor(name: String): ProgrammableBackupWatchtowerReceiptCursor? {
        val value = opt(name)
        if (value == null || value == JSONObject.NULL) return null
        val root = value as? JSONObject
            ?: mobileContractFailure(ProgrammableBackupWatchtowerMobileContractFailure.INVALID_RESPONSE)
        val observedAt = root.persistedLong("observed_at_millis")
        val receiptId = root.lowerHex("receipt_id", 32)
        // persistedLong allows zero, so the positive-timestamp rule is enforced here.
        if (!(root.keysSet() == cursorKeys && observedAt != null && observedAt > 0L && receiptId != null)) {
            mobileContractFailure(ProgrammableBackupWatchtowerMobileContractFailure.INVALID_RESPONSE)
        }
        return ProgrammableBackupWatchtowerReceiptCursor(observedAt, receiptId)
    }

    /**
     * Hashes a fixed newline-separated text made of the plan ID, the decimal sequence, the kind's
     * wire value and the event digest. The 64-character lowercase result has the same form that
     * lowerHex checks for receipt_id.
     */
    fun expectedReceiptId(
        planId: String,
        sequence: Long,
        kind: ProgrammableBackupWatchtowerReceiptKind,
        eventSha256: String,
    ): String {
        val material =
            "ALNEMEX_INACTIVITY_WATCH_RECEIPT_ID_V1\n" +
                "plan_id=$planId\nsequence=$sequence\n" +
                "kind=${kind.wireValue}\nevent_sha256=$eventSha256"
        return sha256Hex(material.toByteArray(Charsets.UTF_8))
    }

    /**
     * Receipts must rise by timestamp, with ties broken by receipt ID; equal-length lowercase hex
     * strings compare in the same order as the numbers they spell. For example, (1000, aa…)
     * followed by (1000, ab…) passes, and a repeat of the same pair fails. The distinct-ID check
     * also catches one ID repeated under a different timestamp.
     */
    private fun List<ProgrammableBackupWatchtowerReceipt>.receiptsAreStrictlyOrdered(): Boolean =
        zipWithNext().all { (left, right) ->
            right.observedAtMillis > left.observedAtMillis ||
                (
                    right.observedAtMillis == left.observedAtMillis &&
                        right.receiptId > left.receiptId
                )
        } && map { it.receiptId }.toSet().size == size

    /**
     * Uses the same ordering as receiptsAreStrictlyOrdered, applied to the first receipt against
     * the requested cursor, so a receipt equal to the cursor counts as already delivered.
     */
    private fun ProgrammableBackupWatchtowerReceipt.isStrictlyAfter(
        cursor: ProgrammableBackupWatchtowerReceiptCursor,
    ): Boolean =
        observedAtMillis > cursor.observedAtMillis ||
            (
                observedAtMillis == cursor.observedAtMillis &&
                    receiptId > cursor.receiptId
            )

    private fun isValidCursor(cursor: ProgrammableBackupWatchtowerReceiptCursor): Boolean =
        cursor.observedAtMillis > 0L && isLowerHex(cursor.receiptId, 32)

    private fun cursorObject(cursor: ProgrammableBackupWatchtowerReceiptCursor): JSONObject =
        JSONObject()
            .put("observed_at_millis", cursor.observedAtMillis)
            .put("receipt_id", cursor.receiptId)

    /**
     * An empty or oversized body is reported as a request fault, not a response fault.
     */
    private fun canonicalRequest(root: JSONObject): ByteArray {
        val body = canonicalJson(root).toByteArray(Charsets.UTF_8)
        if (!(body.isNotEmpty() && body.size <= MaximumBodyBytes)) {
            mobileContractFailure(ProgrammableBackupWatchtowerMobileContractFailure.INVALID_REQUEST)
        }
        return body
    }

    private fun strictObject(data: ByteArray, keys: Set<String>): JSONObject {
        if (!(data.isNotEmpty() && data.size <= MaximumBodyBytes)) {
            mobileContractFailure(ProgrammableBackupWatchtowerMobileContractFailure.INVALID_RESPONSE)
        }
        val text = try {
            // A fresh CharsetDecoder reports malformed input rather than substituting replacement
            // characters, so invalid UTF-8 fails instead of being silently altered.
            StandardCharsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(data))
                .toString()
        } catch (exception: Exception) {
            mobileContractFailure(ProgrammableBackupWatchtowerMobileContractFailure.INVALID_RESPONSE, exception)
        }
        val root = try {
            JSONObject(text)
        } catch (exception: Exception) {
            mobileContractFailure(ProgrammableBackupWatchtowerMobileContractFailure.INVALID_RESPONSE, exception)
        }
        // Exact set equality rejects both missing and unexpected top-level fields before any value
        // is read.
        if (root.keysSet() != keys) {
            mobileContractFailure(ProgrammableBackupWatchtowerMobileContractFailure.INVALID_RESPONSE)
        }
        return root
    }

    // Sorted object keys and integer-only numbers give a stable request encoding.
    private fun canonicalJson(value: Any?): String = when {
        // Kotlin null and JSONObject.NULL both serialize as null.
        value == null || value == JSONObject.NULL -> "null"
        value is JSONObject -> value
            .keysSet()
            .sorted()
            .joinToString(prefix = "{", postfix = "}", separator = ",") { key ->
                JSONObject.quote(key) + ":" + canonicalJson(value.get(key))
            }

        value is JSONArray -> (0 until value.length())
            .joinToString(prefix = "[", postfix = "]", separator = ",") { index ->
                canonicalJson(value.get(index))
            }

        value is String -> JSONObject.quote(value)
        value is Boolean -> value.toString()
        // Doubles, floats and big numbers fall to the else branch, so a fractional or unbounded
        // number can never reach a request body.
        value is Int || value is Long || value is Short || value is Byte -> value.toString()
        else -> mobileContractFailure(ProgrammableBackupWatchtowerMobileContractFailure.INVALID_REQUEST)
    }

    /**
     * Only integral JSON numbers are accepted, and doubles, strings, other types and negative
     * values give null. Zero passes, so callers that need a positive value check it themselves.
     */
    private fun JSONObject.persistedLong(name: String): Long? = when (val value = opt(name)) {
        is Byte -> value.toLong()
        is Short -> value.toLong()
        is Int -> value.toLong()
        is Long -> value
        else -> null
    }?.takeIf { it >= 0L }

    private fun JSONObject.lowerHex(name: String, bytes: Int): String? =
        (opt(name) as? String)?.takeIf { isLowerHex(it, bytes) }

    /**
     * An absent key or JSON null means empty, but a present value that is not lowercase hex of the
     * right length fails instead of being dropped.
     */
    private fun JSONObject.optionalLowerHex(name: String, bytes: Int): String? {
        val value = opt(name)
        if (value == null || value == JSONObject.NULL) return null
        return lowerHex(name, bytes)
            ?: mobileContractFailure(ProgrammableBackupWatchtowerMobileContractFailure.INVALID_RESPONSE)
    }

    /**
     * This follows the same rule as optionalLong's hex counterpart: empty gives null, while a
     * negative or non-integral number fails.
     */
    private fun JSONObject.optionalLong(name: String): Long? {
        val value = opt(name)
        if (value == null || value == JSONObject.NULL) return null
        return persistedLong(name)
            ?: mobileContractFailure(ProgrammableBackupWatchtowerMobileContractFailure.INVALID_RESPONSE)
    }

    private fun JSONObject.keysSet(): Set<String> = keys().asSequence().toSet()

    /**
     * Formatting two digits per byte turns a SHA-256 digest into 64 lowercase hex characters.
     */
    private fun sha256Hex(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data)
            .joinToString("") { byte -> "%02x".format(byte) }
}
