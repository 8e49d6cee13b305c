/*
 * Reports only whether the shared syncer still allows push work.
 */
package com.alnemex.android.fast

import android.content.Context

internal suspend fun receiveWatchFetch(
    appContext: Context
): Boolean {
    return FastPushPendingSyncer.pushWorkAllowed(appContext)
}
