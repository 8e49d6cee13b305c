/*
 * Produces the address row for one account/chain/index path during wallet discovery and reserves
 * it in the address registry. The all-zero path reuses the registry's legacy record for the wallet
 * and root. Every other path is derived from the stored mnemonic by the native core and built into
 * a fresh entity. The chosen row is passed to reserveDiscoveryAddress, and because the body is
 * wrapped in run, that call's result is what the function returns.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.data.WalletRootMetadata
import com.alnemex.android.db.WalletAddressEntity
import kotlin.ranges.coerceAtLeast

internal suspend fun WalletRepository.reserveDiscoveryAddressFor(
    account: Int,
    chain: Int,
    addressIndex: Int,
    wallet: StoredWallet,
    root: WalletRootMetadata,
    network: CoreNetwork,
) = run {
    val address =
        if (account == 0 && chain == 0 && addressIndex == 0) {
            WalletAddressRegistry.legacyRecord(wallet, root)
        } else {
            val material = NativeAlneMexCore.deriveWalletMaterialAtPath(
                mnemonic = wallet.mnemonic,
                network = network,
                account = account,
                chain = chain,
                index = addressIndex,
            )
            // first becomes the row's compartment, second its role.
            val classification = walletV2DiscoveryClassification(account, chain, addressIndex)
            // Derived rows start as "reserved", with no activity, label or cluster; createdAt is
            // clamped to at least 0.
            WalletAddressEntity(
                walletRootId = root.walletRootId,
                address = material.address,
                publicKeyHex = material.publicKeyHex,
                network = network.wireName,
                derivationSchemeVersion = root.derivationSchemeVersion,
                account = account,
                chain = chain,
                addressIndex = addressIndex,
                compartment = classification.first,
                role = classification.second,
                label = null,
                state = "reserved",
                clusterId = null,
                createdAtMillis = nowMillis().coerceAtLeast(0L),
                firstSeenAtMillis = null,
                lastUsedAtMillis = null,
                lastScannedAtMillis = null,
            )
        }
    walletAddressRegistry.reserveDiscoveryAddress(address)
}
