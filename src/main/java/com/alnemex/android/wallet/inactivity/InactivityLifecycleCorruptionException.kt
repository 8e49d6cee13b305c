/*
 * Internal IllegalStateException subtype with a message and optional cause; visible only within
 * its module.
 */
package com.alnemex.android.wallet.inactivity

internal class InactivityLifecycleCorruptionException(
    message: String,
    cause: Throwable? = null
) : IllegalStateException(message, cause)
