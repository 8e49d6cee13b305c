/*
 * Keeps the process-wide relay route selector and swaps it once, at install, for one persisted in
 * preferences on the application context. Both refresh paths reload settings, resolve the endpoint
 * list and pass it to the selector: onForeground as a background request, refreshAutomaticPool as
 * a suspending refresh. Periodic work is scheduled at install and retried on later foregrounds
 * until it reports success.
 */
package com.alnemex.android.chat

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal object AlneMexRelayRouteHealthRuntime {
    @Volatile var appContext: Context? = null
        private set
    @Volatile private var installed = false
    @Volatile private var periodicWorkScheduled = false
    /**
     * SupervisorJob keeps one failed refresh from cancelling later launches in this scope.
     */
    private val foregroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var activeSelector = AlneMexRelayRouteSelector()

    val selector: AlneMexRelayRouteSelector
        get() = activeSelector

    @Synchronized
    fun install(context: Context) {
        // Later calls return early, so the persisted selector is built only once per process.
        if (installed) {
            return
        }
        val applicationContext = context.applicationContext
        appContext = applicationContext
        activeSelector = AlneMexRelayRouteSelector(
            store = AlneMexRelayRouteHealthPreferencesStore(applicationContext),
        )
        installed = true
        ensurePeriodicWorkScheduled(applicationContext)
    }

    fun onForeground(context: Context) {
        install(context)
        // Retried here because a false result from schedule leaves the flag unset.
        ensurePeriodicWorkScheduled(context.applicationContext)
        foregroundScope.launch {
            val endpoints = automaticPoolEndpoints() ?: return@launch
            activeSelector.requestRefresh(endpoints)
        }
    }

    suspend fun refreshAutomaticPool(force: Boolean) {
        val endpoints = automaticPoolEndpoints() ?: return
        activeSelector.refreshNow(endpoints, force = force)
    }

    private fun automaticPoolEndpoints(): List<AlneMexRelayEndpointConfig>? {
        val context = appContext ?: return null
        AlneMexRelayRuntimeSettings.reloadFrom(RelayDataServerSettingsStore(context))
        val config = AlneMexRelayConfig.fromBuildConfigOnly()
        val policy = AlneMexRelayRuntimeSettings.routePolicy(config)
        // Null unless the automatic pool is the active source and it offers at least two
        // endpoints.
        return config.uploadEndpoints
            .takeIf { policy.source == RelayUploadRouteSource.AutomaticPool && it.size > 1 }
    }

    @Synchronized
    private fun ensurePeriodicWorkScheduled(context: Context) {
        if (periodicWorkScheduled) {
            return
        }
        periodicWorkScheduled = AlneMexRelayRouteHealthWorker.schedule(context)
    }
}
