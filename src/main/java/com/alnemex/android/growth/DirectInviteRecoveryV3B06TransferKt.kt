/*
 * Compares two transfer identities field by field, checking preimage bytes by content rather than
 * by array reference.
 */
package com.alnemex.android.growth

internal fun DirectInviteRecoveryV3B06TransferIdentity.sameAs(
    other: DirectInviteRecoveryV3B06TransferIdentity,
): Boolean =
    sourceSha256 == other.sourceSha256 &&
        transferSha256 == other.transferSha256 &&
        transferId == other.transferId &&
        preimageBytes().contentEquals(other.preimageBytes())
