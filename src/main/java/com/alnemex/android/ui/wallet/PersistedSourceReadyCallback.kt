/*
 * Callback whose execute() returns any exception from invoke as a failed Result.
 */
package com.alnemex.android.ui.wallet

internal fun interface PersistedSourceReadyCallback {
    operator fun invoke()

    fun execute(): Result<Unit> = runCatching {
        invoke()
    }
}
