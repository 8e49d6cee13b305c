package com.alnemex.android.fast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

override suspend fun messageOwnerProvenance(
        fastMessageId: String,
    ): FastLocalMessageOwnerProvenance? = withContext(Dispatchers.IO) {
        preferencesMutex.withLock {
            val normalizedId = normalizedFinalizationValue(fastMessageId)
            if (normalizedId.isEmpty()) return@withLock null
            // Keyed by id alone; a decoded record whose id differs from the normalized id yields
            // null.
            preferences.getString(messageOwnerPreferenceKey(normalizedId), null)
                ?.let(::decodeMessageOwnerProvenance)
                ?.takeIf { it.fastMessageId == normalizedId }
        }
    }
