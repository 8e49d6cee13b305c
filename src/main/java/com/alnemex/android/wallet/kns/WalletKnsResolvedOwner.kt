/*
 * Pairs an owner binding with an identity sequence as one value.
 */
package com.alnemex.android.wallet.kns

data class WalletKnsResolvedOwner(
    val binding: WalletKnsOwnerBinding,
    val identitySequence: Long
)
