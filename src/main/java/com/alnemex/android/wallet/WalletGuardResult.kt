/*
 * The outcome of a guard operation: either an allowed value or a rejection reason.
 */
package com.alnemex.android.wallet

sealed interface WalletGuardResult<out T> {
    data class Allowed<T>(val value: T) : WalletGuardResult<T>
    data class GuardRejected(val reason: WalletGuardRejection) : WalletGuardResult<Nothing>
}
