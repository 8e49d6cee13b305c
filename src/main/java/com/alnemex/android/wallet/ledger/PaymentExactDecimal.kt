/*
 * Holds a non-negative exact decimal as a digit-string coefficient plus scale and converts a sompi
 * amount into a fiat value by multiplying by this unit price and dividing by 100,000,000. Any
 * invalid input or overflow ends in a paymentValuationFail call instead of a result.
 */
package com.alnemex.android.wallet.ledger

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

/** Exact decimal with a bounded scale. Floating-point arithmetic is never used. */
data class PaymentExactDecimal(
    val coefficient: String,
    val scale: Int,
) {
    init {
        // The coefficient must be 1 to 38 ASCII digits with no leading zero, except a lone "0",
        // and the scale must be 0 to 18.
        val valid = coefficient.length in 1..38 &&
            coefficient.all { it.code in 48..57 } &&
            (coefficient.length == 1 || coefficient[0] != '0') &&
            scale in 0..18
        if (!valid) paymentValuationFail(PaymentValuationFailureCode.InvalidRequest)
    }

    val canonicalValue: String
        get() = BigDecimal(BigInteger(coefficient), scale).toPlainString()

    fun fiatAmount(amountSompi: Long, outputScale: Int): PaymentExactDecimal {
        if (amountSompi <= 0L || outputScale !in 0..18) {
            paymentValuationFail(PaymentValuationFailureCode.InvalidRequest)
        }
        // A product has at most as many digits as both factors together, so a 30-digit coefficient
        // with a 9-digit amount is rejected before any arithmetic.
        if (coefficient.length + amountSompi.toString().length > 38) {
            paymentValuationFail(PaymentValuationFailureCode.AmountOverflow)
        }
        return try {
            // For example, coefficient 12345 at scale 2 (123.45) times 50,000,000 sompi gives
            // 61.725, which HALF_EVEN rounds to 61.72 at output scale 2, stored as "6172".
            val product = BigDecimal(BigInteger(coefficient), scale)
                .multiply(BigDecimal.valueOf(amountSompi))
            // Sompi to whole units: divide by 100,000,000.
            val rounded = product
                .divide(BigDecimal.valueOf(100_000_000L), outputScale, RoundingMode.HALF_EVEN)
                .unscaledValue()
                .toString()
            if (rounded.length > 38) paymentValuationFail(PaymentValuationFailureCode.AmountOverflow)
            PaymentExactDecimal(rounded, outputScale)
        } catch (error: PaymentValuationException) {
            throw error
        } catch (error: ArithmeticException) {
            paymentValuationFail(PaymentValuationFailureCode.AmountOverflow)
        }
    }
}
