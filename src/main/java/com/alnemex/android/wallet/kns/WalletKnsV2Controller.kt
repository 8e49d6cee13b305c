/*
 * Runs a wallet KNS operation screen as a state machine published through `state`. It loads
 * recovery summaries, prepares a draft with a consent flow, records the acknowledgment, confirms
 * through device authentication and execution, or recovers a listed item. Each public method takes
 * one Mutex with tryLock and never waits for it, so a call made while another holds it returns at
 * once, mostly after setting OperationInProgress. `draft` and `consentFlow` are set together in
 * prepare and cleared together, so callers must run prepare, then setConsentAcknowledged(true),
 * then confirm. Errors become product failures, and after a write the recovery list is refreshed,
 * falling back to the cached list.
 */
package com.alnemex.android.wallet.kns

import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * `nowMillis` is read at each consent step and passed to the consent flow, so tests can supply a
 * fixed clock.
 */
class WalletKnsV2Controller(
    private val service: WalletKnsV2ProductService,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    /**
     * Only canStartWrites is set here; every other state field keeps its default until load or
     * another operation runs.
     */
    private val mutableState = MutableStateFlow(
        WalletKnsV2UiState(
            canStartWrites = service.canStartWrites,
        ),
    )

    val state: StateFlow<WalletKnsV2UiState> = mutableState.asStateFlow()

    /**
     * Only tryLock is used, so callers are never queued; whichever method locks it also unlocks it
     * in its own finally block.
     */
    private val operationMutex = Mutex()
    /**
     * These two fields are assigned only after both draft and consent flow were built, and
     * clearConsent drops them together.
     */
    private var draft: WalletKnsOperationDraft? = null
    private var consentFlow: WalletKnsOperationConsent.Flow? = null

    suspend fun load() {
        // When busy, nothing is loaded; beginOperation has already set OperationInProgress.
        if (!beginOperation(WalletKnsV2Phase.Loading)) return
        try {
            mutableState.value = ready(service.recoverySummaries())
        } catch (cause: CancellationException) {
            // On cancellation the state goes back to Ready with the previous list instead of
            // staying in Loading, and the exception is rethrown so cancellation still propagates.
            mutableState.value = ready(mutableState.value.recoveries)
            throw cause
        } catch (cause: Exception) {
            mutableState.value = failed(cause.mapFailure())
        } finally {
            operationMutex.unlock()
        }
    }

    suspend fun prepare(request: WalletKnsOperationRequest) {
        // Refused writes change only `failure`; the phase stays as it was and the lock is not
        // taken.
        if (!mutableState.value.canBeginWrite) {
            mutableState.value = mutableState.value.copy(
                phase = mutableState.value.phase,
                failure = WalletKnsV2ProductFailure.FeatureUnavailable,
            )
            return
        }
        if (!beginOperation(WalletKnsV2Phase.Preparing)) return
        try {
            val prepared = service.createDraft(request)
            // The consent flow is built from the new draft before either field is assigned, so a
            // throw here leaves no half-set pair.
            val newConsent = WalletKnsOperationConsent.Flow(prepared, nowMillis = nowMillis())
            draft = prepared
            consentFlow = newConsent
            // The completion flags from an earlier success are reset so the consent screen starts
            // clean and unacknowledged.
            mutableState.value = mutableState.value.copy(
                phase = WalletKnsV2Phase.Consent,
                consentPresentation = newConsent.presentation,
                consentAcknowledged = false,
                completedOperation = null,
                completedRecovery = false,
                failure = null,
            )
        } catch (cause: CancellationException) {
            clearConsent()
            mutableState.value = ready(mutableState.value.recoveries)
            throw cause
        } catch (cause: Exception) {
            clearConsent()
            mutableState.value = failed(cause.mapFailure())
        } finally {
            operationMutex.unlock()
        }
    }

    fun setConsentAcknowledged(acknowledged: Boolean) {
        // This method is not suspending, so it cannot wait for the lock and reports the conflict
        // instead.
        if (!operationMutex.tryLock()) {
            mutableState.value = mutableState.value.copy(failure = WalletKnsV2ProductFailure.OperationInProgress)
            return
        }
        try {
            val currentConsent = consentFlow
            if (mutableState.value.phase != WalletKnsV2Phase.Consent || currentConsent == null) {
                mutableState.value = mutableState.value.copy(
                    failure = WalletKnsV2ProductFailure.ConsentRequired,
                )
                return
            }
            // The consent flow records the choice first; if it throws, the UI flag stays unchanged
            // and only `failure` is set below.
            currentConsent.setAcknowledged(acknowledged, nowMillis = nowMillis())
            mutableState.value = mutableState.value.copy(
                consentAcknowledged = acknowledged,
                failure = null,
            )
        } catch (cause: Exception) {
            mutableState.value = mutableState.value.copy(failure = cause.mapFailure())
        } finally {
            operationMutex.unlock()
        }
    }

    fun cancelConsent() {
        // Unlike the other methods, a busy controller ignores this call without setting any
        // failure.
        if (!operationMutex.tryLock()) return
        try {
            consentFlow?.cancel()
            clearConsent()
            mutableState.value = ready(mutableState.value.recoveries)
        } finally {
            operationMutex.unlock()
        }
    }

    suspend fun confirm(authenticator: WalletKnsDeviceAuthenticator) {
        // Both fields are read before the lock, and the checks below run on these snapshots.
        val preparedDraft = draft
        val currentConsent = consentFlow
        if (
            mutableState.value.phase != WalletKnsV2Phase.Consent ||
            preparedDraft == null ||
            currentConsent == null ||
            !mutableState.value.consentAcknowledged
        ) {
            mutableState.value = mutableState.value.copy(failure = WalletKnsV2ProductFailure.ConsentRequired)
            return
        }
        // While a confirm runs the phase is Authenticating or Submitting, so a repeated confirm is
        // turned away above with ConsentRequired before it reaches this lock.
        if (!beginOperation(WalletKnsV2Phase.Authenticating)) return
        try {
            // Without a usable device lock the draft and consent are kept and the user returns to
            // the consent step.
            if (!authenticator.isAvailable()) {
                mutableState.value = mutableState.value.copy(
                    phase = WalletKnsV2Phase.Consent,
                    failure = WalletKnsV2ProductFailure.DeviceLockRequired,
                )
                return
            }
            currentConsent.beginDeviceAuthentication(nowMillis())
            val authenticated = authenticator.authenticate()
            // A cancellation during the authentication prompt stops here before any consent token
            // is produced.
            currentCoroutineContext().ensureActive()
            val token = currentConsent.finishDeviceAuthentication(authenticated, nowMillis())
            mutableState.value = mutableState.value.copy(phase = WalletKnsV2Phase.Submitting, failure = null)
            // Passed as true because this line is reached only after finishDeviceAuthentication
            // returned without throwing.
            val receipt = service.execute(
                draft = preparedDraft,
                consent = token,
                deviceAuthenticationSucceeded = true,
            )
            // After a successful execute the draft and consent are discarded, so the same consent
            // cannot be used again.
            clearConsent()
            // A failed refresh does not turn a completed operation into a failure; the cached list
            // is shown instead.
            val recoveries = refreshedRecoveriesOrCached()
            mutableState.value = ready(recoveries).copy(
                phase = WalletKnsV2Phase.Succeeded,
                completedOperation = receipt.operation,
            )
        } catch (cause: CancellationException) {
            clearConsent()
            mutableState.value = refreshedAfterCancellation()
            throw cause
        } catch (cause: Exception) {
            // Consent is still only acknowledged: keep it and return to the consent step.
            if (currentConsent.stage == WalletKnsConsentStage.Acknowledged) {
                mutableState.value = mutableState.value.copy(
                    phase = WalletKnsV2Phase.Consent,
                    failure = cause.mapFailure(),
                )
            } else {
                // Once the consent has moved past Acknowledged it is dropped, so the user must
                // prepare again.
                clearConsent()
                mutableState.value = refreshedAfterException(cause)
            }
        } finally {
            operationMutex.unlock()
        }
    }

    suspend fun recover(summary: WalletKnsRecoverySummary) {
        // The summary must equal one in the current list; otherwise the service is not called.
        if (!mutableState.value.recoveries.contains(summary)) {
            mutableState.value = mutableState.value.copy(failure = WalletKnsV2ProductFailure.RecoveryUnavailable)
            return
        }
        if (!beginOperation(WalletKnsV2Phase.Recovering)) return
        try {
            service.recover(summary)
            mutableState.value = ready(refreshedRecoveriesOrCached()).copy(
                phase = WalletKnsV2Phase.Succeeded,
                completedRecovery = true,
            )
        } catch (cause: CancellationException) {
            mutableState.value = refreshedAfterCancellation()
            throw cause
        } catch (cause: Exception) {
            mutableState.value = refreshedAfterException(cause)
        } finally {
            operationMutex.unlock()
        }
    }

    fun dismissStatus() {
        // Only a Succeeded or Failed result is dismissed; any other phase is left alone.
        if (!operationMutex.tryLock()) return
        try {
            if (
                mutableState.value.phase == WalletKnsV2Phase.Succeeded ||
                mutableState.value.phase == WalletKnsV2Phase.Failed
            ) {
                mutableState.value = ready(mutableState.value.recoveries)
            }
        } finally {
            operationMutex.unlock()
        }
    }

    /**
     * A true result means the caller now holds the lock and must unlock it in a finally block.
     */
    private fun beginOperation(phase: WalletKnsV2Phase): Boolean {
        if (!operationMutex.tryLock()) {
            mutableState.value = mutableState.value.copy(failure = WalletKnsV2ProductFailure.OperationInProgress)
            return false
        }
        mutableState.value = mutableState.value.copy(phase = phase, failure = null)
        return true
    }

    private fun clearConsent() {
        draft = null
        consentFlow = null
    }

    /**
     * A new state is built, so consent presentation, acknowledgment, completion flags and failure
     * all return to their defaults; canStartWrites is read from the service again each time.
     */
    private fun ready(recoveries: List<WalletKnsRecoverySummary>): WalletKnsV2UiState =
        WalletKnsV2UiState(
            phase = WalletKnsV2Phase.Ready,
            canStartWrites = service.canStartWrites,
            recoveries = recoveries,
        )

    /**
     * Keeps whatever recovery list is currently shown.
     */
    private fun failed(failure: WalletKnsV2ProductFailure): WalletKnsV2UiState =
        ready(mutableState.value.recoveries).copy(
            phase = WalletKnsV2Phase.Failed,
            failure = failure,
        )

    /**
     * Any Throwable, including a second cancellation, falls back to the cached list so the
     * cancelled path still ends in Ready; the caller rethrows the original cancellation.
     */
    private suspend fun refreshedAfterCancellation(): WalletKnsV2UiState = try {
        ready(service.recoverySummaries())
    } catch (_: Throwable) {
        ready(mutableState.value.recoveries)
    }

    /**
     * If the refresh also fails, failed() shows the original error with the cached list.
     */
    private suspend fun refreshedAfterException(cause: Exception): WalletKnsV2UiState = try {
        ready(service.recoverySummaries()).copy(
            phase = WalletKnsV2Phase.Failed,
            failure = cause.mapFailure(),
        )
    } catch (_: Throwable) {
        failed(cause.mapFailure())
    }

    /**
     * Unlike the two helpers above, cancellation is rethrown here so a cancelled refresh does not
     * count as success.
     */
    private suspend fun refreshedRecoveriesOrCached(): List<WalletKnsRecoverySummary> = try {
        service.recoverySummaries()
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        mutableState.value.recoveries
    }

    /**
     * Broadcast and pending-reveal exceptions are checked before WalletKnsOperationException, so
     * they keep their own mapping even if they are subtypes of it. For example, SignerStateChanged
     * becomes RouteChanged, while a null failure or any other exception type becomes Unexpected.
     */
    private fun Exception.mapFailure(): WalletKnsV2ProductFailure = when (this) {
        is WalletKnsBroadcastException -> WalletKnsV2ProductFailure.SafelyUnconfirmed
        is WalletKnsPendingRevealRecoveryException -> WalletKnsV2ProductFailure.RecoveryUnavailable
        is WalletKnsOperationException -> when (failure) {
            WalletKnsOperationFailure.FeatureDisabled -> WalletKnsV2ProductFailure.FeatureUnavailable
            WalletKnsOperationFailure.IdentityUnavailable -> WalletKnsV2ProductFailure.IdentityUnavailable
            WalletKnsOperationFailure.InvalidRoute,
            WalletKnsOperationFailure.SignerStateChanged,
            -> WalletKnsV2ProductFailure.RouteChanged
            WalletKnsOperationFailure.InvalidIntent,
            WalletKnsOperationFailure.PayloadMismatch,
            WalletKnsOperationFailure.InputOwnershipMismatch,
            WalletKnsOperationFailure.TransactionMismatch,
            WalletKnsOperationFailure.UnsupportedOperation,
            -> WalletKnsV2ProductFailure.InvalidInput
            WalletKnsOperationFailure.Expired -> WalletKnsV2ProductFailure.OperationExpired
            WalletKnsOperationFailure.ConsentRequired,
            WalletKnsOperationFailure.ConsentMismatch,
            WalletKnsOperationFailure.ConsentState,
            -> WalletKnsV2ProductFailure.ConsentRequired
            WalletKnsOperationFailure.AuthenticationDenied -> WalletKnsV2ProductFailure.AuthenticationDenied
            WalletKnsOperationFailure.FeeLimitExceeded -> WalletKnsV2ProductFailure.FeeUnavailable
            // Authorization conflicts are shown to the user as an operation already in progress.
            WalletKnsOperationFailure.AuthorizationReplay,
            WalletKnsOperationFailure.AuthorizationMismatch,
            WalletKnsOperationFailure.AuthorizationCapacity,
            -> WalletKnsV2ProductFailure.OperationInProgress
            null -> WalletKnsV2ProductFailure.Unexpected
        }
        else -> WalletKnsV2ProductFailure.Unexpected
    }
}
