package com.alnemex.android.push

import android.content.Context

private suspend fun enqueueRouteRepairRefresh(appContext: Context) {
    // The reason string tags this refresh as caused by route repair.
    AlneMexPushRegistrationRefreshWorker.enqueue(
        context = appContext,
        reason = "route_repair_needed",
        force = true,
    )
}
