/*
 * Wraps a Long sompi count, with a private constructor so instances come only from Zero, of or
 * checkedAdd.
 */
package com.alnemex.android.wallet.balance

@JvmInline
value class SompiAmount private constructor(
    val value: Long,
) {
    companion object {
        val Zero: SompiAmount = SompiAmount(0L)

        fun of(value: Long): SompiAmount {
            // The lambda throws directly, so negative input raises
            // WalletBalanceValidationException marked MalformedResponse instead of
            // IllegalArgumentException.
            require(value >= 0L) {
                throw WalletBalanceValidationException(
                    failureClass = WalletBalanceFailureClass.MalformedResponse,
                    message = "Sompi amount must be non-negative",
                )
            }
            return SompiAmount(value)
        }

        internal fun checkedAdd(
            left: Long,
            right: Long,
            failureClass: WalletBalanceFailureClass,
        ): SompiAmount {
            // Math.addExact throws on Long overflow, for example Long.MAX_VALUE plus 1, and that
            // becomes a validation exception carrying the caller's failure class.
            return try {
                SompiAmount(Math.addExact(left, right))
            } catch (_: ArithmeticException) {
                throw WalletBalanceValidationException(
                    failureClass = failureClass,
                    message = "Sompi total exceeds the supported integer range",
                )
            }
        }
    }
}
