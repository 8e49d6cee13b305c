/*
 * Persists push route health in private shared preferences and rebuilds it on load. markDegraded
 * records a reason, a peer and the update time. The two success methods clear the reason and peer
 * and stamp their own success time. When the stored state was degraded, they also enqueue the
 * receipt retry drain worker. Writes use apply, which commits to disk asynchronously while
 * updating the in-memory values at once.
 */
package com.alnemex.android.push

import android.content.Context
import android.content.SharedPreferences

class AlneMexPushRouteHealthStore(context: Context) {
    companion object {
        private const val prefsName = "alnemex_push_route_health"
        private const val degradedKey = "degraded"
        private const val reasonKey = "reason"
        private const val peerAddressKey = "peer_address"
        private const val updatedAtMillisKey = "updated_at_millis"
        private const val lastSuccessfulRegistrationAtMillisKey = "last_successful_registration_at_millis"
        private const val lastSuccessfulPresenceAtMillisKey = "last_successful_presence_at_millis"
        private const val diagnosticEventIntervalMillis = 30_000L
    }

    /**
     * The application context lets the store outlive any activity, and it is also the context
     * handed to the retry worker.
     */
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)

    /**
     * Missing keys give the defaults: not degraded, null reason and peer, and zero timestamps.
     */
    fun load(): AlneMexPushRouteHealth =
        AlneMexPushRouteHealth(
            degraded = prefs.getBoolean(degradedKey, false),
            reason = prefs.getString(reasonKey, null),
            peerAddress = prefs.getString(peerAddressKey, null),
            updatedAtMillis = prefs.getLong(updatedAtMillisKey, 0L),
            lastSuccessfulRegistrationAtMillis = prefs.getLong(lastSuccessfulRegistrationAtMillisKey, 0L),
            lastSuccessfulPresenceAtMillis = prefs.getLong(lastSuccessfulPresenceAtMillisKey, 0L),
        )

    fun markDegraded(reason: String, peerAddress: String?) {
        val nowMillis = System.currentTimeMillis()
        prefs.edit()
            .putBoolean(degradedKey, true)
            .putString(reasonKey, reason.take(48))
            .putString(peerAddressKey, peerAddress?.trim()?.lowercase()?.takeIf { it.isNotEmpty() })
            .putLong(updatedAtMillisKey, nowMillis)
            .apply()
    }

    fun markRegistrationSuccess() {
        // This is read before the edit, so the switch from degraded to healthy can be detected
        // afterwards.
        val wasDegraded = prefs.getBoolean(degradedKey, false)
        prefs.edit()
            .putBoolean(degradedKey, false)
            .remove(reasonKey)
            .remove(peerAddressKey)
            .putLong(updatedAtMillisKey, System.currentTimeMillis())
            .putLong(lastSuccessfulRegistrationAtMillisKey, System.currentTimeMillis())
            .apply()
        if (wasDegraded) {
            AlneMexReceiptRetryDrainWorker.enqueue(appContext)
        }
        AlneMexPushRouteHealthEvents.publish()
    }

    fun markPresenceSuccess(peerAddress: String?) {
        val wasDegraded = prefs.getBoolean(degradedKey, false)
        // One timestamp feeds both fields, so the update time and the presence-success time stay
        // equal.
        val nowMillis = System.currentTimeMillis()
        prefs.edit()
            .putBoolean(degradedKey, false)
            .remove(reasonKey)
            .remove(peerAddressKey)
            .putLong(updatedAtMillisKey, nowMillis)
            .putLong(lastSuccessfulPresenceAtMillisKey, nowMillis)
            .apply()
        if (wasDegraded) {
            AlneMexReceiptRetryDrainWorker.enqueue(appContext)
        }
    }
}
