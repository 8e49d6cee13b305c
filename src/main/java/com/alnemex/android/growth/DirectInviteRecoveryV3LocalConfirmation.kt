/*
 * Local confirmation result. Exact holds the matched conversation id, contact and dedupe hashes,
 * source record digest and revision, barrier state and the exact JSON texts; Conflict carries no
 * data.
 */
package com.alnemex.android.growth

internal sealed interface DirectInviteRecoveryV3LocalConfirmation {
    class Exact(
        val conversationId: String,
        val localContactIdHash: String,
        val inboundDedupeHash: String,
        val sourceCanonicalRecordSha256: String,
        val sourceRecordRevision: Long,
        val barrierState: DirectInviteRecoveryV3LocalSnapshotContract.BarrierState,
        val exactBarrierJson: String,
        val exactDedupeJson: String,
    ) : DirectInviteRecoveryV3LocalConfirmation

    data object Conflict : DirectInviteRecoveryV3LocalConfirmation
}
