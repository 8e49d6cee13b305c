package com.alnemex.android.fast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

override suspend fun get(
        fastMessageId: String,
        authority: FastLocalFinalizationAuthority,
    ): FastLocalFinalizationHandoff? = withContext(Dispatchers.IO) {
        preferencesMutex.withLock {
            val normalizedId = normalizedFinalizationValue(fastMessageId)
            if (normalizedId.isEmpty()) return@withLock null
            // A stored record that names another authority or id is treated as absent, so callers
            // only get a handoff matching both.
            preferences.getString(preferenceKey(authority, normalizedId), null)
                ?.let(::decodeHandoff)
                ?.takeIf { it.authority == authority && it.fastMessageId == normalizedId }
        }
    }
