package com.alnemex.android.profile

import java.util.Locale

internal const val maxVisibleContactKnsAvatarHydrationOwners = 24
internal const val visibleContactKnsAvatarImmediateRetryDelayMillis = 2000L
internal const val visibleContactKnsAvatarMaximumAttemptsPerEvent = 2
internal const val visibleContactKnsAvatarRetryIntervalMillis = 60000L

internal fun boundedVisibleContactKnsAvatarOwners(
    stableOwnerAddresses: Collection<String>,
    maximumCount: Int = maxVisibleContactKnsAvatarHydrationOwners
): Set<String> {
    require(maximumCount >= 0)

    // Trims and lowercases before deduping, so " Ab" and "ab" count once; the cap keeps the first
    // entries in input order, then sorts.
    return stableOwnerAddresses.asSequence()
        .map { it.trim().lowercase(Locale.US) }
        .filter { it.isNotEmpty() && !it.startsWith("group:") }
        .distinct()
        .take(maximumCount)
        .toSortedSet()
}

internal suspend fun hydrateVisibleContactKnsAvatarOwner(
    isActive: () -> Boolean,
    cachedAvatarUrl: suspend () -> String?,
    refresh: suspend (Boolean) -> Boolean,
    waitBeforeRetry: suspend () -> Unit
): Boolean {
    for (attemptNumber in 1..visibleContactKnsAvatarMaximumAttemptsPerEvent) {
        if (!isActive()) return false
        // A missing or blank cached URL forces the image to reload.
        val forceReloadImage = cachedAvatarUrl().isNullOrBlank()
        val materialized = refresh(forceReloadImage)
        if (!shouldRetryVisibleContactKnsAvatarHydration(attemptNumber, materialized)) {
            return materialized
        }
        waitBeforeRetry()
    }
    return false
}

internal fun isVisibleContactKnsAvatarHydrationDue(
    previousAttemptAtMillis: Long,
    nowMillis: Long
): Boolean {
    // Due if never tried, if the clock moved backwards, or after 60 s: previous 1000, now 61000 is
    // due.
    return previousAttemptAtMillis <= 0L ||
        nowMillis < previousAttemptAtMillis ||
        nowMillis - previousAttemptAtMillis >= visibleContactKnsAvatarRetryIntervalMillis
}

internal fun shouldRetryVisibleContactKnsAvatarHydration(
    completedAttempts: Int,
    materialized: Boolean
): Boolean {
    // Only a failed first attempt is retried, so at most one wait per event.
    return !materialized &&
        completedAttempts in 1 until visibleContactKnsAvatarMaximumAttemptsPerEvent
}
