package com.alnemex.android.wallet

import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.clearWalletScopedData
import com.alnemex.android.wallet.kns.WalletKnsRecoveryRouteValidator

class WalletRepository(
    private val database: AlneMexDatabase,
    private val store: SecureWalletStore,
    private val walletV2ProtectedCapabilityProvider: WalletV2ProtectedCapabilityProvider,
    private val privateReceiveSettingsStore: WalletPrivateReceiveSettingsStore,
    private val walletGuardRuntime: WalletGuardRuntime,
    private val walletV2ExperimentalRuntimeCoordinator: WalletV2ExperimentalRuntimeCoordinator,
    private val walletAddressRegistry: WalletAddressRegistry,
) : WalletKnsRecoveryRouteValidator {

    private suspend fun unlockStoredWalletLegacy(): WalletSummary? {
        val wallet = store.load() ?: return null
        // Wallet-scoped data is cleared on legacy unlock, but trusted peers are kept.
        clearWalletScopedData(database, clearTrustedPeers = false)
        store.setSessionLoggedOutLegacy(false)
        val summary = wallet.toSummary()
        database.walletDao().upsert(summary.toEntity())
        runCatching { synchronizeWalletV2ReceiveRouteMirror() }
        return summary
    }

    private suspend fun unlockStoredWalletGuarded(): WalletSummary? {
        val wallet = loadActiveWalletForRecoveryPreflight()
        if (wallet == null) {
            // The authority is closed even when there is no wallet to unlock.
            walletGuardRuntime.authority.invalidateFailClosed()
            return null
        }
        // The revision from preparing this wallet is the one handed to activatePreparedWalletFresh
        // below, so activation applies to the wallet prepared here.
        val revision = requireAllowed(walletGuardRuntime.prepareExistingWallet(wallet))
        // The authority is closed before the logged-out flag is cleared. It only opens again
        // through the activation step at the end of this method.
        walletGuardRuntime.authority.invalidateFailClosed()
        store.setSessionLoggedOut(false)
        // The room owner is reconciled before the authority is activated, as its name requires.
        requireAllowed(
            reconcileGuardedWalletRoomOwnerBeforeAuthorityActivation(
                database = database,
                store = store,
                runtime = walletGuardRuntime
            )
        )
        val summary = wallet.toSummary()
        database.walletDao().upsert(summary.toEntity())
        requireAllowed(
            walletGuardRuntime.activatePreparedWalletFresh(
                wallet,
                revision
            )
        )
        // A failure while syncing the receive-route mirror is swallowed, so it never fails an
        // unlock that has already succeeded.
        runCatching { synchronizeWalletV2ReceiveRouteMirror() }
        return summary
    }

    fun hasStoredWallet(): Boolean = store.hasWallet()

    fun isWalletLoggedOut(): Boolean = store.isSessionLoggedOut

    fun revealMnemonic(): String? = activeStoredWallet()?.mnemonic

    fun loadStoredWallet(): StoredWallet? = activeStoredWallet()

    internal suspend fun <T> withContactInviteSendSession(
        expectedWallet: WalletSummary,
        operation: suspend (ContactInviteSendSession) -> T
    ): T = walletGuardRuntime.withPinnedWalletOperation {
        operation(ContactInviteSendSession(expectedWallet, this))
    }

    fun walletAddressRoute(
        surface: WalletAddressSurface,
        requestedContext: WalletAddressContext = surface.targetContext
    ): WalletAddressRoute? {
        if (store.isSessionLoggedOut) return null
        val wallet = store.load() ?: return null
        return WalletAddressRouter(wallet).route(surface, requestedContext)
    }

    suspend fun walletV2ReadOnlyOverview(): WalletReadOnlyOverview? {
        val resolution = walletV2ExperimentalRuntimeCoordinator.resolutionForCurrentWallet()
        // The overview is hidden when the foundation is off and protection visibility is not
        // required, or when the session is logged out.
        if ((!getWalletV2Configuration().foundationEnabled && !resolution.protectionVisibilityRequired) ||
            store.isSessionLoggedOut
        ) {
            return null
        }
        val wallet = store.load() ?: return null
        val metadata = store.loadWalletRootMetadata(wallet)
        val registeredAddresses = if (metadata == null) {
            null
        } else {
            walletAddressRegistry.listForRoot(metadata.walletRootId)
        }
        // Without root metadata the overview gets no registered addresses, and the flag reports
        // the missing metadata.
        return WalletReadOnlyOverview.make(
            wallet,
            registeredAddresses ?: emptyList(),
            metadata != null
        )
    }

    internal suspend fun walletV2ProtectedFundsOverview(): WalletV2ProtectedFundsOverview? {
        if (store.isSessionLoggedOut) return null
        val resolution = walletV2ExperimentalRuntimeCoordinator.resolutionForCurrentWallet()
        // One capability that allows ExistingRead is enough to show the overview.
        if (!setOf(
                WalletV2ExperimentalCapability.RecipientLockedPayments,
                WalletV2ExperimentalCapability.ScheduledPayments,
                WalletV2ExperimentalCapability.SavingsRules,
                WalletV2ExperimentalCapability.InactivityRecovery,
                WalletV2ExperimentalCapability.ProgrammableProtection
            ).any { capability ->
                resolution.allows(
                    capability,
                    WalletV2ExperimentalOperation.ExistingRead
                )
            }
        ) {
            return null
        }
        val wallet = store.load() ?: return null
        val metadata = store.loadWalletRootMetadata(wallet) ?: return null
        val provider = walletV2ProtectedCapabilityProvider
            // A provider that does not implement the overview interface yields null.
            as? WalletV2ProtectedFundsOverviewProvider
            ?: return null
        val overview = provider.protectedFundsOverview(metadata.walletRootId)
            ?: return null
        // The active wallet may have changed while the overview was loading.
        val revalidatedWallet = store.load() ?: return null
        val revalidatedMetadata = store.loadWalletRootMetadata(revalidatedWallet)
            ?: return null
        // The overview is returned only if the wallet address (ignoring case) and the root id are
        // unchanged after loading, and the overview is for that same root.
        return overview.takeIf {
            revalidatedWallet.address.equals(wallet.address, ignoreCase = true) &&
                revalidatedMetadata.walletRootId == metadata.walletRootId &&
                it.walletRootId == metadata.walletRootId
        }
    }

    fun walletV2PrivateReceiveSettings(): WalletPrivateReceiveSettings? {
        val wallet = privateAddressWalletIfEnabled() ?: return null
        val value = privateReceiveSettingsStore.value(wallet.address)
        // A missing stored value means off and not explicitly selected.
        return WalletPrivateReceiveSettings(
            newAddressPerRequest = value ?: false,
            explicitlySelected = value != null
        )
    }

    suspend fun setWalletV2NewAddressPerRequest(
        enabled: Boolean
    ): WalletPrivateReceiveSettings? {
        val wallet = privateAddressWalletIfEnabled() ?: return null
        // Address pools are prepared before the enabled setting is written.
        if (enabled) {
            prepareWalletV2PrivateAddressPools()
        }
        // If the value cannot be saved, this throws rather than reporting settings that were never
        // stored.
        if (!privateReceiveSettingsStore.setValue(enabled, wallet.address)) {
            throw WalletPrivateAddressPoolException(
                WalletPrivateAddressPoolFailure.SettingsPersistenceFailed
            )
        }
        return WalletPrivateReceiveSettings(
            newAddressPerRequest = enabled,
            explicitlySelected = true
        )
    }
}
