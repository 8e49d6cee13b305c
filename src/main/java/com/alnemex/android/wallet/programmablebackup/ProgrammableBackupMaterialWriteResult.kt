/*
 * Names the five possible outcomes of a programmable backup material write.
 */
package com.alnemex.android.wallet.programmablebackup

enum class ProgrammableBackupMaterialWriteResult {
  APPLIED,
  IDEMPOTENT,
  STALE,
  CONFLICT,
  INVALID,
}
