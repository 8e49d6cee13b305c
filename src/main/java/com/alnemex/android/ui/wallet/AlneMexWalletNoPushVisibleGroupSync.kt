/*
 * Polls to keep one visible group feed fresh while no-push fallback syncing is allowed. Each round
 * reads device constraints, runs one sync on the IO dispatcher, counts quiet rounds in a row, and
 * waits an interval the policy derives from that count.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.util.Log
import com.alnemex.android.groups.GroupsFastFeedRuntime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private suspend fun alneMexWalletNoPushVisibleGroupSync(
    context: Context,
    visibleGroupId: String
) {
    var consecutiveEmptyOrQuietPolls = 0
    while (NoPushFallbackSyncPolicy.canRunNow()) {
        val deviceConstraints = NoPushFallbackSyncPolicy.readDeviceConstraints(context.applicationContext)
        val sendDelay = NoPushFallbackSyncPolicy.constrainedIntervalMillis(0L, deviceConstraints)
        // A null interval means the constraints forbid syncing now, so wait a minute and check
        // again.
        if (sendDelay == null) {
            delay(60_000L)
            continue
        }

        val sync = runCatching {
            withContext(Dispatchers.IO) {
                // Checked again so a round that became disallowed returns null instead of syncing.
                if (!NoPushFallbackSyncPolicy.canRunNow()) {
                    return@withContext null
                }
                GroupsFastFeedRuntime.syncVisibleGroup(
                    context.applicationContext,
                    visibleGroupId,
                    "no_push_visible_group",
                    1
                )
            }
        }.getOrElse { error ->
            if (error is CancellationException) {
                // Rethrown so cancelling the coroutine ends the loop instead of being logged as a
                // failure.
                throw error
            }
            Log.w("AlneMexApp", "No-push visible group sync failed", error)
            null
        }

        // A failed, disallowed or skipped sync counts as quiet; three such rounds in a row give a
        // count of 3, and any productive round resets it to 0.
        val didNothing = sync == null || sync.skippedReason != null || sync.summary.skippedReason != null
        consecutiveEmptyOrQuietPolls = if (didNothing) {
            consecutiveEmptyOrQuietPolls + 1
        } else {
            0
        }
        // If the constraints reject the derived interval, the wait falls back to one minute.
        delay(
            NoPushFallbackSyncPolicy.constrainedIntervalMillis(
                NoPushFallbackSyncPolicy.intervalAfterResult(
                    !didNothing,
                    30_000L,
                    consecutiveEmptyOrQuietPolls
                ),
                deviceConstraints
            ) ?: 60_000L
        )
    }
}
