package com.alnemex.android.push

import android.content.Context

// Hands the refresh to the post-commit sink when present, otherwise enqueues it right away.
internal suspend fun deferOrRunPeerActivityRefresh(
    sink: AlneMexPushPostCommitEffectSink?,
    appContext: Context?,
) {
    // With a sink, the enqueue is handed off instead of running inside this call.
    val followUp: suspend () -> Unit = { refreshPeerActivityFollowUp(appContext) }
    if (sink != null) {
        sink.defer(followUp)
    } else {
        followUp()
    }
}
