/*
 * Pairs a value of any type with its authority generation number.
 */
package com.alnemex.android.db

internal data class AuthorityConflatedSingleFlightRequest<T>(
    val authorityGeneration: Long,
    val value: T,
)
