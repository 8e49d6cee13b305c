/*
 * Parses a server acknowledgement of a receive-watch registration from JSON, throwing
 * IllegalArgumentException unless the key set is exact, each value has its strict JSON type and
 * the values and digests are in range.
 */
package com.alnemex.android.push

import org.json.JSONObject

data class ReceiveWatchRegistrationAck(
    val ok: Boolean,
    val acceptedSequence: Long,
    val snapshotSha256: String,
    val ackSha256: String,
    val acceptedAtMillis: Long,
) {
    companion object {
        private val AckKeys = setOf(
            "ok",
            "accepted_sequence",
            "snapshot_sha256",
            "ack_sha256",
            "accepted_at_millis",
        )

        fun fromJson(json: JSONObject): ReceiveWatchRegistrationAck {
            // The key set must equal AckKeys exactly, so any extra or missing field is rejected
            // before any value is read.
            require(json.keys().asSequence().toSet() == AckKeys) {
                "Unexpected receive-watch ACK field"
            }
            val ok = json.strictBoolean("ok")
            val acceptedSequence = json.strictLong("accepted_sequence")
            val snapshotSha256 = json.strictString("snapshot_sha256")
            val ackSha256 = json.strictString("ack_sha256")
            val acceptedAtMillis = json.strictLong("accepted_at_millis")
            // Only ok=true is accepted, so a sequence of 0 passes but an acceptedAtMillis of 0
            // fails.
            require(ok && acceptedSequence >= 0 && acceptedAtMillis > 0) {
                "Invalid receive-watch ACK values"
            }
            // isLowerHex(32) demands exactly 64 characters of 0-9a-f, so uppercase digests fail.
            require(snapshotSha256.isLowerHex(32) && ackSha256.isLowerHex(32)) {
                "Invalid receive-watch ACK digest"
            }
            return ReceiveWatchRegistrationAck(
                ok = true,
                acceptedSequence = acceptedSequence,
                snapshotSha256 = snapshotSha256,
                ackSha256 = ackSha256,
                acceptedAtMillis = acceptedAtMillis,
            )
        }
    }
}
