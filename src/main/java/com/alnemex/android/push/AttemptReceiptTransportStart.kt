/*
 * Runs the final gates before a direct receipt push goes out, then records in the outbox and the
 * shared flag that transport has begun.
 */
package com.alnemex.android.push

import android.content.Context

import com.alnemex.android.wallet.DirectChatLocalAuthorityOperationPin

import kotlin.jvm.internal.Ref

private suspend fun attemptReceiptTransportStart(
    appContext: Context?,
    eventType: String,
    ownerPin: DirectChatLocalAuthorityOperationPin,
    attempted: PendingDirectReceiptRetry,
    outbox: AlneMexDirectReceiptRetryOutbox,
    attemptClaim: DirectReceiptAttemptClaim,
    transportStarted: Ref.BooleanRef,
) {
    // Availability is refreshed first so the policy check below reads current state; a null
    // context throws NullPointerException here.
    AlneMexPushAvailabilityRuntime.refresh(appContext!!)
    check(AlneMexPushPresenceOutboundPolicy.allows(eventType)) {
        "Direct receipt push gate closed before transport"
    }
    check(ownerPin.isCurrent()) {
        "Direct receipt wallet authority changed before transport"
    }
    if (directReceiptFinalTransportAuthorityRevoked(appContext!!, attempted)) {
        throw AlneMexDirectAuxiliaryAdmissionRevokedException()
    }
    check(
        outbox.markTransportStarted(
            attemptClaim,
        ),
    ) { "Direct receipt attempt lease is no longer current" }
    // Set only after every gate and the outbox lease update succeed, so it stays unchanged if any
    // step threw.
    transportStarted.element = true
}
