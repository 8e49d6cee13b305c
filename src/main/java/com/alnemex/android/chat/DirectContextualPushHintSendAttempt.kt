/*
 * Sends one pending direct contextual push hint over a new push transport and leaves retries to
 * sendDirectContextualPushHintWithRetry. The trailing block passed to it does four things in
 * order: it refreshes push availability, requires outbound permission, rechecks final admission
 * and claims the queue lease. Only after all four does it set transportStarted, a flag the caller
 * owns and reads back through the shared Ref.BooleanRef.
 */
package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.push.AlneMexDirectAuxiliaryAdmissionRevokedException
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import com.alnemex.android.push.AlneMexPushPermissionGate
import com.alnemex.android.push.PushRegistrationClient
import com.alnemex.android.wallet.WalletRepository
import kotlin.jvm.internal.Ref

internal suspend fun sendDirectContextualPushHintAttempt(
    appContext: Context,
    walletRepository: WalletRepository,
    pushRoute: DirectChatIdentityPushRoute,
    entry: PendingDirectContextualPushHint,
    admission: DirectContextualPushAdmission,
    queue: DirectContextualPushHintQueue,
    attemptClaim: DirectContextualPushAttemptClaim,
    transportStarted: Ref.BooleanRef,
): Result<DirectContextualPushHintResult> {
    // A fresh client per attempt, allowing 5000 ms to connect and 10000 ms to read.
    val transport = PushRegistrationClient(connectTimeoutMillis = 5000, readTimeoutMillis = 10000)
    return sendDirectContextualPushHintWithRetry(
        appContext,
        walletRepository,
        pushRoute.wireRecipientAddress,
        entry.txId,
        entry.hint,
        pushRoute.expectedSenderAddress,
        transport,
    ) {
        AlneMexPushAvailabilityRuntime.refresh(appContext)
        AlneMexPushPermissionGate.requireOutboundAllowed()
        // A revoked admission throws its own exception type.
        if (!directContextualFinalAdmissionAllowed(appContext, admission)) {
            throw AlneMexDirectAuxiliaryAdmissionRevokedException()
        }
        // check throws IllegalStateException when the queue rejects the claim, so a stale lease
        // never reaches the flag below.
        check(queue.markTransportStarted(attemptClaim)) {
            "Direct contextual push attempt lease is no longer current"
        }
        // Reached only after every preceding step passes.
        transportStarted.element = true
    }
}
