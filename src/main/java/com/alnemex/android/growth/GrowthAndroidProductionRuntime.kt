/*
 * Wires the production growth runtime into GrowthAppGateBridge. install first clears the bridge.
 * It returns AllOff when the build's invite gate is off or the evaluation context fails its sanity
 * check. Otherwise it builds a coordinator from a config client, a trust-store verifier, a cache
 * file and a high-water store, all sharing one wall clock and one no-backup directory. That
 * coordinator backs both the snapshot provider and the direct-invite client's authorization, and
 * the bridge gets a refresh hook into it.
 */
package com.alnemex.android.growth

import android.content.Context
import com.alnemex.android.config.AlneMexRuntimeBuildConfig
import java.io.File

/**
 * Installs the verifier-backed contact-growth runtime only when the build's
 * invite gate is enabled.
 */
object GrowthAndroidProductionRuntime {
    const val playChannel = "play"
    const val debugChannel = "debug"
    const val productionRuntimeDirectory = "contact-growth-production-runtime-v1"

    fun install(applicationContext: Context): GrowthRuntimeConfigLoadResult {
        // Clearing before any check means an early return leaves no earlier runtime reachable
        // through the bridge.
        GrowthAppGateBridge.install(null)
        if (!AlneMexRuntimeBuildConfig.inviteEnabled) {
            return GrowthRuntimeConfigLoadResult.AllOff(GrowthRuntimeConfigLoadResult.Reason.BuildLocked)
        }
        val runtimeDirectory = File(applicationContext.noBackupFilesDir, productionRuntimeDirectory)
        val context = GrowthRuntimeEvaluationContext.androidProduction(
            channel = playChannel,
            buildNumber = 1_309L,
            localRolloutBucketBasisPoints = GrowthRuntimeRolloutBucketStore(runtimeDirectory).bucket()
        )
        if (!context.isSane) {
            return GrowthRuntimeConfigLoadResult.AllOff(GrowthRuntimeConfigLoadResult.Reason.CacheMissingOrInvalid)
        }
        val clock = GrowthRuntimeClock { System.currentTimeMillis() }
        val coordinator = GrowthRuntimeConfigCoordinator(
            client = GrowthRuntimeConfigClient(
                endpoint = GrowthRuntimeConfigClient.defaultEndpoint,
                transport = UrlConnectionGrowthRuntimeHttpTransport()
            ),
            verifier = GrowthRuntimeConfigVerifier(ProductionGrowthRuntimeConfigTrustStore),
            cache = GrowthRuntimeConfigCache(runtimeDirectory.resolve("contact-growth-runtime-config-lkg-v1.bin")),
            highWaterStore = GrowthRuntimeConfigHighWaterStore(runtimeDirectory),
            context = context,
            clock = clock
        )
        // This cached load is the value install returns; install never calls refresh itself and
        // leaves that to GrowthAppGateBridge.refresh.
        val snapshotLoad = coordinator.loadCached()
        val client = DirectInviteClient(
            authorizationProvider = { nowMillis -> coordinator.currentDirectInviteAuthorization(nowMillis) },
            clock = clock
        )
        GrowthAppGateBridge.install(
            snapshotProvider = coordinator,
            client = client,
            refresh = { coordinator.refresh() }
        )
        return snapshotLoad
    }
}
