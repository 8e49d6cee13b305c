/*
 * Holds the user's verified data server and the active shared grant in volatile fields, and
 * derives from them the relay config that uploads use. reloadFrom reads both values from the
 * store. The update methods drop unverified or inactive values and clear the route status only
 * when the effective value changes. Precedence everywhere is shared grant, then own server, then
 * the build config.
 */
package com.alnemex.android.chat

object AlneMexRelayRuntimeSettings {
    @Volatile
    private var userDataServer: RelayDataServerSettings? = null

    @Volatile
    private var selectedSharedGrant: RelaySharedAccessGrantSettings? = null

    fun reloadFrom(store: RelayDataServerSettingsStore) {
        updateUserDataServer(store.load())
        updateSelectedSharedGrant(store.selectedSharedGrant())
    }

    fun updateUserDataServer(settings: RelayDataServerSettings?) {
        // An unverified server counts as null, so it removes any previously stored server. The !=
        // check means reloading identical settings keeps the recorded route snapshot.
        val effective = settings?.takeIf { it.isVerified }
        if (effective != userDataServer) {
            userDataServer = effective
            AlneMexRelayRouteRuntimeStatus.clear()
        }
    }

    fun updateSelectedSharedGrant(grant: RelaySharedAccessGrantSettings?) {
        val effective = grant?.takeIf { it.isActive }
        if (effective != selectedSharedGrant) {
            selectedSharedGrant = effective
            AlneMexRelayRouteRuntimeStatus.clear()
        }
    }

    // A selected shared grant takes precedence over the user's own server.
    private fun activeOverrideConfig(buildConfig: AlneMexRelayConfig): AlneMexRelayConfig? =
        selectedSharedGrant?.toRelayConfig(buildConfig.retentionDays)
            ?: userDataServer?.toRelayConfig(buildConfig.retentionDays)

    /**
     * isHardOverride is true exactly when a shared grant or own server replaces the build
     * config.
     */
    fun routePolicy(buildConfig: AlneMexRelayConfig): RelayUploadRoutePolicySnapshot {
        // Each volatile field is read once into a local, so source, config and isHardOverride all
        // come from the same pair of values even if another thread updates them meanwhile.
        val grant = selectedSharedGrant
        val personal = userDataServer
        val effectiveConfig = grant?.toRelayConfig(buildConfig.retentionDays)
            ?: personal?.toRelayConfig(buildConfig.retentionDays)
            ?: buildConfig
        val source = when {
            grant != null -> RelayUploadRouteSource.SharedServerOverride
            personal != null -> RelayUploadRouteSource.OwnServerOverride
            else -> RelayUploadRouteSource.AutomaticPool
        }
        return RelayUploadRoutePolicySnapshot(
            source = source,
            candidateHosts = effectiveConfig.uploadEndpoints.map { it.displayHost },
            isHardOverride = grant != null || personal != null
        )
    }

    fun activeConfig(buildConfig: AlneMexRelayConfig): AlneMexRelayConfig =
        activeOverrideConfig(buildConfig) ?: buildConfig

    fun uploadConfigs(buildConfig: AlneMexRelayConfig): List<AlneMexRelayConfig> {
        // Holds exactly one config, the same one activeConfig picks.
        return listOf(activeConfig(buildConfig))
    }

    fun credentialConfigs(buildConfig: AlneMexRelayConfig): List<AlneMexRelayConfig> {
        // All available configs in precedence order, with nulls dropped and equal entries removed
        // by distinct. With no grant but an own server, the result is [own server config, build
        // config].
        return listOfNotNull(
            selectedSharedGrant?.toRelayConfig(buildConfig.retentionDays),
            userDataServer?.toRelayConfig(buildConfig.retentionDays),
            buildConfig
        ).distinct()
    }

    fun activeModeLabel(): String {
        val grant = selectedSharedGrant
        val personal = userDataServer
        return when {
            // Labels are user-facing German text.
            grant != null -> "Geteilt: ${grant.displayName}"
            personal != null -> personal.displayName
            else -> "Test-Relay"
        }
    }
}
