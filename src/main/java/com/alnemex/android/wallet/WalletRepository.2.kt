package com.alnemex.android.wallet

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.clearWalletScopedData
import com.alnemex.android.wallet.communication.WalletReceiveRouteMirrorStore
import com.alnemex.android.wallet.kns.WalletKnsRecoveryRouteValidator

class WalletRepository(
    private val database: AlneMexDatabase,
    private val store: SecureWalletStore,
    private val privateReceiveSettingsStore: WalletPrivateReceiveSettingsStore,
    private val receiveRouteMirrorStore: WalletReceiveRouteMirrorStore,
    private val walletGuardRuntime: WalletGuardRuntime,
    private val walletAddressRegistry: WalletAddressRegistry,
) : WalletKnsRecoveryRouteValidator {

    private var beforeWalletReplacement: (suspend (WalletSummary) -> Unit)? = null

    suspend fun loadWallet(): WalletSummary? =
        withWalletV2ExperimentalRuntimeLifecycle {
            walletGuardRuntime.withSafetyLifecycleTransition(
                ::loadWalletLegacy,
                ::loadWalletGuarded,
            )
        }

    private suspend fun loadWalletLegacy(): WalletSummary? {
            val wallet = store.load()
            // A logged-out session counts as no wallet. Mirror and wallet-scoped data are wiped
            // and nothing is cached.
            return if (wallet == null || store.isSessionLoggedOut()) {
                receiveRouteMirrorStore.clear()
                database.clearWalletScopedData(false)
                null
            } else {
                wallet.toSummary().also { database.walletDao().upsert(it.toEntity()) }
            }
        }

    private suspend fun loadWalletGuarded(): WalletSummary? {
        val wallet = reconcileGuardedWalletRoomOwnerBeforeAuthorityActivation(
            database,
            store,
            walletGuardRuntime,
        ).requireAllowed()
        return if (wallet != null) {
            // Logged out here keeps the Room row. Only the authority is invalidated and the mirror
            // cleared.
            if (store.isSessionLoggedOut()) {
                walletGuardRuntime.authority.invalidateFailClosed()
                receiveRouteMirrorStore.clear()
                null
            } else {
                // The guard must allow the existing wallet before its summary is written to Room.
                walletGuardRuntime.ensureExistingWallet(wallet).requireAllowed()
                wallet.toSummary().also { database.walletDao().upsert(it.toEntity()) }
            }
        } else {
            // With no wallet, only the wallet table is cleared, not all wallet-scoped data.
            walletGuardRuntime.authority.invalidateFailClosed()
            receiveRouteMirrorStore.clear()
            database.walletDao().clear()
            null
        }
    }

    suspend fun createWallet(network: CoreNetwork = CoreNetwork.Mainnet): CreatedWallet? =
        withWalletV2ExperimentalRuntimeLifecycle {
            walletGuardRuntime.withSafetyLifecycleTransition(
                { createWalletLegacy(network) },
                { createWalletGuarded(network) },
            )
        }

    suspend fun importWallet(
        mnemonic: String,
        network: CoreNetwork = CoreNetwork.Mainnet,
    ): CreatedWallet? =
        withWalletV2ExperimentalRuntimeLifecycle {
            walletGuardRuntime.withSafetyLifecycleTransition(
                { importWalletLegacy(mnemonic, network) },
                { importWalletGuarded(mnemonic, network) },
            )
        }

    suspend fun deleteWallet() {
        withWalletV2ExperimentalRuntimeLifecycle {
            walletGuardRuntime.withSafetyLifecycleTransition(
                ::deleteWalletLegacy,
                ::deleteWalletGuarded,
            )
        }
    }

    private suspend fun deleteWalletLegacy() {
        // Cleared before any deletion step, so a throw from the secure-store deletion below still
        // leaves no stale receive route. It is cleared again at the end, after the database wipe.
        receiveRouteMirrorStore.clear()
        val wallet = store.load()
        val walletRoot = wallet?.let { current ->
            runCatching { store.loadWalletRootMetadata(current) }.getOrNull()
        }
        if (wallet == null) {
            store.clearLegacy()
        } else {
            // Runs while the secure wallet still exists, so the hook sees the summary of the
            // wallet about to go.
            beforeWalletReplacement?.invoke(wallet.toSummary())
            deleteSecureWalletWithIdentityOwnershipCompensation(walletRoot) {
                store.deleteArchivedWalletLegacy(wallet.address)
                store.clearLegacy()
            }
            if (walletRoot != null) {
                // Best-effort. Registry and settings failures are swallowed so they never block
                // the database wipe.
                runCatching {
                    walletAddressRegistry.deleteForRoot(walletRoot.walletRootId)
                }
            }
            runCatching {
                privateReceiveSettingsStore.remove(wallet.address)
            }
        }
        database.clearWalletScopedData(false)
        receiveRouteMirrorStore.clear()
    }

}
