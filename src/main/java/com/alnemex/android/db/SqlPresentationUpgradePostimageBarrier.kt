/*
 * Reports whether the presentation upgrade already completed by reading one sync marker on the IO
 * dispatcher, under a lock shared by all instances.
 */
package com.alnemex.android.db

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

public class SqlPresentationUpgradePostimageBarrier(
    context: Context,
    private val database: AlneMexDatabase =
        AlneMexDatabaseProvider.get(context.applicationContext),
) {
    public suspend fun awaitReady(): SqlPresentationUpgradePostimageReport =
        withContext(Dispatchers.IO) {
            // The mutex lives in the companion, so checks from every instance in the process run
            // one at a time.
            processMutex.withLock {
                // A missing marker gives null, which never equals "complete", so alreadyReady is
                // false.
                SqlPresentationUpgradePostimageReport(
                    alreadyReady = database.syncMarkerDao()
                        .get(readyMarkerSource)
                        ?.cursor == readyMarkerCursor,
                )
            }
        }

    public companion object {
        public const val readyMarkerCursor: String = "complete"
        public const val readyMarkerSource: String = "sql_presentation_startup_authority_v5"
        private val processMutex = Mutex()
    }
}
