package com.alnemex.android.wallet

import android.content.Context
import androidx.room.withTransaction
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.core.NativeWalletMaterial
import com.alnemex.android.data.SecureWalletRevisionPreflightException
import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.db.DirectInviteD6ClearPolicy
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.WalletEntity
import com.alnemex.android.db.clearWalletScopedData
import com.alnemex.android.growth.DirectInviteRecoveryV3IngressClassification
import com.alnemex.android.growth.DirectInviteRecoveryV3InitialIngressOpenPrimitive
import com.alnemex.android.growth.DirectInviteRecoveryV3InitialIngressOpenResult
import com.alnemex.android.growth.DirectInviteRecoveryV3KasiaOpenIntent
import com.alnemex.android.growth.DirectInviteRecoveryV3WalletOwnedKasiaOpenPrimitive
import com.alnemex.android.growth.DirectInviteRecoveryV3WalletOwnedKasiaOpenResult
import com.alnemex.android.wallet.communication.WalletReceiveRouteMirrorStore
import com.alnemex.android.wallet.kns.WalletKnsRecoveryRouteValidator
import java.util.Locale

class WalletRepository internal constructor(
    private val context: Context,
    private val database: AlneMexDatabase,
    private val store: SecureWalletStore,
    private val indexerClient: KaspaIndexerClient,
    private val kaspaSocketClient: PublicKaspaSocketClient,
    private val buyQuoteClient: HackerMateWalletBuyQuoteClient,
    private val walletDeletionNetworkExecutor: WalletDeletionNetworkExecutor,
    private val directInviteD6RefreshTransitionStore: DirectInviteD6RefreshTransitionStore,
    private val nowMillis: () -> Long,
    private val recoveryScanner: WalletBeamRecoveryScanningCapability,
    private val isWalletV2WarmOnlyBackgroundSyncEnabled: () -> Boolean,
    private val publicKaspaSocketRetryPolicy: PublicKaspaSocketRetryPolicy,
    private val kickKaspaSocketMonitorForForeground: () -> Unit,
    private val publicKaspaSocketReconnectExecutor: java.util.concurrent.Executor
) : WalletKnsRecoveryRouteValidator {
    private var beforeWalletReplacement: (suspend (WalletSummary) -> Unit)? = null
    private val privateReceiveSettingsStore = WalletPrivateReceiveSettingsStore(context.applicationContext)
    private val receiveRouteMirrorStore = WalletReceiveRouteMirrorStore()
    private val walletGuardRuntime = WalletGuardRuntime(
        serviceSeam = WalletGuardServiceSeam(
            context = context.applicationContext
        )
    )

    private suspend fun persistMnemonicGuarded(
        mnemonic: String,
        network: CoreNetwork,
        registersNewWalletDefaults: Boolean
    ): CreatedWallet {
        val walletMaterial = NativeAlneMexCore.deriveWalletMaterial(
            mnemonic = mnemonic,
            network = network
        )
        // Only the recovery path (registersNewWalletDefaults false) looks for an archived wallet
        // at the derived address.
        val archivedWallet = if (registersNewWalletDefaults) {
            null
        } else {
            loadArchivedWalletForRecoveryPreflight(walletMaterial.address)
        }
        if (archivedWallet != null) {
            // An archived wallet is reused only when all of its material matches exactly. A
            // mismatch invalidates the guard authority and surfaces as InvalidIdentity, not as the
            // raw IllegalStateException.
            try {
                requireExactArchivedWalletMaterial(
                    archived = archivedWallet,
                    mnemonic = mnemonic,
                    network = network,
                    material = walletMaterial
                )
            } catch (error: IllegalStateException) {
                walletGuardRuntime.authority.invalidateFailClosed()
                throw WalletGuardLifecycleException(WalletGuardRejection.InvalidIdentity)
            }
            val restoredSummary = activateSavedWalletGuarded(archivedWallet.address)
            // The archived mnemonic is returned rather than the caller's spelling of it.
            return CreatedWallet(wallet = restoredSummary, mnemonic = archivedWallet.mnemonic)
        }
        val preparedRevision = walletGuardRuntime.prepareNewWalletRevision(
            normalizedNetwork = network.wireName,
            expectedAddress = walletMaterial.address,
            expectedPublicKeyHex = walletMaterial.publicKeyHex,
            observedAtMillis = nowMillis().coerceAtLeast(1L)
        ).requireAllowed()
        // A revision preflight failure here aborts before any local state is cleared.
        val previousWallet = loadActiveWalletForRecoveryPreflight()
        // The mirror is cleared before the replacement hook runs, so the hook never sees routes
        // from the outgoing wallet.
        receiveRouteMirrorStore.clear()
        previousWallet?.let { activeWallet ->
            beforeWalletReplacement?.invoke(activeWallet.toSummary())
        }
        val wallet = StoredWallet(
            mnemonic = mnemonic,
            privateKeyHex = walletMaterial.privateKeyHex,
            publicKeyHex = preparedRevision.identity.publicKeyHex,
            address = preparedRevision.identity.address,
            network = network.wireName,
            walletRevision = preparedRevision.walletRevision
        )
        val d6ClearPolicy = DirectInviteD6WalletTransitionPolicy.forReplacement(
            previousWallet = previousWallet,
            nextWallet = wallet
        )
        replaceGuardedWalletLocalScope(
            activeWallet = previousWallet,
            targetWallet = wallet,
            directInviteD6Policy = d6ClearPolicy
        )
        val walletSummary = wallet.toSummary()
        // The prepared revision is activated only after the database and secure store both hold
        // the new wallet.
        walletGuardRuntime.activatePreparedWalletFresh(wallet, preparedRevision).requireAllowed()
        if (registersNewWalletDefaults && getWalletV2Configuration().privateReceiveEnabled) {
            privateReceiveSettingsStore.registerNewWallet(wallet.address)
        }
        // Mirror sync failures are ignored because the wallet is already persisted and activated
        // at this point.
        runCatching { synchronizeWalletV2ReceiveRouteMirror() }
        return CreatedWallet(
            wallet = walletSummary,
            mnemonic = mnemonic
        )
    }

    private fun requireExactArchivedWalletMaterial(
        archived: StoredWallet,
        mnemonic: String,
        network: CoreNetwork,
        material: NativeWalletMaterial
    ) {
        // Mnemonics are compared after normalization, the network must match exactly, and address
        // and keys match trimmed and case-insensitively, so "ABCD " equals "abcd".
        check(
            normalizeMnemonic(archived.mnemonic) == normalizeMnemonic(mnemonic) &&
                archived.network == network.wireName &&
                archived.address.trim().equals(material.address.trim(), ignoreCase = true) &&
                archived.publicKeyHex.trim().equals(material.publicKeyHex.trim(), ignoreCase = true) &&
                archived.privateKeyHex.trim().equals(material.privateKeyHex.trim(), ignoreCase = true)
        ) { "archived_wallet_material_mismatch" }
    }

    private suspend fun replaceGuardedWalletLocalScope(
        activeWallet: StoredWallet?,
        targetWallet: StoredWallet,
        directInviteD6Policy: DirectInviteD6ClearPolicy
    ) {
        // Only RemoveCompleteTuple is accepted; any other policy throws IllegalArgumentException
        // before the guard or the database is touched.
        require(directInviteD6Policy == DirectInviteD6ClearPolicy.RemoveCompleteTuple)
        try {
            if (activeWallet != null) {
                walletGuardRuntime.deactivateForWalletReplacement(
                    expectedWallet = activeWallet,
                    sessionExplicitlyLoggedOut = store.isSessionLoggedOut()
                ).requireAllowed()
            } else {
                walletGuardRuntime.authority.invalidateFailClosed()
            }
            // The clear and the upsert share one transaction, so the database never keeps wiped
            // data without the new wallet row, or the reverse.
            database.withTransaction {
                database.clearWalletScopedData(
                    syncWalletV2SourceState = false,
                    clearDirectInviteD6 = directInviteD6Policy
                )
                database.walletDao().upsert(targetWallet.toSummary().toEntity())
            }
        } catch (error: Throwable) {
            // Any failure while deactivating or clearing leaves the guard authority invalidated
            // before the error is rethrown.
            walletGuardRuntime.authority.invalidateFailClosed()
            throw error
        }
        // The secure store is written only after the database commit. If this write fails, the new
        // row is already committed and the guard authority is left invalidated.
        try {
            store.saveActiveAndArchived(targetWallet)
        } catch (error: Throwable) {
            walletGuardRuntime.authority.invalidateFailClosed()
            throw error
        }
    }

    /**
     * A logged-out session reports no active wallet even when one is stored.
     */
    private fun activeStoredWallet(): StoredWallet? = store.load()?.takeUnless { store.isSessionLoggedOut() }

    private fun StoredWallet.toSummary(): WalletSummary = WalletSummary(
        address = address,
        publicKeyHex = publicKeyHex,
        network = coreNetwork(),
        createdAtMillis = createdAtMillis
    )

    /**
     * A preflight exception invalidates the guard authority and is mapped to InvalidRevision.
     */
    private fun loadActiveWalletForRecoveryPreflight(): StoredWallet? =
        try {
            store.loadForRecoveryRevisionPreflight()
        } catch (error: SecureWalletRevisionPreflightException) {
            walletGuardRuntime.authority.invalidateFailClosed()
            throw WalletGuardLifecycleException(WalletGuardRejection.InvalidRevision)
        }

    private fun loadArchivedWalletForRecoveryPreflight(address: String): StoredWallet? =
        try {
            store.loadArchivedWalletForRecoveryRevisionPreflight(address)
        } catch (error: SecureWalletRevisionPreflightException) {
            walletGuardRuntime.authority.invalidateFailClosed()
            throw WalletGuardLifecycleException(WalletGuardRejection.InvalidRevision)
        }

    private fun WalletSummary.toEntity(): WalletEntity = WalletEntity(
        address = address,
        publicKeyHex = publicKeyHex,
        network = network.wireName,
        createdAtMillis = createdAtMillis
    )

    /**
     * "  Abandon\tABOUT " becomes "abandon about". Locale.ROOT keeps lowercasing independent of
     * the device locale.
     */
    private fun normalizeMnemonic(mnemonic: String): String =
        mnemonic.trim().lowercase(Locale.ROOT).split(Regex("\\s+")).filter { it.isNotBlank() }.joinToString(" ")

    /**
     * A guard rejection becomes a WalletGuardLifecycleException that carries the rejection reason.
     */
    private fun <T> WalletGuardResult<T>.requireAllowed(): T = when (this) {
        is WalletGuardResult.Allowed -> value
        is WalletGuardResult.GuardRejected -> throw WalletGuardLifecycleException(reason)
    }

    /**
     * Exposes the repository's ingress open through the growth primitive interface, bound to this
     * repository instance.
     */
    private inner class DirectInviteRecoveryV3InitialIngressOpenAdapter :
        DirectInviteRecoveryV3InitialIngressOpenPrimitive {
        override fun open(
            expectedHandle: ActiveWalletGuardHandle,
            candidate: DirectInviteRecoveryV3IngressClassification.DirectIntercepted
        ): DirectInviteRecoveryV3InitialIngressOpenResult =
            openDirectInviteRecoveryV3InitialIngress(expectedHandle, candidate)
    }

    private inner class DirectInviteRecoveryV3WalletOwnedKasiaOpenAdapter :
        DirectInviteRecoveryV3WalletOwnedKasiaOpenPrimitive {
        override fun decryptUtf8Hex(
            expectedHandle: ActiveWalletGuardHandle,
            intent: DirectInviteRecoveryV3KasiaOpenIntent,
            encryptedHex: String
        ): DirectInviteRecoveryV3WalletOwnedKasiaOpenResult =
            openDirectInviteRecoveryV3Kasia(expectedHandle, intent, encryptedHex)
    }

}
