package com.alnemex.android.push

import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.wallet.WalletRepository
import java.util.concurrent.atomic.AtomicLong

object AlneMexPresencePushManager {
    private val lastTypingEventTimestampMillis = AtomicLong(0L)

    private fun usesDurablePeerCircuit(eventType: String): Boolean =
        eventType == "contextual" ||
            eventType == "payment" ||
            AlneMexPushPresenceOutboundPolicy.isContextualDirectReceipt(eventType)

    // Deferred transport failures are never retried; challenge-nonce failures and retryable
    // network failures are retried with a fresh challenge.
    internal fun shouldRetryWithFreshChallenge(error: Throwable): Boolean =
        error !is AlneMexPeerPushTransportDeferredException &&
            (
                isChallengeNonceFailure(error) ||
                    isRetryablePushNetworkFailure(error)
            )

    private suspend fun logPresencePush(
        walletRepository: WalletRepository,
        level: String,
        event: String,
        eventType: String,
        peerAddress: String,
        targetTxId: String?,
        receiptState: String?,
        payloadKind: String?,
        error: Throwable?,
    ) {
        // Any failure while building or writing the entry is swallowed, so logging never throws
        // into the push path.
        runCatching {
            val detail =
                buildString {
                    append("type=")
                    append(eventType)
                    append("; peer=")
                    // Fields are truncated to keep entries short, and blank error messages are
                    // left out.
                    append(peerAddress.take(32))
                    targetTxId?.let {
                        append("; target=")
                        append(it.take(18))
                    }
                    receiptState?.let {
                        append("; receiptState=")
                        append(it)
                    }
                    payloadKind?.let {
                        append("; payloadKind=")
                        append(it)
                    }
                    error?.message?.takeIf { it.isNotBlank() }?.let {
                        append("; error=")
                        append(it.take(180))
                    }
                }
            DiagnosticLogRepository(
                AlneMexDatabaseProvider.get(walletRepository.appContextForDiagnostics()),
            ).log(
                level = level,
                section = "transport",
                event = event,
                txId = targetTxId,
                detail = detail,
            )
        }
    }

    private fun pushRouteFailureReason(error: Throwable): String {
        val normalized = error.message.orEmpty().lowercase()
        // The checks run in order on lowercased text, so a message with both "timed out" and "http
        // 401" maps to "timeout"; a null message gives "failed".
        return when {
            "timeout" in normalized || "timed out" in normalized -> "timeout"
            "unknownhost" in normalized || "unable to resolve host" in normalized -> "dns"
            "http 401" in normalized || "http 403" in normalized -> "auth"
            "http 404" in normalized || "http 405" in normalized -> "endpoint"
            else -> "failed"
        }
    }

    // Hands out strictly increasing timestamps, even for calls within the same millisecond.
    private fun nextTypingEventTimestampMillis(): Long {
        while (true) {
            val previous = lastTypingEventTimestampMillis.get()
            // If the clock reads 1000 and the last value was 1000, this yields 1001; a clock that
            // steps backwards still yields previous + 1.
            val next = maxOf(System.currentTimeMillis(), previous + 1L)
            // A failed compareAndSet means another thread stored a value after the read, so the
            // loop re-reads it and never hands out a duplicate.
            if (lastTypingEventTimestampMillis.compareAndSet(previous, next)) {
                return next
            }
        }
    }
}
