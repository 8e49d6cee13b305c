/*
 * An ArithmeticException subtype with no message, so ArithmeticException handlers also catch
 * fee-computation failures.
 */
package com.alnemex.android.wallet.send

class WalletPrivateSendFeeComputationException : ArithmeticException()
