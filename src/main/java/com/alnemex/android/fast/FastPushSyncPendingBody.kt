/*
 * Runs one pending-wake sync for a requested wallet and returns an all-zero result whenever it
 * stops early. The push-work gate is checked again before each remote step. When a receive-watch
 * registration plan exists, that path alone decides the outcome. Otherwise it matches the stored
 * wallet, builds route aliases, fetches pending wakes and passes them to the syncer.
 */
package com.alnemex.android.fast

import android.content.Context
import android.util.Log
import com.alnemex.android.wallet.WalletRepository
import java.util.Locale

internal suspend fun syncPendingBody(
    appContext: Context,
    walletRepository: WalletRepository,
    normalizedRequestedWallet: String,
    reason: String,
    client: FastPushPendingTransport
): FastPushPendingSyncResult {
        if (!FastPushPendingSyncer.pushWorkAllowed(appContext)) {
            return FastPushPendingSyncResult(0, 0, 0)
        }
        // Any non-null plan returns from inside this block, so the local-wallet path below runs
        // only when no plan exists.
        walletRepository.walletV2ReceiveWatchRegistrationPlan()?.let { plan ->
            if (!FastPushPendingSyncer.pushWorkAllowed(appContext)) {
                return FastPushPendingSyncResult(0, 0, 0)
            }
            // The owner match ignores case, and a matching owner still yields zero counts while
            // the receive-watch flag is off.
            return if (
                plan.ownerAddress.equals(normalizedRequestedWallet, ignoreCase = true) &&
                FastPushFeatureFlags.receiveWatchEnabled
            ) {
                FastPushPendingSyncer.syncReceiveWatchPending(
                    appContext = appContext,
                    reason = reason,
                    walletRepository = walletRepository,
                    plan = plan,
                    client = client
                )
            } else {
                FastPushPendingSyncResult(0, 0, 0)
            }
        }
        val summary = walletRepository.loadWallet() ?: return FastPushPendingSyncResult(0, 0, 0)
        // The check below is exact, so " 0xAB " matches only a requested wallet already given as
        // "0xab".
        val localWallet = summary.address.trim().lowercase(Locale.US)
        if (localWallet != normalizedRequestedWallet) return FastPushPendingSyncResult(0, 0, 0)
        // The handle is taken before the fetch and later checked against each wake.
        val passiveSafetyHandle =
            FastPushPendingSyncer.directInvitePassiveSafetyHandle(appContext, walletRepository)
        val routeAliases = FastPushPendingRoutePlanner.routeAliases(
            localWallet = localWallet,
            contextualAliasGroups = walletRepository
                .contextualPushRoutes()
                .map { route -> route.aliases }
        )
        // With no aliases there is nothing to request.
        if (routeAliases.isEmpty()) return FastPushPendingSyncResult(0, 0, 0)
        if (!FastPushPendingSyncer.pushWorkAllowed(appContext)) {
            return FastPushPendingSyncResult(0, 0, 0)
        }
        // Cancellation is rethrown by the helper; any other fetch failure is logged and returns
        // zero counts.
        val envelopes = runCatching {
            client.pendingWakes(
                FastPushPendingRequest(
                    wallet = localWallet,
                    routeAliases = routeAliases
                )
            )
        }.fold(
            onSuccess = { it },
            onFailure = { error ->
                throwIfFastPushPendingCancellation(error)
                Log.w(
                    "AlneMexFastPending",
                    "Failed to fetch Fast pending wakes reason=$reason",
                    error
                )
                return FastPushPendingSyncResult(0, 0, 0)
            }
        )
        // The syncer's counts are returned unchanged.
        return FastPushPendingSyncer.processPendingWakes(
            appContext = appContext,
            reason = reason,
            walletRepository = walletRepository,
            wakes = envelopes,
            expectedWalletHandle = passiveSafetyHandle,
            client = client
        )
}
