/*
 * Cancels push-dependent background work once outbound push is no longer allowed. It abandons
 * coalesced kicks, cancels all work tagged workTag, and has three workers cancel their own
 * schedules. Calls made while push is still allowed do nothing.
 */
package com.alnemex.android.push

import android.content.Context
import androidx.work.WorkManager
import com.alnemex.android.chat.DirectContextualPushHintWorker
import com.alnemex.android.groups.GroupsFastFeedOutboxWorker

object AlneMexPushDependentWorkCancellation {
    /**
     * Work enqueued with this tag is cancelled as a group on opt-out.
     */
    const val workTag = "alnemex-push-dependent-work-v1"

    fun reconcileConfirmedOptOut(context: Context) {
        if (AlneMexPushPermissionGate.outboundAllowed) return
        val appContext = context.applicationContext
        AlneMexCoalescedWorkKickRegistry.abandonAll()
        WorkManager.getInstance(appContext).cancelAllWorkByTag(workTag)
        AlneMexPushRegistrationRefreshWorker.cancelScheduledForConfirmedOptOut(appContext)
        DirectContextualPushHintWorker.cancelScheduledForConfirmedOptOut(appContext)
        GroupsFastFeedOutboxWorker.cancelScheduledForConfirmedOptOut(appContext)
    }
}
