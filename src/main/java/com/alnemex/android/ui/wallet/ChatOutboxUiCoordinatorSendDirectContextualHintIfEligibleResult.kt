/*
 * Runs the last gate before a direct contextual push hint is sent. It refreshes push availability,
 * requires outbound permission and confirms final admission. It then marks the claimed attempt as
 * started on the queue and records that in the caller's flag.
 */
package com.alnemex.android.ui.wallet

import android.content.Context

import com.alnemex.android.chat.DirectContextualPushAdmission
import com.alnemex.android.chat.DirectContextualPushAttemptClaim
import com.alnemex.android.chat.DirectContextualPushHintQueue
import com.alnemex.android.chat.directContextualFinalAdmissionAllowed
import com.alnemex.android.push.AlneMexDirectAuxiliaryAdmissionRevokedException
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import com.alnemex.android.push.AlneMexPushPermissionGate

import kotlin.jvm.internal.Ref

internal suspend fun sendDirectContextualHintIfEligibleResult(
    appContext: Context,
    admission: DirectContextualPushAdmission,
    queue: DirectContextualPushHintQueue,
    attemptClaim: DirectContextualPushAttemptClaim,
    transportStarted: Ref.BooleanRef
) {
    AlneMexPushAvailabilityRuntime.refresh(appContext)
    AlneMexPushPermissionGate.requireOutboundAllowed()
    // A failed final admission check ends the call with
    // AlneMexDirectAuxiliaryAdmissionRevokedException before the queue is touched.
    if (!directContextualFinalAdmissionAllowed(appContext, admission)) {
        throw AlneMexDirectAuxiliaryAdmissionRevokedException()
    }
    // check throws IllegalStateException with this message when the queue does not accept the
    // claim.
    check(queue.markTransportStarted(attemptClaim)) {
        "Direct contextual UI push attempt lease is no longer current"
    }
    // The flag is set only after every step above has returned normally, so a throw at any earlier
    // step leaves it unchanged.
    transportStarted.element = true
}
