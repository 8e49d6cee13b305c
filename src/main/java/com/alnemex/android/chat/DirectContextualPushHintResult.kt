/*
 * Holds the attempt number and mode string from a contextual push-hint send.
 */
package com.alnemex.android.chat

internal data class DirectContextualPushHintResult(
    val attempt: Int,
    val mode: String,
)
