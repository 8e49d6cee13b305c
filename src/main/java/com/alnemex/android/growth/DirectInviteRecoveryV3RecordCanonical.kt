/*
 * Produces a record's canonical byte form by handing the whole record to the model codec's
 * canonical encoder.
 */
package com.alnemex.android.growth

internal object DirectInviteRecoveryV3RecordCanonical {
    fun bytes(record: DirectInviteRecoveryV3Record): ByteArray = DirectInviteRecoveryV3ModelCodec.encodeCanonicalRecord(record)
}
