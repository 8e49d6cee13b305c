package com.alnemex.android.push

import android.content.Context

internal suspend fun refreshPeerActivityFollowUp(appContext: Context?) {
    // A null appContext throws; the refresh is not forced.
    AlneMexPushRegistrationRefreshWorker.enqueue(
        context = appContext!!,
        reason = "stable_push_peer_activity",
        force = false,
    )
}
