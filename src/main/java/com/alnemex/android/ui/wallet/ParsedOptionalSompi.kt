/*
 * Wraps a parsed Long value that may be null.
 */
package com.alnemex.android.ui.wallet

internal data class ParsedOptionalSompi(
    val value: Long?,
)
