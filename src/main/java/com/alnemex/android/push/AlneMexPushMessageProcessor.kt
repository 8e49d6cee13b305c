package com.alnemex.android.push

import com.alnemex.android.wallet.KaspaAddress
import java.util.Locale

/**
 * 300_000 ms is 5 minutes.
 */
private const val modernControlFutureToleranceMillis = 300_000L

/**
 * Effects run only after completeClaim returns true; on false or a throw they are discarded
 * without running.
 */
suspend fun runPostCommitEffectsAfterExactClaimCompletion(
    completeClaim: () -> Boolean,
    effects: AlneMexPushPostCommitEffectCollector,
    shouldContinue: () -> Boolean = { true },
    onEffectFailure: (Int, Throwable) -> Unit = { _, _ -> }
): Boolean {
    val committed = try {
        completeClaim()
    } catch (throwable: Throwable) {
        // Consume the already-collected effects so they cannot escape without
        // deciding their fate, but rethrow the original exception.
        effects.discard()
        throw throwable
    }
    if (!committed) {
        effects.discard()
        return false
    }
    effects.runAll(shouldContinue, onEffectFailure)
    return true
}

internal fun validateModernControlEnvelope(
    localWalletAddress: String?,
    payload: AlneMexPushPayload,
    expectedKind: AlneMexPresenceKind,
    nowMillis: Long
): AlneMexValidatedModernControlEnvelope? {
    if (AlneMexPresenceKind.fromWireType(payload.type) != expectedKind || nowMillis < 0L) return null
    val local = localWalletAddress.canonicalModernControlAddressOrNull() ?: return null
    val sender = payload.sender.canonicalModernControlAddressOrNull() ?: return null
    val recipient = payload.toWallet.canonicalModernControlAddressOrNull() ?: return null

    // Only exact, trimmed, lowercase Kaspa addresses are accepted as
    // modern-control identities; the message must come from someone else
    // and be addressed to the local wallet.
    if (sender == local || recipient != local) return null

    // The digit-only check rejects a leading "+" or "-" that toLongOrNull would otherwise accept.
    val timestampText = payload.timestamp?.takeIf { text ->
        text.isNotEmpty() && text.all(Char::isDigit)
    } ?: return null

    // Accept only positive digit-only timestamps that fit in a Long and are
    // not further in the future than the allowed tolerance.
    val timestamp = timestampText.toLongOrNull()?.takeIf { it > 0L } ?: return null
    // Math.addExact throws on overflow instead of wrapping to a negative limit, and runCatching
    // turns that into a rejection.
    val futureLimit = runCatching {
        Math.addExact(nowMillis, modernControlFutureToleranceMillis)
    }.getOrNull() ?: return null
    if (timestamp > futureLimit) return null
    return AlneMexValidatedModernControlEnvelope(sender, local, timestamp, nowMillis)
}

internal fun String?.canonicalModernControlAddressOrNull(): String? {
    // Surrounding whitespace is rejected, not trimmed, so only the exact canonical form passes.
    if (this == null || this != this.trim()) return null
    if (this != this.lowercase(Locale.US)) return null
    return this.takeIf { KaspaAddress.decode(it) != null }
}
