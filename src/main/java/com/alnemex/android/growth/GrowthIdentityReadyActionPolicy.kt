/*
 * Turns four flags into a ready-action decision. The value moment is released only when it is not
 * yet confirmed, and the continuation is picked by the priority of the when branches.
 */
package com.alnemex.android.growth

object GrowthIdentityReadyActionPolicy {
    fun resolve(
        requestedPendingInvite: Boolean,
        capturedPendingInvite: Boolean,
        giftEligible: Boolean,
        valueMomentConfirmed: Boolean,
    ): GrowthIdentityReadyActionDecision = GrowthIdentityReadyActionDecision(
        releaseValueMoment = !valueMomentConfirmed,
        continuation = when {
            // Both invite flags must hold. A requested but uncaptured invite falls through to Gift
            // if giftEligible is set, and to Complete otherwise.
            requestedPendingInvite && capturedPendingInvite -> GrowthIdentityReadyContinuation.PendingInvite
            giftEligible -> GrowthIdentityReadyContinuation.Gift
            else -> GrowthIdentityReadyContinuation.Complete
        },
    )
}
