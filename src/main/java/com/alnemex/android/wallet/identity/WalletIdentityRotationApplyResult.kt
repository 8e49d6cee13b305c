/*
 * Gives two outcomes of applying a rotation, Applied or Duplicate, and each carries the resulting
 * contact state.
 */
package com.alnemex.android.wallet.identity

sealed interface WalletIdentityRotationApplyResult {
    data class Applied(
        val state: WalletIdentityContactState,
    ) : WalletIdentityRotationApplyResult

    data class Duplicate(
        val state: WalletIdentityContactState,
    ) : WalletIdentityRotationApplyResult
}
