/*
 * Carries a value together with a request generation and an authority generation.
 */
package com.alnemex.android.db

data class GuardedAuthorityConflatedSingleFlightRequest<T>(
    val requestGeneration: Long,
    val authorityGeneration: Long,
    val value: T,
)
