/*
 * Data-class equality lets validation spot two contracts that share one outpoint.
 */
package com.alnemex.android.wallet.programmablebackup

data class ProgrammableBackupOutpoint(
  val transactionId: String,
  val index: Long,
)
