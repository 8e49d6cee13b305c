/*
 * Adapts growth-flow state into the wallet screen to show and into Compose state holding row
 * lists. Four collectors turn a Flow of row lists into State. Each emission goes through
 * retainUnchangedSqlRows against the list last published, so unchanged rows keep their instances
 * and an unchanged emission republishes the same list. The AfterFirstOverview variants start from
 * an empty list and collect only after AlneMexProfileAvatarSnapshotRuntime.awaitFirstOverviewFrame
 * returns. growthRenderedWalletScreen resolves the root surface, the requested screen and the
 * identity load state into the screen actually rendered.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState

import com.alnemex.android.growth.GrowthIdentityLoadState
import com.alnemex.android.growth.GrowthRootRendering
import com.alnemex.android.growth.GrowthRootSurface
import com.alnemex.android.profile.AlneMexProfileAvatarSnapshotRuntime

import kotlinx.coroutines.flow.Flow

// Each emission is merged with the previously retained rows, so rows whose key is unchanged keep their instance.
@Composable
internal fun <T, K> Flow<List<T>>.collectRetainedGrowthInventory(
    initial: List<T>,
    initiallyLoaded: Boolean,
    key: Any?,
    keyOf: (T) -> K,
): State<GrowthInventoryObservation<List<T>>> =
    produceState(
        GrowthInventoryObservation(initial, initiallyLoaded),
        this,
        key,
    ) {
        // Seeding previous with initial lets the first emission reuse initial rows; ready becomes
        // true on that first emission even if the rows equal initial. produceState restarts this
        // block when the flow or key changes.
        var previous = initial
        this@collectRetainedGrowthInventory.collect { observed ->
            previous = retainUnchangedSqlRows(previous, observed, keyOf)
            value = GrowthInventoryObservation(previous, ready = true)
        }
    }

/**
 * Same retention as above, but it publishes the bare list, so callers cannot tell the initial
 * value from a loaded one.
 */
@Composable
internal fun <T, K> Flow<List<T>>.collectRetainedSqlRows(
    initial: List<T>,
    key: Any?,
    keyOf: (T) -> K,
): State<List<T>> =
    produceState(initial, this, key) {
        var previous = initial
        this@collectRetainedSqlRows.collect { observed ->
            previous = retainUnchangedSqlRows(previous, observed, keyOf)
            value = previous
        }
    }

@Composable
internal fun <T, K> Flow<List<T>>.collectRetainedGrowthInventoryAfterFirstOverview(
    key: Any?,
    keyOf: (T) -> K,
): State<GrowthInventoryObservation<List<T>>> =
    produceState(GrowthInventoryObservation<List<T>>(emptyList(), false), this, key) {
        // Until the first overview frame arrives, the state stays at an empty list with ready
        // false, and no upstream rows are read.
        AlneMexProfileAvatarSnapshotRuntime.awaitFirstOverviewFrame()
        var previous: List<T> = emptyList()
        this@collectRetainedGrowthInventoryAfterFirstOverview.collect { observed ->
            previous = retainUnchangedSqlRows(previous, observed, keyOf)
            value = GrowthInventoryObservation(previous, ready = true)
        }
    }

@Composable
internal fun <T, K> Flow<List<T>>.collectRetainedSqlRowsAfterFirstOverview(
    key: Any?,
    keyOf: (T) -> K,
): State<List<T>> =
    produceState(emptyList(), this, key) {
        // Before the first overview frame the state is an empty list, which looks the same as an
        // empty query result.
        AlneMexProfileAvatarSnapshotRuntime.awaitFirstOverviewFrame()
        var previous: List<T> = emptyList()
        this@collectRetainedSqlRowsAfterFirstOverview.collect { observed ->
            previous = retainUnchangedSqlRows(previous, observed, keyOf)
            value = previous
        }
    }

internal fun growthRenderedWalletScreen(
    requested: WalletScreen,
    rendering: GrowthRootRendering,
    identityLoad: GrowthIdentityLoadState,
    firstRunEnabled: Boolean,
): WalletScreen =
    when (rendering.surface) {
        // Both surfaces show Loading whatever screen was requested.
        GrowthRootSurface.AppUnlock,
        GrowthRootSurface.IdentityLoading,
        -> WalletScreen.Loading

        GrowthRootSurface.PendingInvite -> WalletScreen.GrowthPendingInvite

        GrowthRootSurface.Welcome -> WalletScreen.GrowthWelcome

        // During identity setup only restore, import and onboarding requests pass through, and any
        // other request shows GrowthWelcome.
        GrowthRootSurface.IdentitySetup ->
            when (requested) {
                WalletScreen.RestoreChoices -> WalletScreen.RestoreChoices
                WalletScreen.RestoreBackup -> WalletScreen.RestoreBackup
                WalletScreen.Import -> WalletScreen.Import
                WalletScreen.Onboarding -> WalletScreen.Onboarding
                else -> WalletScreen.GrowthWelcome
            }

        // Like IdentitySetup, but Backup is also allowed through.
        GrowthRootSurface.BackupOrRestore ->
            when (requested) {
                WalletScreen.RestoreChoices -> WalletScreen.RestoreChoices
                WalletScreen.RestoreBackup -> WalletScreen.RestoreBackup
                WalletScreen.Import -> WalletScreen.Import
                WalletScreen.Onboarding -> WalletScreen.Onboarding
                WalletScreen.Backup -> WalletScreen.Backup
                else -> WalletScreen.GrowthWelcome
            }

        GrowthRootSurface.IdentityReady -> WalletScreen.GrowthIdentityReady
        GrowthRootSurface.GrowthEmptyState -> WalletScreen.Home
        // With first run disabled, a request for any of the four growth screens goes to Home if
        // the identity is present, otherwise to Onboarding. With it enabled, only GrowthWelcome
        // with a present identity is redirected to Home. Any other request is returned unchanged.
        GrowthRootSurface.LegacyRequested ->
            when {
                !firstRunEnabled &&
                    requested in
                        setOf(
                            WalletScreen.GrowthWelcome,
                            WalletScreen.GrowthIdentityReady,
                            WalletScreen.GrowthGift,
                            WalletScreen.GrowthPendingInvite,
                        ) ->
                    if (identityLoad == GrowthIdentityLoadState.Present) {
                        WalletScreen.Home
                    } else {
                        WalletScreen.Onboarding
                    }

                requested == WalletScreen.GrowthWelcome &&
                    identityLoad == GrowthIdentityLoadState.Present ->
                    WalletScreen.Home

                else -> requested
            }
    }

/**
 * The observed rows, with each row that equals the previous row of the same key replaced by that
 * previous instance; the previous list itself when nothing changed.
 */
internal fun <T, K> retainUnchangedSqlRows(previous: List<T>, observed: List<T>, keyOf: (T) -> K): List<T> {
    // There are no previous instances to reuse, so observed is returned as is.
    if (previous.isEmpty()) return observed
    // associateBy keeps the last row for a duplicate key, so only that row can be reused.
    val previousByKey = previous.associateBy(keyOf)
    val retained = observed.map { row -> previousByKey[keyOf(row)]?.takeIf { it == row } ?: row }
    // Example: previous [a, b] and observed [a', b'], where a' equals a and b' equals b, yield
    // retained [a, b], so previous itself is returned. A dropped, added or reordered row returns
    // retained instead.
    return if (retained.size == previous.size && retained.indices.all { retained[it] === previous[it] }) previous else retained
}
