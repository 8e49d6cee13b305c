package com.alnemex.android.wallet

import com.alnemex.android.core.NativeWalletMaterial
import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.wallet.balance.WalletBalanceCacheStorage
import com.alnemex.android.wallet.communication.WalletCommunicationAddressAvailability
import com.alnemex.android.wallet.communication.WalletCommunicationBudgetDependencies
import com.alnemex.android.wallet.communication.WalletCommunicationBudgetEvaluator
import com.alnemex.android.wallet.communication.WalletCommunicationBudgetFailureCode
import com.alnemex.android.wallet.communication.WalletCommunicationBudgetPolicy
import com.alnemex.android.wallet.communication.WalletCommunicationBudgetResult
import com.alnemex.android.wallet.communication.WalletCommunicationRuntimeException
import com.alnemex.android.wallet.communication.WalletCommunicationRuntimeFailure
import com.alnemex.android.wallet.identity.OutboundWalletIdentitySurfaceBinding
import com.alnemex.android.wallet.identity.WalletIdentityIntegration
import com.alnemex.android.wallet.identity.WalletIdentityIntegrationException
import com.alnemex.android.wallet.identity.WalletIdentityIntegrationFailure
import com.alnemex.android.wallet.identity.WalletIdentitySurfaceBindingMode
import com.alnemex.android.wallet.kns.WalletKnsRecoveryRouteValidator

class WalletRepository(
    private val store: SecureWalletStore,
    private val communicationBalanceStorage: WalletBalanceCacheStorage? = null,
) : WalletKnsRecoveryRouteValidator {

    private suspend fun walletV2ChatSenderSelection(
        legacyRoute: WalletAddressRoute,
        preliminary: OutboundWalletIdentitySurfaceBinding,
    ): Pair<WalletAddressRoute, NativeWalletMaterial?> {
        // With the feature disabled the preliminary route is used as is, and the address pool is
        // never consulted.
        if (preliminary.mode == WalletIdentitySurfaceBindingMode.LegacyFeatureDisabled) {
            return Pair(preliminary.route, null)
        }
        // A missing pool context or active record falls back to the legacy route without material.
        val context = existingCommunicationAddressPoolContext() ?: return Pair(legacyRoute, null)
        val record = activeCommunicationIdentityRecord(context) ?: return Pair(legacyRoute, null)
        val (candidateRoute, material) = communicationRoute(WalletAddressSurface.Chat, record, context)
        val binding = WalletIdentityIntegration.outboundBinding(
            surface = WalletAddressSurface.Chat,
            legacyRoute = legacyRoute,
            activeCommunicationRoute = candidateRoute,
            configuration = getWalletV2Configuration(),
        )
        // Any binding other than CommunicationIdentity on exactly the candidate route is a
        // conflict, not a legacy fallback, so the returned material is never paired with a
        // different route.
        if (
            binding.mode != WalletIdentitySurfaceBindingMode.CommunicationIdentity ||
            binding.route != candidateRoute
        ) {
            throw WalletIdentityIntegrationException(WalletIdentityIntegrationFailure.StateConflict)
        }
        return Pair(binding.route, material)
    }

    suspend fun walletV2CommunicationBudget(
        policy: WalletCommunicationBudgetPolicy = WalletCommunicationBudgetPolicy.standard,
    ): WalletCommunicationBudgetResult {
        if (store.isSessionLoggedOut()) return WalletCommunicationBudgetResult.Disabled
        // A throwing load is a failure, but a null wallet just disables the budget.
        val wallet = runCatching { store.load() }.getOrElse {
            return communicationBudgetFailure(WalletCommunicationBudgetFailureCode.SourceUnavailable)
        } ?: return WalletCommunicationBudgetResult.Disabled

        if (!WalletCommunicationAddressAvailability.isEnabled(getWalletV2Configuration(), wallet.coreNetwork())) {
            return WalletCommunicationBudgetResult.Disabled
        }
        // A wallet without root metadata stays in legacy compatibility instead of failing.
        val metadata = runCatching { store.loadWalletRootMetadata(wallet) }.getOrElse {
            return communicationBudgetFailure(WalletCommunicationBudgetFailureCode.SourceUnavailable)
        } ?: return WalletCommunicationBudgetResult.LegacyCompatibility
        val context = CommunicationAddressPoolContext(wallet = wallet, metadata = metadata)
        val record = try {
            activeCommunicationIdentityRecord(context)
        } catch (exception: WalletCommunicationRuntimeException) {
            // A registry conflict means the identity itself is invalid; every other runtime
            // failure counts as an unavailable source.
            if (exception.failure == WalletCommunicationRuntimeFailure.RegistryConflict) {
                return communicationBudgetFailure(WalletCommunicationBudgetFailureCode.InvalidIdentity)
            }
            return communicationBudgetFailure(WalletCommunicationBudgetFailureCode.SourceUnavailable)
        } catch (_: Exception) {
            return communicationBudgetFailure(WalletCommunicationBudgetFailureCode.SourceUnavailable)
        }
        // Without an active identity the budget is evaluated without reading any balance.
        if (record == null) {
            return WalletCommunicationBudgetEvaluator.evaluate(
                configuration = getWalletV2Configuration(),
                network = wallet.coreNetwork(),
                walletRootId = metadata.walletRootId,
                policy = policy,
                dependencies = WalletCommunicationBudgetDependencies(
                    activeIdentityReader = { null },
                    balanceSnapshotReader = { null },
                ),
            )
        }
        // The storage is optional in the constructor, but once an active identity exists its
        // absence is a failure rather than Disabled.
        val source = communicationBalanceStorage
            ?: return communicationBudgetFailure(WalletCommunicationBudgetFailureCode.SourceUnavailable)
        val address = record.address
        // A missing address state gives a null snapshot, which still goes to the evaluator.
        val balanceSnapshot = try {
            source.addressState(
                walletRootId = metadata.walletRootId,
                address = address,
            )?.snapshot
        } catch (_: Exception) {
            return communicationBudgetFailure(WalletCommunicationBudgetFailureCode.SourceUnavailable)
        }
        return WalletCommunicationBudgetEvaluator.evaluate(
            configuration = getWalletV2Configuration(),
            network = wallet.coreNetwork(),
            walletRootId = metadata.walletRootId,
            policy = policy,
            dependencies = WalletCommunicationBudgetDependencies(
                activeIdentityReader = { record },
                balanceSnapshotReader = { requested ->
                    balanceSnapshot?.takeIf { requested == address }
                },
            ),
        )
    }
}
