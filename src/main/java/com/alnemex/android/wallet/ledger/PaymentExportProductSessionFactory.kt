/*
 * Builds an export session only when the feature is configured, a wallet-root binding loads, and
 * the feature is visible for that binding's network, and returns null otherwise. `create` checks
 * configuration first, then suspends to load the binding, then checks visibility for the binding's
 * network, and only then calls the session builder. `createDefault` wires the production graph:
 * one boundary over the application context supplies both the binding loader and the ownership
 * signer.
 */
package com.alnemex.android.wallet.ledger

import android.content.Context
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import java.util.Locale

class PaymentExportProductSessionFactory(
    private val configuration: WalletV2FeatureConfiguration,
    private val bindingLoader: suspend () -> PaymentExportWalletRootBinding?,
    private val sessionBuilder: (PaymentExportWalletRootBinding) -> PaymentExportProductSession,
) {
    /**
     * Each gate returns null on failure, so the binding is loaded only after configuration passes,
     * and the builder runs only for a visible network.
     */
    suspend fun create(): PaymentExportProductSession? {
        if (!PaymentExportProductEntryAvailability.isConfigured(configuration)) return null
        val binding = bindingLoader() ?: return null
        if (!PaymentExportProductEntryAvailability.isVisible(configuration, binding.network)) return null
        return sessionBuilder(binding)
    }

    companion object {
        fun createDefault(
            context: Context,
            configuration: WalletV2FeatureConfiguration,
        ): PaymentExportProductSessionFactory {
            // Every collaborator below receives this application context rather than the caller's
            // context.
            val appContext = context.applicationContext
            val boundary = AndroidPaymentExportWalletRootBoundary(
                context = appContext,
                configuration = configuration,
            )
            return PaymentExportProductSessionFactory(
                configuration = configuration,
                bindingLoader = { boundary.loadBinding() },
                sessionBuilder = { binding ->
                    val quote = PaymentExportProductQuote.resolve(Locale.getDefault())
                    val registry = PaymentExportAccessScopeRegistry(
                        tokenSource = SecurePaymentExportAccessTokenSource,
                        secretStore = AndroidKeystorePaymentExportSecretStore(appContext),
                    )
                    val ledgerDatabase = PaymentExportProductDatabaseProviders.ledger
                        .get(appContext)
                    val valuationDatabase = PaymentExportProductDatabaseProviders.valuation
                        .get(appContext)
                    val snapshotSource = PaymentExportStoreAdapter(
                        scopeRegistry = registry,
                        snapshotReader = PaymentExportRoomSnapshotSource(
                            ledgerStore = PaymentLedgerStore(ledgerDatabase),
                            valuationStore = PaymentValuationStore(valuationDatabase),
                        ),
                    )
                    val coordinator = PaymentExportProductCoordinator(
                        configuration = configuration,
                        scopeRegistry = registry,
                        storeAdapter = snapshotSource,
                        artifactStore = PaymentExportArtifactStore.createDefault(appContext.cacheDir),
                        ownershipOperation = PaymentExportOwnershipSignerFactory(
                            boundary,
                        ).operation(),
                    )
                    PaymentExportProductSession(
                        binding = binding,
                        quoteCurrency = quote.currency,
                        outputScale = quote.outputScale,
                        coordinator = coordinator,
                    )
                },
            )
        }
    }
}
