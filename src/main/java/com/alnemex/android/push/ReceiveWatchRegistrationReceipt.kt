/*
 * Holds the server's acceptance of a receive-watch registration so it can be reused later.
 * fromAcceptedAck builds it from a live ACK, toJson and fromJson carry it through storage, and
 * isFresh decides whether it still covers a given intent. Both construction paths run the init
 * checks, so a stored receipt whose digests, times or ACK digest do not hold is rejected on load
 * as well as on creation.
 */
package com.alnemex.android.push

import org.json.JSONObject

data class ReceiveWatchRegistrationReceipt(
    val intent: ReceiveWatchRegistrationIntent,
    val snapshotSha256: String,
    val ackSha256: String,
    val acceptedAtMillis: Long,
    val savedAtMillis: Long,
) {
    init {
        require(
            snapshotSha256.isLowerHex(32) &&
                ackSha256.isLowerHex(32)
        ) { "Invalid receive-watch receipt digest" }
        require(acceptedAtMillis > 0L && savedAtMillis > 0L) { "Invalid receive-watch receipt time" }
        // The ACK digest must recompute from the intent's identity sequence and the snapshot
        // digest, so a receipt whose ACK belongs to another snapshot or sequence cannot be built.
        require(ackSha256 == ReceiveWatchAckContract.sha256(intent.identitySequence, snapshotSha256)) {
            "Invalid persisted receive-watch ACK"
        }
    }

    /**
     * A receipt is fresh only for the same intent, when it was saved no later than now and less
     * than freshnessMillis ago, and when it was accepted at most five minutes ahead of now. For
     * example, saved at 1000 with now at 1500 and freshness of 500 gives an age of 500, which is
     * not below 500, so the receipt is stale.
     */
    fun isFresh(
        expectedIntent: ReceiveWatchRegistrationIntent,
        nowMillis: Long,
        freshnessMillis: Long,
    ): Boolean =
        intent == expectedIntent &&
            nowMillis >= savedAtMillis &&
            nowMillis - savedAtMillis < freshnessMillis &&
            acceptedAtMillis <= nowMillis + MaximumClockSkewMillis

    fun toJson(): JSONObject =
        JSONObject()
            .put("service", intent.service)
            .put("owner_address", intent.ownerAddress)
            .put("identity_sequence", intent.identitySequence)
            .put("device_token_sha256", intent.deviceTokenSha256)
            .put("route_scope_sha256", intent.routeScopeSha256)
            .put("snapshot_sha256", snapshotSha256)
            .put("ack_sha256", ackSha256)
            .put("accepted_at_millis", acceptedAtMillis)
            .put("saved_at_millis", savedAtMillis)

    companion object {
        fun fromAcceptedAck(
            intent: ReceiveWatchRegistrationIntent,
            ack: ReceiveWatchRegistrationAck,
            savedAtMillis: Long,
        ): ReceiveWatchRegistrationReceipt = ReceiveWatchRegistrationReceipt(
            intent = intent,
            snapshotSha256 = ack.snapshotSha256,
            ackSha256 = ack.ackSha256,
            acceptedAtMillis = ack.acceptedAtMillis,
            savedAtMillis = savedAtMillis,
        )

        fun fromJson(json: JSONObject): ReceiveWatchRegistrationReceipt {
            // The key set must match exactly, so a missing or extra field fails here before any
            // value is read.
            require(json.keys().asSequence().toSet() == ReceiptKeys) {
                "Unexpected receive-watch receipt field"
            }
            val intent = ReceiveWatchRegistrationIntent(
                service = json.strictString("service"),
                ownerAddress = json.strictString("owner_address"),
                identitySequence = json.strictLong("identity_sequence"),
                deviceTokenSha256 = json.strictString("device_token_sha256"),
                routeScopeSha256 = json.strictString("route_scope_sha256"),
            )
            return ReceiveWatchRegistrationReceipt(
                intent = intent,
                snapshotSha256 = json.strictString("snapshot_sha256"),
                ackSha256 = json.strictString("ack_sha256"),
                acceptedAtMillis = json.strictLong("accepted_at_millis"),
                savedAtMillis = json.strictLong("saved_at_millis"),
            )
        }

        private val ReceiptKeys = setOf(
            "service",
            "owner_address",
            "identity_sequence",
            "device_token_sha256",
            "route_scope_sha256",
            "snapshot_sha256",
            "ack_sha256",
            "accepted_at_millis",
            "saved_at_millis",
        )
        private const val MaximumClockSkewMillis = 5L * 60L * 1_000L
    }
}
