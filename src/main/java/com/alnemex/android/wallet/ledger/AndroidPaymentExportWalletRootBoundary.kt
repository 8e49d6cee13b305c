/*
 * Builds a payment-export binding for the current wallet root and signs ownership authorizations
 * against it. loadSnapshot checks, in order, the session, the stored wallet, the root metadata,
 * the runtime capability, the configuration and network visibility. It then merges registry
 * addresses with the wallet's own address into a sorted binding. loadBinding exposes that binding.
 * signBoundAuthorization rebuilds the snapshot on every call, checks the authorization and message
 * against it, then signs with a derived or stored key.
 */
package com.alnemex.android.wallet.ledger

import android.content.Context
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.core.NativeWalletMaterial
import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.data.WalletRootMetadata
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.wallet.KaspaNetwork
import com.alnemex.android.wallet.WalletAddressRegistry
import com.alnemex.android.wallet.WalletV2ExperimentalCapability
import com.alnemex.android.wallet.WalletV2ExperimentalOperation
import com.alnemex.android.wallet.WalletV2ExperimentalPresentationRuntime
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import java.util.Locale

/**
 * runtimeAllowsRoot defaults to asking the presentation runtime whether PaymentRecordsExport may
 * run the Export operation for the given root; the deriver and signer wrap the native core calls
 * so they can be replaced.
 */
internal class AndroidPaymentExportWalletRootBoundary(
    context: Context,
    private val configuration: WalletV2FeatureConfiguration,
    private val runtimeAllowsRoot: (String) -> Boolean = { walletRootId ->
        WalletV2ExperimentalPresentationRuntime
            .resolutionForWalletRoot(walletRootId)
            .allows(
                capability = WalletV2ExperimentalCapability.PaymentRecordsExport,
                operation = WalletV2ExperimentalOperation.Export,
            )
    },
    database: AlneMexDatabase = AlneMexDatabaseProvider.get(context),
    private val walletStore: SecureWalletStore = SecureWalletStore(context),
    private val materialDeriver: PaymentExportPathMaterialDeriver = PaymentExportPathMaterialDeriver(
        NativeAlneMexCore::deriveWalletMaterialAtPath,
    ),
    private val personalMessageSigner: PaymentExportPersonalMessageSigner = PaymentExportPersonalMessageSigner(
        NativeAlneMexCore::signKaspaPersonalMessage,
    ),
) : PaymentExportWalletRootBoundary {
    private val addressRegistry = WalletAddressRegistry(database)

    // Returns null whenever any gate in loadSnapshot fails; callers never see a partial binding.
    override suspend fun loadBinding(): PaymentExportWalletRootBinding? = loadSnapshot()?.binding

    override suspend fun signBoundAuthorization(
        authorization: PaymentExportOwnershipAuthorization,
        message: String,
    ): String {
        // The snapshot is reloaded here rather than reused, so a logout or configuration change
        // since loadBinding ends in BindingMismatch instead of a signature.
        val snapshot = loadSnapshot()
            ?: throw PaymentExportOwnershipException(PaymentExportOwnershipFailureCode.BindingMismatch)
        // The authorization must name exactly one bound address of the current root.
        val address = snapshot.binding.addresses.singleOrNull { candidate ->
            candidate.address == authorization.address &&
                candidate.publicKeyHex == authorization.publicKeyHex &&
                candidate.derivationSchemeVersion == authorization.derivationSchemeVersion &&
                candidate.account == authorization.account &&
                candidate.chain == authorization.chain &&
                candidate.index == authorization.index
        } ?: throw PaymentExportOwnershipException(PaymentExportOwnershipFailureCode.BindingMismatch)
        // A failure while building the canonical message becomes null, and null never equals the
        // non-null message, so the check below rejects it.
        val expectedMessage = runCatching {
            PaymentExportOwnershipCanonical.signingMessage(
                authorization.scopeId,
                authorization.documentSha256,
                authorization.proofSetSha256,
                authorization.format,
                authorization.network,
                authorization.address,
            )
        }.getOrNull()
        val expectedCommitment = runCatching {
            PaymentExportOwnershipCanonical.addressCommitment(address.address, snapshot.binding.network)
        }.getOrNull()
        // The caller's message must equal the canonical text rebuilt from the authorization's own
        // fields, so only that exact text can reach the signer.
        if (
            authorization.walletRootId != snapshot.root.walletRootId ||
            authorization.network != snapshot.binding.network ||
            authorization.derivationSchemeVersion != snapshot.root.derivationSchemeVersion ||
            authorization.addressCommitment != expectedCommitment ||
            expectedMessage != message
        ) {
            throw PaymentExportOwnershipException(PaymentExportOwnershipFailureCode.BindingMismatch)
        }
        // Wallets without a mnemonic only hold the single key at path 0/0/0.
        val material = when {
            snapshot.wallet.mnemonic.isNotBlank() -> materialDeriver.derive(
                mnemonic = snapshot.wallet.mnemonic,
                network = snapshot.coreNetwork,
                account = address.account,
                chain = address.chain,
                index = address.index,
            )
            // A wallet without a mnemonic only covers 0/0/0 with its stored address and key; for
            // example index 1 on such a wallet throws here.
            address.account != 0 || address.chain != 0 || address.index != 0 ||
                !snapshot.wallet.address.equals(address.address, ignoreCase = true) ||
                !snapshot.wallet.publicKeyHex.equals(address.publicKeyHex, ignoreCase = true) ->
                throw PaymentExportOwnershipException(PaymentExportOwnershipFailureCode.BindingMismatch)
            else -> NativeWalletMaterial(
                privateKeyHex = snapshot.wallet.privateKeyHex,
                publicKeyHex = snapshot.wallet.publicKeyHex,
                address = snapshot.wallet.address,
            )
        }
        // Derived or stored material is compared again, ignoring case, so a derivation that yields
        // a different key than the registry recorded never signs.
        if (
            !material.address.equals(address.address, ignoreCase = true) ||
            !material.publicKeyHex.equals(address.publicKeyHex, ignoreCase = true)
        ) {
            throw PaymentExportOwnershipException(PaymentExportOwnershipFailureCode.BindingMismatch)
        }
        // The private key leaves this method only through the signer and is not returned.
        return personalMessageSigner.sign(material.privateKeyHex, message)
    }

    // Keeps the wallet, root and binding from one load together, so signing checks against the
    // same state that produced the binding.
    private data class Snapshot(
        val wallet: StoredWallet,
        val root: WalletRootMetadata,
        val coreNetwork: CoreNetwork,
        val binding: PaymentExportWalletRootBinding,
    )

    // Every failure, including exceptions caught by runCatching, returns null rather than
    // throwing, which turns any unavailable state into "no binding".
    private suspend fun loadSnapshot(): Snapshot? {
        if (walletStore.isSessionLoggedOut()) return null
        val wallet = runCatching { walletStore.load() }.getOrNull() ?: return null
        val root = runCatching {
            walletStore.loadWalletRootMetadata(wallet)?.validatedFor(wallet)
        }.getOrNull() ?: return null
        if (
            !runtimeAllowsRoot(root.walletRootId) ||
            !PaymentExportProductEntryAvailability.isConfigured(configuration)
        ) return null
        /**
         * The stored network string is trimmed and lowercased with Locale.US before matching a
         * wire name; any other value yields no binding.
         */
        val coreNetwork = when (wallet.network.trim().lowercase(Locale.US)) {
            CoreNetwork.Testnet.wireName -> CoreNetwork.Testnet
            CoreNetwork.Mainnet.wireName -> CoreNetwork.Mainnet
            else -> return null
        }
        /**
         * Maps the core network onto the Kaspa network that the availability and address checks
         * use.
         */
        val kaspaNetwork = when (coreNetwork) {
            CoreNetwork.Mainnet -> KaspaNetwork.Mainnet
            CoreNetwork.Testnet -> KaspaNetwork.Testnet
        }
        if (!PaymentExportProductEntryAvailability.isVisible(configuration, kaspaNetwork)) return null
        /**
         * A registry read failure drops the whole binding instead of returning a partial address
         * list.
         */
        val registryRecords = runCatching { addressRegistry.listForRoot(root.walletRootId) }
            .getOrNull() ?: return null
        // Include the stored wallet's own address when the registry does not list it yet.
        val records = registryRecords
            .let { candidates ->
                if (candidates.any { it.address.equals(wallet.address, ignoreCase = true) }) {
                    candidates
                } else {
                    // If the legacy record for the wallet's own address cannot be built, the whole
                    // snapshot is null.
                    candidates + (runCatching {
                        WalletAddressRegistry.legacyRecord(wallet, root)
                    }.getOrNull() ?: return null)
                }
            }
        /**
         * Invalid records are dropped. distinctBy keeps the first record for each exact address
         * string. Sorting by account, chain, index and then address gives a stable order, for
         * example 0/0/1 before 0/1/0.
         */
        val addresses = records.mapNotNull { record ->
            record.toPaymentExportBoundAddress(root, kaspaNetwork)
        }.distinctBy { it.address }.sortedWith(
            compareBy<PaymentExportBoundAddress>(
                PaymentExportBoundAddress::account,
                PaymentExportBoundAddress::chain,
                PaymentExportBoundAddress::index,
                PaymentExportBoundAddress::address,
            ),
        )
        return Snapshot(
            wallet = wallet,
            root = root,
            coreNetwork = coreNetwork,
            binding = PaymentExportWalletRootBinding(
                walletRootId = root.walletRootId,
                network = kaspaNetwork,
                addresses = addresses,
            ),
        )
    }

    // Returns null unless the record passes registry validation and matches the root's id and
    // scheme version and the network. It also checks that its stored public key equals the key
    // recomputed from its address.
    private fun WalletAddressEntity.toPaymentExportBoundAddress(
        root: WalletRootMetadata,
        network: KaspaNetwork,
    ): PaymentExportBoundAddress? {
        val valid = runCatching { WalletAddressRegistry.validated(this) }.getOrNull() ?: return null
        val publicKey = runCatching {
            PaymentExportOwnershipCanonical.publicKeyHex(valid.address, network)
        }.getOrNull() ?: return null
        if (
            valid.walletRootId != root.walletRootId ||
            valid.network != network.name.lowercase(Locale.US) ||
            valid.derivationSchemeVersion != root.derivationSchemeVersion ||
            valid.publicKeyHex != publicKey
        ) {
            return null
        }
        // The registry field addressIndex becomes index here, and authorizations are matched
        // against that field.
        return PaymentExportBoundAddress(
            address = valid.address,
            publicKeyHex = valid.publicKeyHex,
            derivationSchemeVersion = valid.derivationSchemeVersion,
            account = valid.account,
            chain = valid.chain,
            index = valid.addressIndex,
        )
    }
}
