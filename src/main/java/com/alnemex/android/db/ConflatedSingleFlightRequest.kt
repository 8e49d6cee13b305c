/*
 * Pairs a value with the generation it was issued under; equality compares both.
 */
package com.alnemex.android.db

internal data class ConflatedSingleFlightRequest<T>(
    val generation: Long,
    val value: T,
)
