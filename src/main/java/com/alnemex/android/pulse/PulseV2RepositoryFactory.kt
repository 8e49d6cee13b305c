/*
 * Builds PulseV2Repository instances on a given remote client, which defaults to
 * PulseV2LegacyRemoteClient. Each repository is backed either by a SQLite cache under
 * cacheDatabaseName or by an in-memory cache.
 */
package com.alnemex.android.pulse

import android.content.Context

object PulseV2RepositoryFactory {
    const val cacheDatabaseName: String = "pulse_v2_cache.db"

    fun makePersistentRepository(
        context: Context,
        remoteClient: PulseV2FeedRemoteClient = PulseV2LegacyRemoteClient(),
    ): PulseV2Repository {
        val appContext = context.applicationContext
        val cache = PulseV2SQLiteFeedCache(appContext, cacheDatabaseName)
        return PulseV2Repository(cache = cache, remoteClient = remoteClient)
    }

    /**
     * A null context falls back to the in-memory cache, so callers without a context still get a
     * repository.
     */
    fun makeBestEffortRepository(
        context: Context?,
        remoteClient: PulseV2FeedRemoteClient = PulseV2LegacyRemoteClient(),
    ): PulseV2Repository =
        context?.let { makePersistentRepository(it, remoteClient) }
            ?: makeInMemoryRepository(remoteClient)

    fun makeInMemoryRepository(
        remoteClient: PulseV2FeedRemoteClient = PulseV2LegacyRemoteClient(),
    ): PulseV2Repository =
        PulseV2Repository(
            cache = PulseV2InMemoryFeedCache(),
            remoteClient = remoteClient,
        )
}
