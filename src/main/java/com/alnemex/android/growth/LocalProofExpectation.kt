/*
 * Immutable bundle of two hashes, a predecessor record hash and revision, and two exact JSON
 * strings.
 */
package com.alnemex.android.growth

internal data class LocalProofExpectation(
    val localContactIdHash: String,
    val inboundDedupeHash: String,
    val predecessorCanonicalRecordSha256: String,
    val predecessorRecordRevision: Long,
    val exactBarrierJson: String,
    val exactDedupeJson: String,
)
