/*
 * Defines the storage side of fast receipt retries, where only stage and completeAccepted must be
 * implemented and every other member has a default. refreshOutboundAllowed, finalAdmissionAllowed,
 * authoritativeAdmissionRevoked and markTransportStarted default to true, confirmLocalRead hands
 * back its handle unchanged, and the restore, discard and finish hooks default to false.
 * stageOutcome, stageAwaitingLocalRead and retireRevokedAdmission delegate to other members, so
 * overriding a lower method changes them as well.
 */
package com.alnemex.android.fast

internal interface FastReceiptRetryStore {
    suspend fun refreshOutboundAllowed(): Boolean { return true }
    suspend fun stage(request: FastPushWakeRequest, ownerAuthority: FastReceiptOwnerAuthority): FastReceiptRetryHandle?
    suspend fun stageOutcome(
        request: FastPushWakeRequest,
        ownerAuthority: FastReceiptOwnerAuthority
    ): FastReceiptStageOutcome {
        // A null handle from stage becomes Unavailable and a non-null one is wrapped in Ready, so
        // an implementation that overrides only stage still gets this result.
        return stage(request, ownerAuthority)
            ?.let(FastReceiptStageOutcome::Ready)
            ?: FastReceiptStageOutcome.Unavailable
    }
    suspend fun stageAwaitingLocalRead(
        request: FastPushWakeRequest,
        ownerAuthority: FastReceiptOwnerAuthority
    ): FastReceiptStageOutcome {
        return stageOutcome(request, ownerAuthority)
    }
    suspend fun confirmLocalRead(handle: FastReceiptRetryHandle): FastReceiptRetryHandle {
        return handle
    }

    suspend fun finalAdmissionAllowed(request: FastPushWakeRequest, handle: FastReceiptRetryHandle): Boolean {
        return true
    }

    suspend fun authoritativeAdmissionRevoked(handle: FastReceiptRetryHandle): Boolean {
        return true
    }

    suspend fun markTransportStarted(handle: FastReceiptRetryHandle): Boolean {
        return true
    }

    suspend fun completeAccepted(request: FastPushWakeRequest, handle: FastReceiptRetryHandle)
    suspend fun finishRetryableTransportAmbiguity(handle: FastReceiptRetryHandle): Boolean {
        return false
    }

    suspend fun restoreUnsentAttempt(handle: FastReceiptRetryHandle): Boolean {
        return false
    }

    suspend fun discardUnsentStage(handle: FastReceiptRetryHandle): Boolean {
        return false
    }

    suspend fun finishUnsentAttemptFailure(handle: FastReceiptRetryHandle): Boolean {
        return false
    }

    suspend fun retireRevokedAdmission(handle: FastReceiptRetryHandle): Boolean {
        // By default this does exactly what discardUnsentStage does, including returning its
        // result.
        return discardUnsentStage(handle)
    }
}
