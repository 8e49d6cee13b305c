/*
 * Sealed, so a when over its three outcomes (valued point, failure code or disabled) needs no else
 * branch.
 */
package com.alnemex.android.wallet.ledger

sealed interface PaymentValuationResult { data class Valued(val point: PaymentValuationPoint) : PaymentValuationResult; data class Failure(val code: PaymentValuationFailureCode) : PaymentValuationResult; data object Disabled : PaymentValuationResult }
