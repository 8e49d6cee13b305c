/*
 * Gates and validates a privacy-cluster evaluation, then delegates the graph work to
 * WalletPrivacyGraph. evaluate returns Disabled when either feature flag is off. Otherwise it
 * checks the request, loads the address registry through the injected loader, validates that
 * registry against the root id and wraps the resulting snapshot in Evaluated. Rejections are
 * thrown as WalletPrivacyValidationException through fail.
 */
package com.alnemex.android.wallet.privacy

import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import java.util.concurrent.CancellationException

class WalletPrivacyEngine(
    private val registryLoader: suspend (String) -> List<WalletAddressEntity>,
    private val hashBytes: (ByteArray) -> ByteArray = WalletPrivacyGraph::defaultHashBytes,
) {
    suspend fun evaluate(
        configuration: WalletV2FeatureConfiguration,
        walletRootId: String,
        observations: List<WalletPrivacyTransactionObservation>,
        priorState: WalletPrivacyGraphState = WalletPrivacyGraphState.Empty,
    ): WalletPrivacyEngineResult {
        if (!configuration.foundationEnabled || !configuration.privacyClusterEnabled) {
            return WalletPrivacyEngineResult.Disabled
        }
        // Up to 256 observations are accepted and 257 is rejected. Both checks run before the
        // registry loader is called.
        if (!WalletPrivacyGraph.isCanonicalRootId(walletRootId) || observations.size > 256) {
            fail(WalletPrivacyEngineFailure.InvalidRequest)
        }
        val registry = try {
            registryLoader(walletRootId)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            fail(WalletPrivacyEngineFailure.RegistryUnavailable)
        }
        val validatedRegistry = WalletPrivacyGraph.validatedRegistry(registry, walletRootId)
        return WalletPrivacyEngineResult.Evaluated(
            WalletPrivacyGraph.evaluate(
                walletRootId = walletRootId,
                registry = validatedRegistry,
                observations = observations,
                priorState = priorState,
                hashBytes = hashBytes,
            ),
        )
    }
}

internal fun fail(failure: WalletPrivacyEngineFailure): Nothing {
    throw WalletPrivacyValidationException(failure)
}
