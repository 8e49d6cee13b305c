/*
 * Base exception for backup errors, with a message and an optional cause.
 */
package com.alnemex.android.backup

open class AlneMexBackupException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
