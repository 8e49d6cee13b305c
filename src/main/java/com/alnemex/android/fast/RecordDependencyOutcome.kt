package com.alnemex.android.fast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

override suspend fun recordDependencyOutcome(
        fastMessageId: String,
        authority: FastLocalFinalizationAuthority,
        outcome: FastLocalFinalizationDependencyOutcome,
        observedAtMillis: Long,
    ): Boolean = withContext(Dispatchers.IO) {
        val record = FastLocalFinalizationDependencyOutcomeRecord(
            authority = authority,
            fastMessageId = normalizedFinalizationValue(fastMessageId),
            outcome = outcome,
            observedAtMillis = observedAtMillis.coerceAtLeast(1),
        )
        preferencesMutex.withLock {
            pruneDependencyOutcomesLocked()
            val key = dependencyOutcomePreferenceKey(authority, record.fastMessageId)
            val existing = preferences.getString(key, null)?.let(::decodeDependencyOutcome)
            when {
                // An existing record is never overwritten: a repeat of the same outcome returns
                // true, a conflicting one false.
                existing != null -> {
                    existing.authority == authority &&
                        existing.fastMessageId == record.fastMessageId &&
                        existing.outcome == outcome
                }
                // A new key is written only when a slot is reserved; commit() writes synchronously
                // and reports success.
                reserveDependencyOutcomeSlotLocked(authority, key) ->
                    preferences.edit()
                        .putString(key, encodeDependencyOutcome(record))
                        .commit()
                else -> false
            }
        }
    }
