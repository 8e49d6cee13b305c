/*
 * Encodes and decodes the two JSON snapshots kept for a recovered direct invite: an inbound dedupe
 * record and a peer barrier record. Encoding checks the payload first and throws if it is invalid.
 * It then builds a canonical object with fixed key names and returns it as UTF-8 text. Decoding
 * reverses this within a 1024-byte limit. It requires exactly the expected key set, the current
 * schema version and valid hashes, and returns null instead of throwing on any mismatch.
 */
package com.alnemex.android.growth

import java.nio.charset.StandardCharsets

internal object DirectInviteRecoveryV3LocalSnapshotContract {
    const val inboundDedupeKind: String = "contact_growth_direct_invite_inbound_dedupe_v1"
    const val peerBarrierKind: String = "contact_growth_direct_invite_peer_barrier_v1"
    /**
     * Passed to decodeCanonical as the size cap for decoding; the encoders do not check it.
     */
    const val maximumPayloadBytes: Int = 1024
    const val schemaVersion: Long = 1L
    /**
     * Decoding requires the object's keys to match this set exactly, so one extra or missing key
     * makes decodeDedupe return null.
     */
    private val dedupeFields = setOf(
        "schema_version",
        "state",
        "local_contact_id_hash",
        "canonical_record_sha256",
        "record_revision",
    )
    /**
     * Differs from dedupeFields only in holding inbound_dedupe_hash instead of
     * local_contact_id_hash.
     */
    private val barrierFields = setOf(
        "schema_version",
        "state",
        "inbound_dedupe_hash",
        "canonical_record_sha256",
        "record_revision",
    )

    fun encodeDedupe(value: DedupePayload): String {
        // Throws IllegalArgumentException on an invalid payload, whereas both decoders return
        // null.
        require(validDedupe(value))
        return DirectInviteRecoveryV3CanonicalJson.encode(DirectInviteRecoveryV3CanonicalJson.objectValue(
            "schema_version" to DirectInviteRecoveryV3JsonLong(schemaVersion),
            "state" to DirectInviteRecoveryV3JsonString("materialized"),
            "local_contact_id_hash" to DirectInviteRecoveryV3JsonString(value.localContactIdHash),
            "canonical_record_sha256" to DirectInviteRecoveryV3JsonString(value.canonicalRecordSha256),
            "record_revision" to DirectInviteRecoveryV3JsonLong(value.recordRevision),
        )).toString(StandardCharsets.UTF_8)
    }

    fun encodeBarrier(value: BarrierPayload): String {
        require(validBarrier(value))
        return DirectInviteRecoveryV3CanonicalJson.encode(DirectInviteRecoveryV3CanonicalJson.objectValue(
            "schema_version" to DirectInviteRecoveryV3JsonLong(schemaVersion),
            "state" to DirectInviteRecoveryV3JsonString(value.state.wireValue),
            "inbound_dedupe_hash" to DirectInviteRecoveryV3JsonString(value.inboundDedupeHash),
            "canonical_record_sha256" to DirectInviteRecoveryV3JsonString(value.canonicalRecordSha256),
            "record_revision" to DirectInviteRecoveryV3JsonLong(value.recordRevision),
        )).toString(StandardCharsets.UTF_8)
    }

    /**
     * runCatching turns every thrown error, from malformed JSON to a failed require, into a null
     * result.
     */
    fun decodeDedupe(value: String): DedupePayload? = runCatching {
        val root = requireObject(
            DirectInviteRecoveryV3CanonicalJson.decodeCanonical(
                value.toByteArray(StandardCharsets.UTF_8),
                maximumPayloadBytes,
            ),
            "D6 inbound dedupe snapshot",
        )
        requireExactFields(root, dedupeFields, "D6 inbound dedupe snapshot")
        require(requireLong(required(root, "schema_version"), "schema_version") == schemaVersion)
        // A dedupe snapshot has only one accepted state, and encodeDedupe always writes that same
        // value.
        require(requireString(required(root, "state"), "state") == "materialized")
        // The rules from encodeDedupe are checked again after the fields are read, so a decoded
        // payload could always be encoded again.
        DedupePayload(
            requireString(required(root, "local_contact_id_hash"), "local_contact_id_hash"),
            requireString(required(root, "canonical_record_sha256"), "canonical_record_sha256"),
            requireLong(required(root, "record_revision"), "record_revision"),
        ).also { require(validDedupe(it)) }
    }.getOrNull()

    fun decodeBarrier(value: String): BarrierPayload? = runCatching {
        val root = requireObject(
            DirectInviteRecoveryV3CanonicalJson.decodeCanonical(
                value.toByteArray(StandardCharsets.UTF_8),
                maximumPayloadBytes,
            ),
            "D6 peer barrier snapshot",
        )
        requireExactFields(root, barrierFields, "D6 peer barrier snapshot")
        require(requireLong(required(root, "schema_version"), "schema_version") == schemaVersion)
        BarrierPayload(
            state = when (requireString(required(root, "state"), "state")) {
                BarrierState.Blocked.wireValue -> BarrierState.Blocked
                BarrierState.Released.wireValue -> BarrierState.Released
                else -> error("invalid D6 peer barrier state")
            },
            inboundDedupeHash = requireString(
                required(root, "inbound_dedupe_hash"),
                "inbound_dedupe_hash",
            ),
            canonicalRecordSha256 = requireString(
                required(root, "canonical_record_sha256"),
                "canonical_record_sha256",
            ),
            recordRevision = requireLong(required(root, "record_revision"), "record_revision"),
        ).also { require(validBarrier(it)) }
    }.getOrNull()

    /**
     * The contact hash uses the permitted-local-contact test instead of the SHA-256 test, and the
     * revision must be at least 1, so a revision of 0 fails.
     */
    private fun validDedupe(value: DedupePayload): Boolean =
        DirectInviteRecoveryV3CompletionHashes.isPermittedLocalContactHash(value.localContactIdHash) &&
            DirectInviteRecoveryV3CompletionHashes.isSha256(value.canonicalRecordSha256) &&
            value.recordRevision > 0L

    /**
     * Both hashes must pass the SHA-256 check, and the revision must be positive.
     */
    private fun validBarrier(value: BarrierPayload): Boolean =
        DirectInviteRecoveryV3CompletionHashes.isSha256(value.inboundDedupeHash) &&
            DirectInviteRecoveryV3CompletionHashes.isSha256(value.canonicalRecordSha256) &&
            value.recordRevision > 0L

    data class DedupePayload(
        val localContactIdHash: String,
        val canonicalRecordSha256: String,
        val recordRevision: Long,
    )

    data class BarrierPayload(
        val state: BarrierState,
        val inboundDedupeHash: String,
        val canonicalRecordSha256: String,
        val recordRevision: Long,
    )

    /**
     * wireValue is the exact string written to and matched from the state field, so renaming a
     * constant leaves the stored format unchanged.
     */
    enum class BarrierState(val wireValue: String) {
        Blocked("blocked"),
        Released("released"),
    }
}
