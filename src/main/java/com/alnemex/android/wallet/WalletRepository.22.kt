package com.alnemex.android.wallet

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.core.NativeWalletMaterial
import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.data.WalletRootMetadata
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.db.clearWalletScopedData
import com.alnemex.android.wallet.communication.WalletCommunicationAddressBranch
import com.alnemex.android.wallet.communication.WalletCommunicationBudgetFailureCode
import com.alnemex.android.wallet.communication.WalletCommunicationBudgetFailureReport
import com.alnemex.android.wallet.communication.WalletCommunicationBudgetResult
import com.alnemex.android.wallet.communication.WalletCommunicationRuntime
import com.alnemex.android.wallet.communication.WalletCommunicationRuntimeException
import com.alnemex.android.wallet.communication.WalletCommunicationRuntimeFailure
import com.alnemex.android.wallet.communication.WalletReceiveRouteMirrorStore
import com.alnemex.android.wallet.kns.WalletKnsRecoveryRouteValidator
import java.util.Locale
import java.util.UUID

class WalletRepository(
    private val database: AlneMexDatabase,
    private val store: SecureWalletStore,
    private val privateReceiveSettingsStore: WalletPrivateReceiveSettingsStore,
    private val walletRootIdGenerator: () -> UUID,
    private val nowMillis: () -> Long,
    private val receiveRouteMirrorStore: WalletReceiveRouteMirrorStore,
    private val walletAddressRegistry: WalletAddressRegistry,
) : WalletKnsRecoveryRouteValidator {
    /**
     * Called with the outgoing wallet's summary before a replacement clears its data; null means
     * no callback.
     */
    private var beforeWalletReplacement: (suspend (WalletSummary) -> Unit)? = null

    /**
     * Only identity-branch records active for identity and not for receive qualify, sorted by
     * index then address so the order is stable.
     */
    private suspend fun activeCommunicationIdentityRecords(context: CommunicationAddressPoolContext): List<WalletAddressEntity> =
        walletAddressRegistry.listForBranch(
            context.root.walletRootId,
            WalletCommunicationAddressBranch.Identity.account,
            WalletCommunicationAddressBranch.Identity.chain,
        ).filter { entity ->
            entity.compartment == "identity" &&
                entity.role == WalletCommunicationAddressBranch.Identity.role &&
                (entity.state == "active" || entity.state == "used") &&
                entity.activeForIdentity &&
                !entity.activeForReceive
        }.sortedWith(compareBy<WalletAddressEntity>({ it.addressIndex }, { it.address }))

    private suspend fun activeCommunicationIdentityRecord(
        context: CommunicationAddressPoolContext,
    ): WalletAddressEntity? {
        val active = activeCommunicationIdentityRecords(context)
        // More than one match is a registry conflict rather than a choice, so a caller never
        // silently picks one of several identities.
        if (active.size > 1) {
            throw WalletCommunicationRuntimeException(WalletCommunicationRuntimeFailure.RegistryConflict)
        }
        return active.firstOrNull()
    }

    private fun communicationIdentityMaterial(
        record: WalletAddressEntity,
        context: CommunicationAddressPoolContext,
        allowedStates: Set<String>,
        expectsActiveIdentity: Boolean,
    ): NativeWalletMaterial {
        val validated = runCatching { WalletAddressRegistry.validated(record) }.getOrNull()
        // The record must come back from WalletAddressRegistry.validated unchanged; a throw or any
        // normalized field counts as a conflict, as does any mismatch with the wallet's root,
        // network or identity branch.
        if (
            validated != record ||
            record.walletRootId != context.root.walletRootId ||
            record.network != context.wallet.network ||
            record.account != WalletCommunicationAddressBranch.Identity.account ||
            record.chain != WalletCommunicationAddressBranch.Identity.chain ||
            record.compartment != "identity" ||
            record.role != WalletCommunicationAddressBranch.Identity.role ||
            record.state !in allowedStates ||
            record.activeForIdentity != expectsActiveIdentity ||
            record.activeForReceive ||
            record.exposedToContacts
        ) {
            throw WalletCommunicationRuntimeException(WalletCommunicationRuntimeFailure.RegistryConflict)
        }
        val material = NativeAlneMexCore.deriveWalletMaterialAtPath(
            context.wallet.mnemonic,
            context.wallet.coreNetwork(),
            record.account,
            record.chain,
            record.addressIndex,
        )
        val storedPublicKey = decodeCanonicalHex(record.publicKeyHex)
        val storedAddress = KaspaAddress.decode(record.address)
        // Any network other than mainnet is expected to carry the "kaspatest" prefix.
        val expectedPrefix = if (record.network == CoreNetwork.Mainnet.wireName) "kaspa" else "kaspatest"
        // The stored address and key must equal what the mnemonic derives at the same path, the
        // key must be 32 bytes, and the address must be a PubKey address whose payload is that
        // same key.
        if (
            material.address.trim().lowercase(Locale.US) != record.address ||
            material.publicKeyHex.trim().lowercase(Locale.US) != record.publicKeyHex ||
            storedPublicKey == null ||
            storedPublicKey.size != 32 ||
            storedAddress == null ||
            storedAddress.type != KaspaAddressType.PubKey ||
            storedAddress.hrp != expectedPrefix ||
            !storedAddress.payload.contentEquals(storedPublicKey)
        ) {
            throw WalletCommunicationRuntimeException(WalletCommunicationRuntimeFailure.DerivationMismatch)
        }
        return material
    }

    private fun communicationRoute(
        surface: WalletAddressSurface,
        record: WalletAddressEntity,
        context: CommunicationAddressPoolContext,
    ): Pair<WalletAddressRoute, NativeWalletMaterial> {
        val material = NativeAlneMexCore.deriveWalletMaterialAtPath(
            context.wallet.mnemonic,
            context.wallet.coreNetwork(),
            record.account,
            record.chain,
            record.addressIndex,
        )
        return WalletCommunicationRuntime.route(surface, record, material) to material
    }

    private fun communicationBudgetFailure(
        code: WalletCommunicationBudgetFailureCode,
    ): WalletCommunicationBudgetResult {
        return WalletCommunicationBudgetResult.Failed(
            WalletCommunicationBudgetFailureReport(code),
        )
    }

    // Lowercase hex only, exactly expectedBytes bytes long.
    private fun isCanonicalHex(value: String, expectedBytes: Int): Boolean =
        value.length == expectedBytes * 2 && value.all { it in '0'..'9' || it in 'a'..'f' }

    private fun decodeCanonicalHex(value: String): ByteArray? {
        // Odd lengths and uppercase digits are rejected, so only the lowercase form written by the
        // registry decodes.
        if (value.length % 2 != 0 || !value.all { it in '0'..'9' || it in 'a'..'f' }) return null
        return runCatching {
            ByteArray(value.length / 2) { index ->
                value.substring(index * 2, index * 2 + 2).toInt(16).toByte()
            }
        }.getOrNull()
    }

    private suspend fun persistMnemonicLegacy(
        mnemonic: String,
        network: CoreNetwork,
        registersNewWalletDefaults: Boolean,
    ): CreatedWallet {
        val material = NativeAlneMexCore.deriveWalletMaterial(mnemonic, network)

        // A restore of a mnemonic already in the archive reactivates that archived wallet, after
        // its material is checked to match exactly, instead of overwriting it.
        if (!registersNewWalletDefaults) {
            val archived = store.loadArchivedWallet(material.address)
            if (archived != null) {
                requireExactArchivedWalletMaterial(archived, mnemonic, network, material)
                val summary = activateSavedWalletLegacy(archived.address)
                return CreatedWallet(summary, archived.mnemonic)
            }
        }

        // The previous wallet is loaded before anything is cleared so the replacement hook still
        // sees its summary before wallet-scoped data is wiped.
        val previousWallet = store.load()
        receiveRouteMirrorStore.clear()
        previousWallet?.let { beforeWalletReplacement?.invoke(it.toSummary()) }
        database.clearWalletScopedData(false)
        val wallet = StoredWallet(
            mnemonic,
            material.privateKeyHex,
            material.publicKeyHex,
            material.address,
            network.wireName,
            nowMillis(),
        )
        store.saveLegacy(wallet)
        store.saveArchivedWalletLegacy(wallet)
        val summary = wallet.toSummary()
        database.walletDao().upsert(summary.toEntity())
        // Private receive is registered only for newly created wallets and only while the V2
        // configuration enables it.
        if (registersNewWalletDefaults && getWalletV2Configuration().privateReceiveEnabled) {
            privateReceiveSettingsStore.registerNewWallet(wallet.address)
        }
        // A failed mirror sync does not fail wallet creation; the wallet is already saved at this
        // point.
        runCatching { synchronizeWalletV2ReceiveRouteMirror() }
        return CreatedWallet(summary, mnemonic)
    }

    /**
     * An existing root id is kept; the generator and clock are called only when no metadata is
     * stored yet.
     */
    private fun ensureWalletRootMetadata(wallet: StoredWallet): WalletRootMetadata =
        store.loadWalletRootMetadata(wallet)
            ?: store.loadOrCreateWalletRootMetadata(
                wallet,
                WalletRootMetadata.create(
                    wallet,
                    walletRootIdGenerator(),
                    nowMillis(),
                ),
            )

    private fun walletV2DiscoveryClassification(
        account: Int,
        chain: Int,
        index: Int,
    ): Pair<String, String> = when (account) {
        // Only account 0, chain 0, index 0 is plain "legacy". For example (1, 1, 5) gives
        // payments/payment_change, and any account other than 0 to 3 falls into recovery.
        0 -> if (chain == 0 && index == 0) "legacy" to "legacy" else "legacy" to if (chain == 0) "legacy_receive" else "legacy_change"
        1 -> "payments" to if (chain == 0) "payment_receive" else "payment_change"
        2 -> "identity" to if (chain == 0) "identity_receive" else "identity_change"
        3 -> "savings" to if (chain == 0) "savings_receive" else "savings_change"
        else -> "recovery" to if (chain == 0) "recovery_receive" else "recovery_reserved"
    }

    /**
     * Every wire name except testnet's maps to Mainnet.
     */
    private fun StoredWallet.coreNetwork(): CoreNetwork =
        if (network == CoreNetwork.Testnet.wireName) CoreNetwork.Testnet else CoreNetwork.Mainnet

}
