/*
 * Holds one avatar retry record: the desired revision counter, id and kind, attempt scheduling
 * fields and any open request id, and tests an observed avatar state against that target.
 */
package com.alnemex.android.profile

data class ProfileAvatarV2RetryJob(
    val stablePeerAddress: String,
    val ownerAddress: String,
    val desiredRevisionCounter: Long,
    val desiredRevisionId: String,
    val desiredKind: ProfileAvatarKindV2,
    val attemptCount: Int,
    val nextAttemptAtMillis: Long,
    val deferred: Boolean,
    val openRequestId: String?,
    val updatedAtMillis: Long
) {
    /**
     * Orders the state's revision tuple before the desired one when comparing, so a result of zero
     * or above counts as satisfied.
     */
    fun isSatisfiedBy(state: AvatarStateV2): Boolean =
        compareRevisionTuple(
            state.revisionCounter,
            state.revisionId,
            state.kind,
            desiredRevisionCounter,
            desiredRevisionId,
            desiredKind
        ) >= 0
}
