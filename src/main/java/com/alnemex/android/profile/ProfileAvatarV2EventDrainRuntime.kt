/*
 * Drains pending avatar requests in the background, both when the app comes to the foreground and
 * when callers ask for it. install registers lifecycle callbacks once and counts started
 * activities, so only the first activity to become visible fires a Foreground trigger.
 * triggerAsync launches each drain on a shared IO scope. Each drain waits for the first overview
 * frame, refreshes push availability and stops if outbound push is not allowed. Drain failures are
 * logged, not rethrown.
 */
package com.alnemex.android.profile

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.alnemex.android.push.AlneMexPushAvailabilityRuntime
import com.alnemex.android.push.AlneMexPushPermissionGate
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object ProfileAvatarV2EventDrainRuntime {
    private const val tag = "KBeamAvatarV2Drain"

    /**
     * SupervisorJob stops one failed drain from cancelling the scope, so later launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val installed = AtomicBoolean(false)

    fun install(application: Application) {
        // compareAndSet turns repeated install calls into no-ops, so the callbacks are registered
        // only once per process.
        if (!installed.compareAndSet(false, true)) return
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            private var startedActivities = 0
            override fun onActivityStarted(activity: Activity) {
                // The old count is read before incrementing. With count 0 the result is true and
                // the count becomes 1; a second started activity sees 1 and gets false.
                val firstVisibleActivity = synchronized(this) {
                    (startedActivities == 0).also {
                        startedActivities += 1
                    }
                }
                if (firstVisibleActivity) {
                    triggerAsync(activity.applicationContext, ProfileAvatarV2RetryTrigger.Foreground)
                }
            }

            override fun onActivityStopped(activity: Activity) {
                synchronized(this) {
                    // coerceAtLeast(0) keeps the count from going negative when a stop arrives
                    // without a counted start.
                    startedActivities = (startedActivities - 1).coerceAtLeast(0)
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    fun triggerAsync(
        context: Context,
        trigger: ProfileAvatarV2RetryTrigger,
        peerAddress: String? = null
    ) {
        // Only the application context is captured by the coroutine, so no Activity is held.
        val appContext = context.applicationContext
        scope.launch {
            // Wait until the first overview frame is committed before draining.
            AlneMexProfileAvatarSnapshotRuntime.awaitFirstOverviewFrame()
            // Availability is refreshed before the gate is read; when outbound is disallowed the
            // drain ends silently.
            AlneMexPushAvailabilityRuntime.refresh(appContext)
            if (!AlneMexPushPermissionGate.outboundAllowed) return@launch

            // Any exception from the coordinator becomes a warning log instead of failing the
            // coroutine.
            runCatching {
                ProfileAvatarV2Coordinator(appContext).drainPendingAvatarRequests(
                    trigger = trigger,
                    peerAddress = peerAddress
                )
            }.onFailure { error ->
                Log.w(tag, "Avatar V2 event drain failed trigger=${trigger.name}", error)
            }
        }
    }
}
