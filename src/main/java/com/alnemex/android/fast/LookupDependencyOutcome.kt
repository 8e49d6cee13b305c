package com.alnemex.android.fast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

override suspend fun dependencyOutcome(
        fastMessageId: String,
        authority: FastLocalFinalizationAuthority,
    ): FastLocalFinalizationDependencyOutcome? = withContext(Dispatchers.IO) {
        val normalizedId = normalizedFinalizationValue(fastMessageId)
        // Blank ids return null before the lock is taken, so they never trigger pruning.
        if (normalizedId.isEmpty()) return@withContext null

        preferencesMutex.withLock {
            pruneDependencyOutcomesLocked()
            preferences.getString(dependencyOutcomePreferenceKey(authority, normalizedId), null)
                ?.let(::decodeDependencyOutcome)
                ?.takeIf {
                    // A record naming another authority or id counts as absent; only its outcome
                    // is returned.
                    it.authority == authority &&
                        it.fastMessageId == normalizedId
                }
                ?.outcome
        }
    }
