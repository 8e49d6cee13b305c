package com.alnemex.android.db

/**
 * Data-class equality compares both generation and value.
 */
private data class ConflatedSingleFlightRequest<T>(
    val generation: Long,
    val value: T,
)
