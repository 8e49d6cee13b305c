/*
 * Drives a wallet payment export through a phase machine held in a StateFlow: Selection edits a
 * draft, Preparing asks the lifecycle for a disclosure preview, Materializing turns that preview
 * into a share package, and NativeShare hands it out. Cleanup, CleanupRequired and Unavailable
 * cover teardown, failed teardown and a disabled feature. State, the generation counter and the
 * pending retry action change only under one lock. Lifecycle calls run outside the lock, so each
 * async step carries a generation token and drops its result if a later transition has bumped the
 * counter. Every exit path goes through finish, which runs lifecycle cleanup and returns to
 * Selection or CleanupRequired.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.wallet.ledger.PaymentExportCleanupResult
import com.alnemex.android.wallet.ledger.PaymentExportFormat
import com.alnemex.android.wallet.ledger.PaymentExportPreviewResult
import com.alnemex.android.wallet.ledger.PaymentExportPrivacyLevel
import com.alnemex.android.wallet.ledger.PaymentExportProductFailureCode
import com.alnemex.android.wallet.ledger.PaymentExportProductSelection
import com.alnemex.android.wallet.ledger.PaymentExportShareResult
import com.alnemex.android.wallet.ledger.PaymentExportWalletRootBinding
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The clock and zone are constructor parameters, so period resolution and the initial draft can be
 * pinned to a fixed instant and zone.
 */
internal class WalletV2PaymentExportController(
    val binding: PaymentExportWalletRootBinding,
    private val lifecycle: WalletV2PaymentExportLifecycle,
    quoteCurrency: String,
    outputScale: Int,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val zoneId: ZoneId = ZoneId.systemDefault(),
) {
    // Invalid input falls back rather than failing: " usd " becomes "USD", while "us" or "USDT"
    // fails the three-letter pattern and becomes "EUR".
    private val normalizedQuoteCurrency =
        quoteCurrency.trim().uppercase(Locale.US).takeIf { it.matches(Regex("[A-Z]{3}")) }
            ?: DefaultQuoteCurrency
    // An out-of-range scale such as 9 or -1 becomes 2.
    private val normalizedOutputScale =
        outputScale.takeIf { it in 0..8 } ?: DefaultOutputScale
    // The clock is read once here, so the seeded custom range reflects construction time and not
    // later calls.
    private val initialNow = nowMillis()
    // If the current calendar year cannot be resolved, the range runs from epoch 0 to now, and
    // coerceAtLeast(1) keeps the end above the start even when the clock reports 0 or less.
    private val initialPeriod =
        WalletV2PaymentExportPeriods.resolve(
            preset = WalletV2PaymentExportPeriodPreset.CurrentCalendarYear,
            nowMillis = initialNow,
            zoneId = zoneId,
        ) ?: WalletV2PaymentExportPeriod(0L, initialNow.coerceAtLeast(1L))
    // The draft's custom bounds are seeded so that switching to the Custom preset starts from a
    // usable range.
    private val mutableState = MutableStateFlow(
        WalletV2PaymentExportState(
            phase = WalletV2PaymentExportPhase.Selection,
            draft = WalletV2PaymentExportDraft(
                customStartInclusiveMillis = initialPeriod.startInclusiveMillis,
                customEndExclusiveMillis = initialPeriod.endExclusiveMillis,
            ),
        )
    )
    val state: StateFlow<WalletV2PaymentExportState> = mutableState.asStateFlow()

    // Guards writes to mutableState and all reads and writes of generation and retryAction.
    private val lock = Any()

    // Bumped on every transition so results of superseded operations are ignored.
    private var generation = 0L
    // Records what retry() will run next; null means retry does nothing and returns false.
    private var retryAction: RetryAction? = null

    // The period is resolved again with a fresh clock reading on each call, and null means the
    // draft cannot yield a period; preparePreview treats that as a Preview error.
    fun currentPeriod(
        draft: WalletV2PaymentExportDraft = state.value.draft,
    ): WalletV2PaymentExportPeriod? =
        WalletV2PaymentExportPeriods.resolve(
            preset = draft.periodPreset,
            nowMillis = nowMillis(),
            zoneId = zoneId,
            customStartInclusiveMillis = draft.customStartInclusiveMillis,
            customEndExclusiveMillis = draft.customEndExclusiveMillis,
        )

    // Like every draft setter, this returns false and changes nothing outside the Selection phase.
    fun selectPeriod(preset: WalletV2PaymentExportPeriodPreset): Boolean = updateDraft { draft ->
        draft.copy(periodPreset = preset)
    }

    // Editing either bound switches the preset to Custom, so a custom edit is never masked by a
    // previously chosen preset.
    fun setCustomPeriodStart(millis: Long): Boolean = updateDraft { draft ->
        draft.copy(
            periodPreset = WalletV2PaymentExportPeriodPreset.Custom,
            customStartInclusiveMillis = WalletV2PaymentExportPeriods.startOfDay(millis, zoneId),
        )
    }

    // The end bound goes through the same startOfDay snapping as the start but is stored as
    // exclusive.
    fun setCustomPeriodEndExclusive(millis: Long): Boolean = updateDraft { draft ->
        draft.copy(
            periodPreset = WalletV2PaymentExportPeriodPreset.Custom,
            customEndExclusiveMillis = WalletV2PaymentExportPeriods.startOfDay(millis, zoneId),
        )
    }

    // Leaving EvidencePackage drops any selected ownership addresses, and switching back does not
    // restore them.
    fun selectPrivacy(level: PaymentExportPrivacyLevel): Boolean = updateDraft { draft ->
        draft.copy(
            privacyLevel = level,
            selectedOwnershipAddresses =
                if (level == PaymentExportPrivacyLevel.EvidencePackage)
                    draft.selectedOwnershipAddresses
                else
                    emptySet(),
        )
    }

    fun selectFormat(format: PaymentExportFormat): Boolean = updateDraft { draft ->
        draft.copy(format = format)
    }

    fun toggleOwnershipAddress(address: String): Boolean {
        // Input is trimmed and lowercased, and must then equal a binding address exactly, so "
        // 0xAB " matches only a stored "0xab".
        val normalized = address.trim().lowercase(Locale.US)
        if (binding.addresses.none { it.address == normalized }) return false
        return updateDraft { draft ->
            if (draft.privacyLevel != PaymentExportPrivacyLevel.EvidencePackage) {
                return@updateDraft null
            }
            val next = draft.selectedOwnershipAddresses.toMutableSet()
            // Acts as a toggle: a present address is removed, otherwise it is added. With 16
            // already selected a 17th is refused, but removal always works.
            if (!next.remove(normalized)) {
                if (next.size >= MaximumOwnershipAddressCount) return@updateDraft null
                next.add(normalized)
            }
            draft.copy(selectedOwnershipAddresses = next.toSet())
        }
    }

    suspend fun preparePreview(): Boolean {
        val operation: Long
        val selection: PaymentExportProductSelection
        // The phase check, token issue and switch to Preparing happen together under the lock, so
        // two concurrent callers cannot both start a preview.
        synchronized(lock) {
            val current = mutableState.value
            if (current.phase != WalletV2PaymentExportPhase.Selection) return false
            val period = currentPeriod(current.draft)
            // An unresolvable period leaves the phase at Selection but records the error and arms
            // a Preview retry.
            if (period == null) {
                retryAction = RetryAction.Preview
                mutableState.value = current.copy(error = WalletV2PaymentExportError.Preview)
                return false
            }
            // The token ties the later lifecycle result to this transition.
            operation = ++generation
            retryAction = null
            selection = PaymentExportProductSelection(
                walletRootId = binding.walletRootId,
                network = binding.network,
                periodStartMillis = period.startInclusiveMillis,
                periodEndExclusiveMillis = period.endExclusiveMillis,
                quoteCurrency = normalizedQuoteCurrency,
                outputScale = normalizedOutputScale,
                privacyLevel = current.draft.privacyLevel,
                format = current.draft.format,
                selectedOwnershipAddresses = current.draft.selectedOwnershipAddresses.sorted(),
            )
            mutableState.value = current.copy(
                phase = WalletV2PaymentExportPhase.Preparing,
                preview = null,
                sharePackage = null,
                error = null,
            )
        }
        // Called without the lock, so cancel, close or background calls can run meanwhile and bump
        // the generation.
        val result = try {
            lifecycle.preparePreview(selection)
        } catch (cancellation: CancellationException) {
            failExceptionalOperation(operation, WalletV2PaymentExportError.Preview)
            throw cancellation
        } catch (_: Exception) {
            failExceptionalOperation(operation, WalletV2PaymentExportError.Preview)
            return false
        }
        // A superseded result is discarded and a Cancel cleanup runs on the lifecycle.
        if (!isCurrent(operation, WalletV2PaymentExportPhase.Preparing)) {
            safeCleanup(WalletV2PaymentExportCleanupReason.Cancel)
            return false
        }
        // Currency is checked again under the lock because another transition can slip in after
        // the unlocked isCurrent check.
        return synchronized(lock) {
            when (result) {
                is PaymentExportPreviewResult.Failure -> {
                    if (!isCurrentLocked(operation, WalletV2PaymentExportPhase.Preparing)) {
                        false
                    } else {
                        // Bumping the generation makes any other in-flight result tied to this
                        // token stale.
                        generation += 1
                        retryAction = RetryAction.Preview
                        mutableState.value = mutableState.value.copy(
                            phase = WalletV2PaymentExportPhase.Selection,
                            preview = null,
                            sharePackage = null,
                            error = WalletV2PaymentExportError.Preview,
                        )
                        false
                    }
                }
                // A disabled feature parks the controller in Unavailable with no retry; only a
                // finish-based call leads back to Selection.
                PaymentExportPreviewResult.Disabled -> {
                    if (!isCurrentLocked(operation, WalletV2PaymentExportPhase.Preparing)) {
                        false
                    } else {
                        generation += 1
                        retryAction = null
                        mutableState.value = mutableState.value.copy(
                            phase = WalletV2PaymentExportPhase.Unavailable,
                            preview = null,
                            sharePackage = null,
                            error = WalletV2PaymentExportError.Unavailable,
                        )
                        false
                    }
                }
                is PaymentExportPreviewResult.Prepared -> {
                    if (!isCurrentLocked(operation, WalletV2PaymentExportPhase.Preparing)) {
                        false
                    } else {
                        // The generation is not bumped on success, because the next step,
                        // materializeSharePackage, issues its own token.
                        retryAction = null
                        mutableState.value = mutableState.value.copy(
                            phase = WalletV2PaymentExportPhase.DisclosurePreview,
                            preview = result.preview,
                            error = null,
                        )
                        true
                    }
                }
            }
        }
    }

    suspend fun materializeSharePackage(): Boolean {
        val operation = synchronized(lock) {
            val current = mutableState.value
            // Materializing needs a preview in DisclosurePreview; any other state returns false
            // without side effects.
            if (current.phase != WalletV2PaymentExportPhase.DisclosurePreview ||
                current.preview == null
            ) {
                return false
            }
            val next = ++generation
            retryAction = null
            mutableState.value = current.copy(
                phase = WalletV2PaymentExportPhase.Materializing,
                sharePackage = null,
                error = null,
            )
            next
        }
        val result = try {
            lifecycle.materializeSharePackage()
        } catch (cancellation: CancellationException) {
            // Exceptions here also clean up and arm a Preview retry, so the user restarts from
            // Selection with a Share error.
            failExceptionalOperation(operation, WalletV2PaymentExportError.Share)
            throw cancellation
        } catch (_: Exception) {
            failExceptionalOperation(operation, WalletV2PaymentExportError.Share)
            return false
        }
        // Same stale-result handling as in preparePreview: drop the result and run a Cancel
        // cleanup.
        if (!isCurrent(operation, WalletV2PaymentExportPhase.Materializing)) {
            safeCleanup(WalletV2PaymentExportCleanupReason.Cancel)
            return false
        }
        return when (result) {
            is PaymentExportShareResult.Failure -> handleShareFailure(operation, result.code)
            PaymentExportShareResult.Disabled -> synchronized(lock) {
                if (!isCurrentLocked(operation, WalletV2PaymentExportPhase.Materializing)) {
                    false
                } else {
                    generation += 1
                    retryAction = null
                    mutableState.value = mutableState.value.copy(
                        phase = WalletV2PaymentExportPhase.Unavailable,
                        preview = null,
                        sharePackage = null,
                        error = WalletV2PaymentExportError.Unavailable,
                    )
                    false
                }
            }
            is PaymentExportShareResult.Ready -> synchronized(lock) {
                if (!isCurrentLocked(operation, WalletV2PaymentExportPhase.Materializing)) {
                    false
                } else {
                    retryAction = null
                    mutableState.value = mutableState.value.copy(
                        phase = WalletV2PaymentExportPhase.NativeShare,
                        sharePackage = result.sharePackage,
                        error = null,
                    )
                    true
                }
            }
        }
    }

    suspend fun retry(): Boolean {
        // The action is read under the lock but run outside it; the called method rechecks the
        // phase, so a stale action simply returns false.
        val action = synchronized(lock) { retryAction }
        return when (action) {
            RetryAction.Preview -> preparePreview()
            RetryAction.Materialize -> materializeSharePackage()
            is RetryAction.Cleanup -> finish(action.reason)
            null -> false
        }
    }

    // These entry points differ only in the cleanup reason and in what state follows a successful
    // cleanup; each returns finish's result.
    fun cancelToSelection(): Boolean =
        finish(WalletV2PaymentExportCleanupReason.Cancel)

    fun close(): Boolean =
        finish(WalletV2PaymentExportCleanupReason.Cancel)

    fun shareCompleted(): Boolean =
        finish(WalletV2PaymentExportCleanupReason.ShareCompleted)

    fun shareCancelled(): Boolean =
        finish(WalletV2PaymentExportCleanupReason.Cancel)

    fun appDidEnterBackground(): Boolean =
        finish(WalletV2PaymentExportCleanupReason.Background)

    // After a launch failure a successful cleanup lands on Selection with a Share error and a
    // Preview retry.
    fun shareLaunchFailed(): Boolean =
        finish(
            reason = WalletV2PaymentExportCleanupReason.Cancel,
            errorAfterSuccessfulCleanup = WalletV2PaymentExportError.Share,
            retryAfterSuccessfulCleanup = RetryAction.Preview,
        )

    // The failure code picks how far back to go: CleanupFailed goes to CleanupRequired with a
    // Cancel cleanup retry, MaterializationFailed returns to DisclosurePreview with the preview
    // kept, and any other code goes back to Selection.
    private fun handleShareFailure(
        operation: Long,
        code: PaymentExportProductFailureCode,
    ): Boolean = synchronized(lock) {
        if (!isCurrentLocked(operation, WalletV2PaymentExportPhase.Materializing)) {
            false
        } else {
            generation += 1
            when (code) {
                PaymentExportProductFailureCode.CleanupFailed -> {
                    retryAction =
                        RetryAction.Cleanup(WalletV2PaymentExportCleanupReason.Cancel)
                    mutableState.value = mutableState.value.copy(
                        phase = WalletV2PaymentExportPhase.CleanupRequired,
                        error = WalletV2PaymentExportError.Cleanup,
                    )
                }
                PaymentExportProductFailureCode.MaterializationFailed -> {
                    retryAction = RetryAction.Materialize
                    mutableState.value = mutableState.value.copy(
                        phase = WalletV2PaymentExportPhase.DisclosurePreview,
                        sharePackage = null,
                        error = WalletV2PaymentExportError.Share,
                    )
                }
                else -> {
                    retryAction = RetryAction.Preview
                    mutableState.value = mutableState.value.copy(
                        phase = WalletV2PaymentExportPhase.Selection,
                        preview = null,
                        sharePackage = null,
                        error = WalletV2PaymentExportError.Share,
                    )
                }
            }
            false
        }
    }

    // The draft can change only in Selection. Success also clears the error, retry action, preview
    // and share package, so stale results never sit beside an edited draft.
    private fun updateDraft(
        transform: (WalletV2PaymentExportDraft) -> WalletV2PaymentExportDraft?,
    ): Boolean = synchronized(lock) {
        val current = mutableState.value
        if (current.phase != WalletV2PaymentExportPhase.Selection) return false
        val updated = transform(current.draft) ?: return false
        retryAction = null
        mutableState.value = current.copy(
            draft = updated,
            preview = null,
            sharePackage = null,
            error = null,
        )
        true
    }

    private fun failExceptionalOperation(
        operation: Long,
        error: WalletV2PaymentExportError,
    ) {
        // If the operation was already superseded, the newer transition owns the state, so no
        // cleanup or error is applied here.
        if (!isCurrent(operation)) return
        finish(
            reason = WalletV2PaymentExportCleanupReason.Cancel,
            errorAfterSuccessfulCleanup = error,
            retryAfterSuccessfulCleanup = RetryAction.Preview,
        )
    }

    private fun finish(
        reason: WalletV2PaymentExportCleanupReason,
        errorAfterSuccessfulCleanup: WalletV2PaymentExportError? = null,
        retryAfterSuccessfulCleanup: RetryAction? = null,
    ): Boolean {
        synchronized(lock) {
            // A call while cleanup is already running returns false, so one cleanup cannot trigger
            // another.
            if (mutableState.value.phase == WalletV2PaymentExportPhase.Cleanup) return false
            // Bumping the generation invalidates any preview or materialize call still in flight.
            generation += 1
            mutableState.value = mutableState.value.copy(
                phase = WalletV2PaymentExportPhase.Cleanup,
                error = null,
            )
        }
        // Cleanup runs outside the lock; safeCleanup never throws, so the second block always
        // runs.
        val cleanup = safeCleanup(reason)
        synchronized(lock) {
            // On failure the optional error and retry are ignored: the state becomes
            // CleanupRequired with a cleanup retry for the same reason.
            if (cleanup is PaymentExportCleanupResult.Failure) {
                retryAction = RetryAction.Cleanup(reason)
                mutableState.value = mutableState.value.copy(
                    phase = WalletV2PaymentExportPhase.CleanupRequired,
                    error = WalletV2PaymentExportError.Cleanup,
                )
            } else {
                retryAction = retryAfterSuccessfulCleanup
                mutableState.value = mutableState.value.copy(
                    phase = WalletV2PaymentExportPhase.Selection,
                    preview = null,
                    sharePackage = null,
                    error = errorAfterSuccessfulCleanup,
                )
            }
        }
        // True only when cleanup did not report Failure.
        return cleanup !is PaymentExportCleanupResult.Failure
    }

    private fun safeCleanup(
        reason: WalletV2PaymentExportCleanupReason,
    ): PaymentExportCleanupResult = try {
        lifecycle.cleanup(reason)
    } catch (_: Throwable) {
        PaymentExportCleanupResult.Failure(PaymentExportProductFailureCode.CleanupFailed)
    }

    private fun isCurrent(
        operation: Long,
        phase: WalletV2PaymentExportPhase? = null,
    ): Boolean = synchronized(lock) {
        // A null phase matches any phase; failExceptionalOperation uses that form.
        generation == operation && (phase == null || mutableState.value.phase == phase)
    }

    // Callers must already hold the lock.
    private fun isCurrentLocked(
        operation: Long,
        phase: WalletV2PaymentExportPhase,
    ): Boolean = generation == operation && mutableState.value.phase == phase

    // Preview and Materialize rerun their step, while Cleanup carries the reason to pass back to
    // finish.
    private sealed interface RetryAction {
        data object Preview : RetryAction
        data object Materialize : RetryAction
        data class Cleanup(val reason: WalletV2PaymentExportCleanupReason) : RetryAction
    }

    // Fallbacks for invalid constructor input and the cap on selected ownership addresses.
    companion object {
        const val DefaultQuoteCurrency: String = "EUR"
        const val DefaultOutputScale: Int = 2
        const val MaximumOwnershipAddressCount: Int = 16
    }
}
