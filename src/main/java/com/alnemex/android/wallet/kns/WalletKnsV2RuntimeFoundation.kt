/*
 * Builds a WalletKnsV2Runtime from feature configuration. It throws immediately when the
 * foundation flag is off. Otherwise it computes write availability for the network, obtains the
 * persistent pending-reveal store and wires a REST node client into a new coordinator.
 */
package com.alnemex.android.wallet.kns

import android.content.Context
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.WalletV2FeatureConfiguration

internal object WalletKnsV2RuntimeFoundation {
    suspend fun makeRuntime(
        context: Context,
        configuration: WalletV2FeatureConfiguration,
        adapter: WalletKnsOperationAdapter,
        primarySubmitter: WalletKnsPrimarySubmitter,
        routeRefresher: WalletKnsRouteRefresher,
        recoveryRouteValidator: WalletKnsRecoveryRouteValidator,
        network: CoreNetwork,
        transport: WalletKnsTrustedHttpTransport = WalletKnsUrlConnectionHttpTransport(),
        storeRegistry: WalletKnsPendingRevealStoreRegistry = WalletKnsPendingRevealStoreRegistry.shared
    ): WalletKnsV2Runtime {
        if (!configuration.foundationEnabled) throw WalletKnsOperationException(WalletKnsOperationFailure.FeatureDisabled)
        // A runtime may still be built with writes off. canWrite gates only drafting and
        // execution, while recovery listing and recover do not check it.
        val canWrite = WalletKnsAvailability.isEnabled(configuration, network)
        val store = storeRegistry.persistentStore(context)
        // This single client instance fills both node-adapter client arguments and also serves as
        // the transaction status checker.
        val restNodeClient = WalletKnsTrustedRestNodeClient(network, transport)
        val coordinator = WalletKnsWriteCoordinator(
            adapter = adapter,
            primarySubmitter = primarySubmitter,
            transactionSubmitter = WalletKnsAuthoritativeNodeAdapter(restNodeClient, restNodeClient, network),
            routeRefresher = routeRefresher,
            pendingRevealRecoveryStore = store,
            transactionStatusChecker = restNodeClient
        )
        // The same store goes to the coordinator and the runtime, so both work on the same
        // pending-reveal entries.
        return WalletKnsV2Runtime(coordinator, store, recoveryRouteValidator, network, canWrite)
    }
}
