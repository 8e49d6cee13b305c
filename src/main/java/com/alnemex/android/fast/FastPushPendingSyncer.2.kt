package com.alnemex.android.fast

import com.alnemex.android.wallet.ActiveWalletGuardHandle
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * SupervisorJob keeps one failed processing job from cancelling the other jobs in this scope.
 */
internal val fastPushPendingProcessScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * Each count adds with saturation, so Int.MAX_VALUE plus 1 stays Int.MAX_VALUE.
 */
internal fun FastPushPendingSyncResult.mergedWith(other: FastPushPendingSyncResult): FastPushPendingSyncResult {
    return FastPushPendingSyncResult(
        fetched = saturatingFastPendingCount(fetched, other.fetched),
        handled = saturatingFastPendingCount(handled, other.handled),
        acked = saturatingFastPendingCount(acked, other.acked),
    )
}

/**
 * Walks the cause chain so a wrapped CancellationException still propagates; a self-referencing
 * cause ends the walk.
 */
internal fun Throwable.throwIfFastPushPendingCancellation() {
    var current: Throwable? = this
    while (current != null) {
        if (current is CancellationException) {
            throw current
        }
        if (current.cause === current) {
            break
        }
        current = current.cause
    }
}

/**
 * Wallets compare trimmed and lowercased; blank on either side denies. A handle is checked only
 * when required, and a null expected handle then denies.
 */
internal fun isFastPushPendingAckAuthorized(
    requiresDirectHandle: Boolean,
    expectedWallet: String,
    expectedHandle: ActiveWalletGuardHandle?,
    currentWallet: String?,
    currentHandle: ActiveWalletGuardHandle?,
): Boolean {
    val normalizedExpected = expectedWallet.trim().lowercase(Locale.US)
        .takeIf { it.isNotBlank() }
        ?: return false
    val normalizedCurrent = currentWallet?.trim()?.lowercase(Locale.US).orEmpty().takeIf { it.isNotBlank() }
        ?: return false
    return normalizedCurrent == normalizedExpected &&
        (!requiresDirectHandle || (expectedHandle != null && currentHandle == expectedHandle))
}

/**
 * Stored wakes, or those failing for a listed permanent reason, are acked; all other reasons leave
 * the wake unacked.
 */
internal fun shouldAckFastWakeResult(result: FastPushWakeIngestResult): Boolean {
    if (result.stored) {
        return true
    }
    return result.reason in permanentFastWakeAckReasons
}

private val permanentFastWakeAckReasons = setOf(
    "self_authored",
    "not_for_wallet",
    "invalid_inline_envelope",
    "invalid_envelope_ref",
    "reference_envelope_size_rejected",
    "invalid_reference_envelope",
    "reference_envelope_mismatch",
    "envelope_mismatch",
    "invalid_receipt_state",
    "receipt_target_mismatch",
    FastOrphanReceiptDecision.TerminalStale.ingestReason,
    FastOrphanReceiptDecision.TerminalExpired.ingestReason,
    FastOrphanReceiptDecision.TerminalMalformed.ingestReason,
    "direct_invite_security_terminal",
)

// Adds two counts without overflowing, clamped to 0..Int.MAX_VALUE.
private fun saturatingFastPendingCount(first: Int, second: Int): Int =
    (first.toLong() + second).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
