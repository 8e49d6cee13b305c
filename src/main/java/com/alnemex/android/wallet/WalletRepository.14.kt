package com.alnemex.android.wallet

import android.content.Context
import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.data.WalletRootMetadata
import com.alnemex.android.wallet.identity.WalletIdentityBackupOwnershipRuntime
import com.alnemex.android.wallet.kns.WalletKnsRecoveryRouteValidator

class WalletRepository private constructor(
    private val store: SecureWalletStore,
    private val privateReceiveSettingsStore: WalletPrivateReceiveSettingsStore,
    internal val walletGuardRuntime: WalletGuardRuntime,
    private val appContext: Context,
    internal val walletAddressRegistry: WalletAddressRegistry,
) : WalletKnsRecoveryRouteValidator {
    private suspend fun deleteSavedWalletLegacy(address: String) {
        // Deleting the active wallet goes through the full wallet deletion.
        val current = store.load()
        // Addresses match after trimming and ignoring case, so " ABC" matches "abc". No loaded
        // wallet counts as no match.
        if (current?.address?.trim()?.equals(address.trim(), ignoreCase = true) == true) {
            deleteWalletLegacy()
            return
        }
        // Lookup failures become null, so the delete still runs but ownership and registry cleanup
        // for the root are skipped.
        val wallet = runCatching { store.loadArchivedWallet(address) }.getOrNull()
        val walletRoot = wallet?.let { runCatching { store.loadWalletRootMetadata(it) }.getOrNull() }
        deleteSecureWalletWithIdentityOwnershipCompensation(walletRoot) {
            store.deleteArchivedWalletLegacy(address)
        }
        // Reached only when the secure delete did not throw. Registry and settings cleanup
        // failures are swallowed so they cannot fail the deletion.
        walletRoot?.let { runCatching { walletAddressRegistry.deleteForRoot(it.walletRootId) } }
        runCatching { privateReceiveSettingsStore.remove(address) }
    }

    private suspend fun deleteSavedWalletGuarded(address: String) {
        // Deleting the active wallet goes through the full wallet deletion.
        val current = loadActiveWalletForRecoveryPreflight()
        if (current?.address?.trim()?.equals(address.trim(), ignoreCase = true) == true) {
            deleteWalletGuarded()
            return
        }
        val wallet = runCatching { store.loadArchivedWallet(address) }.getOrNull()
        val walletRoot = wallet?.let { runCatching { store.loadWalletRootMetadata(it) }.getOrNull() }
        deleteSecureWalletWithIdentityOwnershipCompensation(walletRoot) {
            store.deleteArchivedWallet(address)
        }
        walletRoot?.let { runCatching { walletAddressRegistry.deleteForRoot(it.walletRootId) } }
        runCatching { privateReceiveSettingsStore.remove(address) }
    }

    /**
     * Removes the root's identity-backup ownership before the secure delete, so a thrown delete
     * can be rolled back. With a null root, nothing is removed or restored.
     */
    private suspend fun deleteSecureWalletWithIdentityOwnershipCompensation(
        walletRoot: WalletRootMetadata?,
        deleteSecureWallet: () -> Unit,
    ) {
        val ownershipCompensation = walletRoot?.let {
            WalletIdentityBackupOwnershipRuntime.removeRoot(
                appContext = appContext,
                walletRootId = it.walletRootId,
            )
        }
        try {
            deleteSecureWallet()
        } catch (error: Throwable) {
            // Restore the removed identity-backup ownership when the secure wallet could not be deleted.
            if (ownershipCompensation != null) {
                // A failing compensation must not hide the delete failure, so its error is
                // attached as suppressed and the original error is still rethrown.
                runCatching {
                    WalletIdentityBackupOwnershipRuntime.compensate(
                        appContext,
                        ownershipCompensation,
                    )
                }.onFailure { compensationError ->
                    error.addSuppressed(compensationError)
                }
            }
            throw error
        }
    }

    internal fun appContextForDiagnostics(): Context = appContext

    internal fun walletGuardRuntimeForTesting(): WalletGuardRuntime = walletGuardRuntime

    internal fun directInviteRecoveryV3CurrentHandle(): ActiveWalletGuardHandle =
        walletGuardRuntime.authority.currentHandle()
}
