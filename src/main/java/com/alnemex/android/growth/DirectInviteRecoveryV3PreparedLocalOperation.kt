/*
 * Holds the hashes and expected wallet handle values for one local operation, with an optional
 * write request.
 */
package com.alnemex.android.growth

class DirectInviteRecoveryV3PreparedLocalOperation internal constructor(
    val localContactIdHash: String,
    val inboundDedupeHash: String,
    val expectedWalletBindingHash: String,
    val expectedWalletRevision: Long,
    val expectedWalletSessionEpochHash: String,
    val expectedGeneration: Long,
    val writeRequest: DirectInviteRecoveryV3LocalWriteRequest?
) {
    /**
     * True when there is no write request, which the factory chooses when the evidence allows a
     * previous-revision snapshot.
     */
    val resumeOnly: Boolean
        get() = writeRequest == null
}
