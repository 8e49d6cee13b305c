package com.alnemex.android.wallet

import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.wallet.communication.WalletKasiaReceiveBinding
import com.alnemex.android.wallet.communication.WalletKasiaReceiveBindingResolver
import com.alnemex.android.wallet.communication.WalletKasiaReceiveDecryption
import com.alnemex.android.wallet.communication.WalletKasiaReceiveKeySource
import com.alnemex.android.wallet.communication.WalletKasiaReceiveRoute
import com.alnemex.android.wallet.communication.WalletReceiveRouteMirror
import com.alnemex.android.wallet.communication.WalletReceiveRouteMirrorPublishResult
import com.alnemex.android.wallet.communication.WalletReceiveRouteMirrorRoute
import com.alnemex.android.wallet.communication.WalletReceiveRouteMirrorSource
import com.alnemex.android.wallet.communication.WalletReceiveRouteMirrorStore
import com.alnemex.android.wallet.kns.WalletKnsRecoveryRouteValidator

class WalletRepository(
    private val store: SecureWalletStore,
    private val nowMillis: () -> Long,
    private val receiveRouteMirrorStore: WalletReceiveRouteMirrorStore,
) : WalletKnsRecoveryRouteValidator {

    suspend fun walletV2ReceiveWatchRegistrationPlan(): WalletV2ReceiveWatchRegistrationPlan? {
        val resolution = walletV2KasiaReceiveManifestResolution() ?: return null
        val receiveState = resolution.receiveState ?: return null
        if (resolution.currentRecord == null || resolution.walletRootId == null) return null
        val activeWallet = activeStoredWallet() ?: return null
        if (!activeWallet.address.equals(resolution.legacyAddress, ignoreCase = true)) return null
        // A plan is produced only when at least one route is a communication-current route. A
        // manifest holding only grace or legacy routes yields null.
        if (resolution.manifest.routes.isEmpty() ||
            resolution.manifest.routes.none { it.source == WalletKasiaReceiveKeySource.CommunicationCurrent }
        ) {
            return null
        }

        // Route addresses are trimmed and lowercased here and in the route list below, so both use
        // the same form. They also match the case-insensitive wallet address check.
        val protectedAddresses = resolution.manifest.routes
            .map { route -> route.recipientAddress.trim().lowercase() }
            .distinct()
        val stableSenders = trustedContextualPushPeerAddresses(protectedAddresses.toSet())
        val network = coreNetwork(activeWallet)
        val now = nowMillis()
        // The wallet's own route addresses are passed as excluded so they are kept out of the
        // sender set.
        val senders = trustedContextualPushSenderAddresses(
            stablePeerAddresses = stableSenders,
            network = network,
            observedAtMillis = now,
            excludedAddresses = protectedAddresses.toSet(),
        )

        return WalletV2ReceiveWatchRegistrationPlan(
            legacyAddress = resolution.legacyAddress.trim().lowercase(),
            sequence = receiveState.sequence,
            routes = resolution.manifest.routes.map { route ->
                val address = route.recipientAddress.trim().lowercase()
                WalletV2ReceiveWatchRouteRegistration(
                    route.source,
                    address,
                    contextualPushRoutes(senders, address),
                    route.graceUntilMillis,
                )
            },
        )
    }

    suspend fun walletV2KasiaReceiveRoute(
        binding: WalletKasiaReceiveBinding,
    ): WalletKasiaReceiveRoute? =
        walletV2KasiaReceiveManifest()?.let { manifest ->
            WalletKasiaReceiveBindingResolver.resolve(manifest, binding)
        }

    suspend fun decryptKasiaPayloadForReceiveBinding(
        payload: String,
        binding: WalletKasiaReceiveBinding,
    ): WalletKasiaReceiveDecryption? {
        val route = walletV2KasiaReceiveRoute(binding) ?: return null
        return decryptKasiaPayloadForReceiveRoute(payload, route.recipientAddress, route.keyId)
    }

    /**
     * The entry point starts with two generation retries and root recovery enabled. Together these
     * give at most four passes, for example a root clear followed by three generation changes.
     */
    suspend fun synchronizeWalletV2ReceiveRouteMirror(): WalletReceiveRouteMirror? =
        synchronizeWalletV2ReceiveRouteMirror(allowRootRecovery = true, remainingGenerationRetries = 2)

    private suspend fun synchronizeWalletV2ReceiveRouteMirror(
        allowRootRecovery: Boolean,
        remainingGenerationRetries: Int,
    ): WalletReceiveRouteMirror? {
        // The generation is read before the manifest so that clear and replace fail if the store
        // changed while this pass was reading wallet state.
        val generation = receiveRouteMirrorStore.generation()
        val resolution = walletV2KasiaReceiveManifestResolution()
        val receiveState = resolution?.receiveState
        val walletRootId = resolution?.walletRootId
        // Without a usable manifest, receive state or root id, the stored mirror is cleared rather
        // than left describing an earlier state. A failed clear means the generation moved, so the
        // whole pass reruns while retries remain.
        if (resolution == null || receiveState == null || walletRootId == null) {
            val cleared = receiveRouteMirrorStore.clear(generation)
            if (cleared || remainingGenerationRetries <= 0) return null
            return synchronizeWalletV2ReceiveRouteMirror(allowRootRecovery, remainingGenerationRetries - 1)
        }
        val routes = mutableListOf<WalletReceiveRouteMirrorRoute>()
        resolution.manifest.routes.forEach { route ->
            when (route.source) {
                WalletKasiaReceiveKeySource.CommunicationCurrent -> WalletReceiveRouteMirrorRoute.create(
                    source = WalletReceiveRouteMirrorSource.Current,
                    address = route.recipientAddress,
                    publicKeyHex = route.recipientPublicKeyHex,
                    keyId = route.keyId,
                    account = route.account,
                    chain = route.chain,
                    index = route.index,
                    graceUntilMillis = route.graceUntilMillis,
                    expectedNetwork = receiveState.network,
                )?.let(routes::add)
                WalletKasiaReceiveKeySource.CommunicationGrace -> WalletReceiveRouteMirrorRoute.create(
                    source = WalletReceiveRouteMirrorSource.Grace,
                    address = route.recipientAddress,
                    publicKeyHex = route.recipientPublicKeyHex,
                    keyId = route.keyId,
                    account = route.account,
                    chain = route.chain,
                    index = route.index,
                    graceUntilMillis = route.graceUntilMillis,
                    expectedNetwork = receiveState.network,
                )?.let(routes::add)

                // Legacy account-0 routes are never mirrored. Only communication current and grace
                // routes reach the mirror, and only when create accepts them for the receive-state
                // network.
                WalletKasiaReceiveKeySource.LegacyAccount0 -> Unit
            }
        }
        val observedAt = nowMillis()
        val mirror = WalletReceiveRouteMirror.create(
            walletRootId = walletRootId,
            network = receiveState.network,
            sequence = receiveState.sequence,
            updatedAtMillis = receiveState.updatedAtMillis,
            routes = routes,
        ).effectiveAt(observedAt)
        // This check runs after the mirror is built, so a logout or wallet switch during the build
        // is caught. In that case nothing is published and the stored mirror is returned.
        if (!activeRootStillMatches(resolution, walletRootId)) {
            return receiveRouteMirrorStore.load(observedAt)
        }
        // Retry when the store generation moved underneath us; on a root conflict, clear the
        // stale mirror once and rebuild before falling back to the stored mirror.
        when (receiveRouteMirrorStore.replace(mirror, generation, observedAt)) {
            WalletReceiveRouteMirrorPublishResult.GenerationChanged ->
                return if (remainingGenerationRetries > 0) {
                    synchronizeWalletV2ReceiveRouteMirror(allowRootRecovery, remainingGenerationRetries - 1)
                } else {
                    receiveRouteMirrorStore.load(observedAt)
                }

            WalletReceiveRouteMirrorPublishResult.RootConflict -> {
                if (allowRootRecovery && receiveRouteMirrorStore.clear(generation)) {
                    // Root recovery runs at most once per public call. The retry count is not
                    // spent here, so the rebuilt pass still gets its full generation retries.
                    return synchronizeWalletV2ReceiveRouteMirror(false, remainingGenerationRetries)
                }
                return if (remainingGenerationRetries > 0) {
                    synchronizeWalletV2ReceiveRouteMirror(allowRootRecovery, remainingGenerationRetries - 1)
                } else {
                    receiveRouteMirrorStore.load(observedAt)
                }
            }

            else ->
                return receiveRouteMirrorStore.load(observedAt)
        }
    }

    private fun activeRootStillMatches(
        resolution: WalletKasiaReceiveManifestResolution,
        walletRootId: String,
    ): Boolean {
        // No stored wallet counts as a mismatch, so the caller never publishes for it.
        val activeWallet = store.load() ?: return false
        if (store.isSessionLoggedOut() || !activeWallet.address.equals(resolution.legacyAddress, ignoreCase = true)) {
            return false
        }
        return store.loadWalletRootMetadata(activeWallet)?.walletRootId == walletRootId
    }

}
