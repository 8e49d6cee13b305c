package com.alnemex.android.wallet.ledger

private const val SOMPI_PER_KAS = 100_000_000L
private const val MILLIS_PER_MINUTE = 60_000L
private const val MILLIS_PER_DAY = 86_400_000L

/**
 * Index of the local calendar day containing the instant, for a fixed UTC offset in minutes (at most ±14 hours).
 */
fun localDayIndex(timestampMillis: Long, offsetMinutes: Int): Long {
    if (offsetMinutes !in -840..840) paymentValuationFail(PaymentValuationFailureCode.InvalidRequest)
    // Splitting the instant into whole days plus remainder keeps the offset sum within one day's
    // range. floorDiv and floorMod also keep pre-1970 instants on the right day. Example:
    // 86_399_999 ms with +60 gives day 0 plus floorDiv(86_399_999 + 3_600_000, 86_400_000) = day
    // 1.
    return Math.floorDiv(timestampMillis, MILLIS_PER_DAY) + Math.floorDiv(Math.floorMod(timestampMillis, MILLIS_PER_DAY) + offsetMinutes.toLong() * MILLIS_PER_MINUTE, MILLIS_PER_DAY)
}

/**
 * ArithmeticException becomes AmountOverflow; any other exception becomes InvalidRequest.
 */
private inline fun valuationResult(block: () -> PaymentValuationResult): PaymentValuationResult = try { block() } catch (e: PaymentValuationException) { PaymentValuationResult.Failure(e.code) } catch (_: ArithmeticException) { PaymentValuationResult.Failure(PaymentValuationFailureCode.AmountOverflow) } catch (_: Exception) { PaymentValuationResult.Failure(PaymentValuationFailureCode.InvalidRequest) }
private fun paymentValuationFail(code: PaymentValuationFailureCode): Nothing = throw PaymentValuationException(code)
