/*
 * Decides whether an in-flight request's progress still matters by checking it against shared
 * atomic state that holds the newest request and authority generation.
 */
package com.alnemex.android.db

import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

internal class ConflatedSingleFlightProgressGuard<T>(
    private val request: GuardedAuthorityConflatedSingleFlightRequest<T>,
    private val latestRequest: AtomicReference<GuardedAuthorityConflatedSingleFlightRequest<T>?>,
    private val latestAuthorityGeneration: AtomicLong,
    private val progressIsRelevant: (T, T) -> Boolean,
) {
    /**
     * Both checks must pass: the generation must match exactly, and progressIsRelevant gets this
     * request's value first; with no latest request, null?.let yields null, so the result is
     * false.
     */
    fun isUseful(): Boolean =
        latestAuthorityGeneration.get() == request.authorityGeneration &&
            latestRequest.get()?.let { progressIsRelevant(request.value, it.value) } == true
}
