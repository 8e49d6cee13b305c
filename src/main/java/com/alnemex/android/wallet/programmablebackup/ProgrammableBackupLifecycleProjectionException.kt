/*
 * An IllegalArgumentException that carries a projection failure code, names it in the message and
 * can keep a cause.
 */
package com.alnemex.android.wallet.programmablebackup

internal class ProgrammableBackupLifecycleProjectionException(
    val failure: ProgrammableBackupLifecycleProjectionFailure,
    cause: Throwable? = null,
) : IllegalArgumentException("Invalid programmable backup lifecycle: $failure", cause)
