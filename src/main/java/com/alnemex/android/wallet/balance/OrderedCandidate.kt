/*
 * Pairs a wallet address record with its optional balance snapshot and an ordering hash.
 */
package com.alnemex.android.wallet.balance

import com.alnemex.android.db.WalletAddressEntity

internal data class OrderedCandidate(
  val record: WalletAddressEntity,
  val snapshot: WalletBalanceAddressSnapshot?,
  val orderHash: ByteArray,
)
