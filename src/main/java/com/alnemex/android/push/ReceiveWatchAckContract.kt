/*
 * Builds and checks receive-watch ACKs. The canonical text is the domain tag, the sequence and the
 * snapshot digest on separate lines; sha256 hashes that text to hex. requireValid compares an ACK
 * with the expected values and then recomputes the digest.
 */
package com.alnemex.android.push

import com.alnemex.android.protocol.Hashing

internal object ReceiveWatchAckContract {
    const val Domain: String = "ALNEMEX_RECEIVE_WATCH_ACK_V1"

    fun canonical(
        acceptedSequence: Long,
        snapshotSha256: String,
    ): String {
        // Zero is accepted; a negative sequence throws IllegalArgumentException before any text is
        // built.
        require(acceptedSequence >= 0L) { "Invalid receive-watch ACK sequence" }
        require(snapshotSha256.isLowerHex(32)) { "Invalid receive-watch snapshot digest" }
        return "$Domain\naccepted_sequence=$acceptedSequence\nsnapshot_sha256=$snapshotSha256"
    }

    fun sha256(
        acceptedSequence: Long,
        snapshotSha256: String,
    ): String =
        Hashing.sha256Hex(canonical(acceptedSequence, snapshotSha256))

    fun requireValid(
        ack: ReceiveWatchRegistrationAck,
        expectedSequence: Long,
        expectedSnapshotSha256: String,
    ): ReceiveWatchRegistrationAck {
        require(ack.ok) { "Receive-watch ACK was not accepted" }
        require(ack.acceptedSequence == expectedSequence) {
            "Receive-watch ACK sequence mismatch"
        }
        require(ack.snapshotSha256 == expectedSnapshotSha256) {
            "Receive-watch ACK snapshot mismatch"
        }
        // The digest is checked last, so a failed ok, sequence or snapshot check throws its own
        // message first.
        val expectedDigest = sha256(expectedSequence, expectedSnapshotSha256)
        require(ack.ackSha256 == expectedDigest) {
            "Receive-watch ACK digest mismatch"
        }
        return ack
    }
}
