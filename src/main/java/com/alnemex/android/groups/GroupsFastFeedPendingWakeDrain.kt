/*
 * If push work isn't allowed, returns just the count of stored pending wakes. Otherwise it runs
 * the runtime's pending-wake sync and returns its result.
 */
package com.alnemex.android.groups

import android.content.Context

internal suspend fun drainPendingWakes(
    appContext: Context,
    reason: String,
    client: GroupsFastFeedNetworking,
): Int {
    if (!GroupsFastFeedRuntime.pushWorkAllowed(appContext)) {
        return GroupsFastFeedPendingWakeStore.list(appContext).size
    }
    return GroupsFastFeedRuntime.syncPendingWakes(appContext, reason, client)
}
