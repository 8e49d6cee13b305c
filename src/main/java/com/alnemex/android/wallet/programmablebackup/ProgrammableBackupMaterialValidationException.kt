/*
 * A validation failure; handlers that catch IllegalArgumentException also catch it.
 */
package com.alnemex.android.wallet.programmablebackup

class ProgrammableBackupMaterialValidationException(
  message: String = "Invalid programmable backup material",
  cause: Throwable? = null,
) : IllegalArgumentException(message, cause)
