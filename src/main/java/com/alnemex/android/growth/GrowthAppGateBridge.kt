/*
 * Holds the installed growth runtime in three volatile fields that install writes under a lock and
 * that readers fetch without one. All three are cleared whenever the invite build gate is off or
 * no provider is given.
 */
package com.alnemex.android.growth

import com.alnemex.android.config.AlneMexRuntimeBuildConfig

/** In-memory bridge holding the installed growth runtime. */
object GrowthAppGateBridge {
    @Volatile private var provider: GrowthGateSnapshotProvider? = null
    @Volatile private var directInviteClient: DirectInviteClient? = null
    @Volatile private var refreshAction: (() -> GrowthRuntimeConfigLoadResult)? = null

    internal fun snapshotProvider(): GrowthGateSnapshotProvider? = provider

    internal fun directInviteClient(): DirectInviteClient? = directInviteClient

    /**
     * Returns null both when nothing is installed and when the refresh action throws.
     */
    fun refresh(): GrowthRuntimeConfigLoadResult? =
        refreshAction?.let { action -> runCatching(action).getOrNull() }

    @Synchronized
    internal fun install(
        snapshotProvider: GrowthGateSnapshotProvider?,
        client: DirectInviteClient? = null,
        refresh: (() -> GrowthRuntimeConfigLoadResult)? = null
    ) {
        // Builds with invites disabled keep this seam cleared, so no installer
        // can expose a provider there.
        if (!AlneMexRuntimeBuildConfig.inviteEnabled || snapshotProvider == null) {
            provider = null
            directInviteClient = null
            refreshAction = null
            return
        }
        // Client and refresh must be given together; a mismatch throws before any field changes,
        // so the previous install stays in place.
        require((client == null) == (refresh == null))
        provider = snapshotProvider
        directInviteClient = client
        refreshAction = refresh
    }

    fun hasInstalledRuntime(): Boolean = refreshAction != null
}
