package com.alnemex.android.wallet

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.wallet.kns.WalletKnsMediaException
import com.alnemex.android.wallet.kns.WalletKnsMediaFailure
import com.alnemex.android.wallet.kns.WalletKnsOperationException
import com.alnemex.android.wallet.kns.WalletKnsOperationFailure
import com.alnemex.android.wallet.kns.WalletKnsOwnerSelection
import com.alnemex.android.wallet.kns.WalletKnsRecoveryRouteValidator

class WalletRepository(
    private val keyStore: WalletKeyStore,
    private val databaseProvider: WalletDatabaseProvider,
    networkId: String = "onchain",
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val deviceLockStatus: DeviceLockStatusProvider = SystemDeviceLockStatusProvider(),
    private val walletAddressPrincipal: WalletAddressPrincipal = NoOpWalletAddressPrincipal,
) : WalletKnsRecoveryRouteValidator {
    // Stored records use the normalized id, while the native network is built from the raw
    // networkId.
    private val persistedNetworkId = networkId.normalizedWalletNetworkAccountId()
    private var selectedNetworkId = persistedNetworkId
    private val network = NativeAlneMexCore.network(networkId)
    private val walletAddressRegistry = WalletAddressRegistry(keyStore, databaseProvider, nowMillis)

    private suspend fun walletV2KnsMediaSigningContext(): WalletKnsSigningContext {
        if (!walletV2KnsMediaGateEnabled()) {
            throw WalletKnsMediaException(WalletKnsMediaFailure.FeatureDisabled)
        }
        return try {
            walletV2KnsSigningContext(WalletKnsOwnerSelection.CommunicationIdentity)
        } catch (failure: WalletKnsOperationException) {
            // Only the disabled-feature and signer-change failures keep their meaning; every other
            // operation failure surfaces as InvalidOwner.
            throw WalletKnsMediaException(
                when (failure.failure) {
                    WalletKnsOperationFailure.FeatureDisabled -> WalletKnsMediaFailure.FeatureDisabled
                    WalletKnsOperationFailure.SignerStateChanged -> WalletKnsMediaFailure.SignerStateChanged
                    else -> WalletKnsMediaFailure.InvalidOwner
                },
            )
        }
    }

    private suspend fun fillPrivateAddressPool(
        branch: WalletPrivateAddressBranch,
        context: PrivateAddressPoolContext,
        policy: WalletPrivateAddressPoolPolicy,
    ) {
        // Each attempt reserves at most one new address after the highest known index.
        repeat(policy.maximumDerivationAttempts) {
            // Rows are re-read on every attempt so the count includes reservations made by earlier
            // attempts.
            val rowsForBranch = walletAddressRegistry.listForBranch(
                walletRootId = context.root.walletRootId,
                account = branch.account,
                scope = branch.chain,
            )
            val reserved = rowsForBranch.count {
                it.compartment == "payments" &&
                    it.role == branch.role &&
                    it.state == "reserved"
            }
            // Returning early leaves the pool as is once the target is met, so no extra address is
            // derived.
            if (reserved >= policy.targetReservedPerBranch) {
                return
            }
            // The next index is one past the highest index of any row in this account and chain,
            // whatever its role or state, so indices are never reused; an empty branch starts at 0
            // (rows 0, 1, 4 give 5).
            val nextIndex = rowsForBranch.maxOfOrNull { it.addressIndex }?.let { index ->
                if (index == Int.MAX_VALUE) {
                    throw WalletPrivateAddressPoolException(WalletPrivateAddressPoolFailure.IndexExhausted)
                }
                index + 1
            } ?: 0
            val material = NativeAlneMexCore.deriveWalletMaterialAtPath(
                mnemonic = context.wallet.mnemonic,
                network = coreNetwork(context.wallet),
                account = branch.account,
                chain = branch.chain,
                addressIndex = nextIndex,
            )
            // A negative clock value is stored as 0 in createdAt.
            walletAddressRegistry.reservePoolAddress(
                entity = WalletAddressEntity(
                    walletRootId = context.root.walletRootId,
                    address = material.address,
                    publicKeyHex = material.publicKeyHex,
                    network = context.wallet.network,
                    derivationSchemeVersion = context.root.derivationSchemeVersion,
                    account = branch.account,
                    scope = branch.chain,
                    addressIndex = nextIndex,
                    compartment = "payments",
                    role = branch.role,
                    consumerScopeId = null,
                    state = "reserved",
                    legacyCurrentAddress = false,
                    historic = false,
                    backupOnly = false,
                    recoveredFromAddressId = null,
                    createdAt = nowMillis().coerceAtLeast(0L),
                    reservedAt = null,
                    usedAt = null,
                    destroyedAt = null,
                ),
                maximumReservedPerWallet = policy.maximumReservedPerBranch,
            )
        }
        // Reached only after every attempt ran without meeting the target; a fresh count decides
        // whether the last reservation filled the pool.
        val finalRows = walletAddressRegistry.listForBranch(
            walletRootId = context.root.walletRootId,
            account = branch.account,
            scope = branch.chain,
        )
        val finalReserved = finalRows.count {
            it.compartment == "payments" &&
                it.role == branch.role &&
                it.state == "reserved"
        }
        // With zero attempts allowed, this check alone decides the outcome.
        if (finalReserved < policy.targetReservedPerBranch) {
            throw WalletPrivateAddressPoolException(WalletPrivateAddressPoolFailure.AllocationUnavailable)
        }
    }
}
