package com.alnemex.android.wallet

import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.wallet.communication.WalletCommunicationAddressAllocation
import com.alnemex.android.wallet.communication.WalletCommunicationAddressBranch
import com.alnemex.android.wallet.communication.WalletCommunicationAddressPoolException
import com.alnemex.android.wallet.communication.WalletCommunicationAddressPoolFailure
import com.alnemex.android.wallet.communication.WalletCommunicationAddressPoolPolicy
import com.alnemex.android.wallet.communication.WalletCommunicationAddressPoolSummary
import com.alnemex.android.wallet.kns.WalletKnsRecoveryRouteValidator

class WalletRepository(
    private val store: SecureWalletStore,
    internal val walletAddressRegistry: WalletAddressRegistry,
) : WalletKnsRecoveryRouteValidator {

    suspend fun prepareWalletV2PrivateAddressPools(
        requestedPolicy: WalletPrivateAddressPoolPolicy = WalletPrivateAddressPoolPolicy.standard,
    ): WalletPrivateAddressPoolSummary? {
        val context = privateAddressPoolContext() ?: return null
        // The context is resolved before the policy is checked, so with no context this returns
        // null even for an invalid policy instead of throwing.
        val policy = requestedPolicy.validatedOrNull()
            ?: throw WalletPrivateAddressPoolException(WalletPrivateAddressPoolFailure.InvalidPolicy)
        // Receive is filled before Change, so a failure while filling Receive leaves Change
        // unfilled.
        fillPrivateAddressPool(WalletPrivateAddressBranch.Receive, context, policy)
        fillPrivateAddressPool(WalletPrivateAddressBranch.Change, context, policy)
        return privateAddressPoolSummary(context)
    }

    suspend fun allocateWalletV2PrivateReceiveAddress(
        requestedPolicy: WalletPrivateAddressPoolPolicy = WalletPrivateAddressPoolPolicy.standard,
    ): WalletPrivateAddressAllocation? {
        val context = privateAddressPoolContext() ?: return null
        val policy = requestedPolicy.validatedOrNull()
            ?: throw WalletPrivateAddressPoolException(WalletPrivateAddressPoolFailure.InvalidPolicy)
        // Every branch is filled before the first claim, not only Receive.
        WalletPrivateAddressBranch.entries.forEach { branch ->
            fillPrivateAddressPool(branch, context, policy)
        }
        // Each failed claim refills the receive pool before the next attempt.
        val address = run {
            // Claims are bounded by maximumDerivationAttempts. If every attempt finds the receive
            // pool empty, allocation fails with AllocationUnavailable rather than returning null.
            repeat(policy.maximumDerivationAttempts) {
                walletAddressRegistry.claimPoolAddress(
                    walletRootId = context.root.walletRootId,
                    branch = WalletPrivateAddressBranch.Receive,
                )?.let { entity -> return@run entity }
                fillPrivateAddressPool(WalletPrivateAddressBranch.Receive, context, policy)
            }
            throw WalletPrivateAddressPoolException(WalletPrivateAddressPoolFailure.AllocationUnavailable)
        }
        // Replenishing after the claim is best-effort; a failure here does not undo the allocation.
        runCatching { fillPrivateAddressPool(WalletPrivateAddressBranch.Receive, context, policy) }
        return WalletPrivateAddressAllocation.from(address, WalletPrivateAddressBranch.Receive)
    }

    /**
     * Returns null when the wallet helper yields nothing, root metadata is missing, or no receive
     * entry has been handed out.
     */
    suspend fun latestWalletV2PrivateReceiveAddress(): WalletPrivateAddressAllocation? {
        val wallet = privateAddressWalletIfEnabled() ?: return null
        val root = store.loadWalletRootMetadata(wallet) ?: return null
        val latest = walletAddressRegistry.listForBranch(
            walletRootId = root.walletRootId,
            account = WalletPrivateAddressBranch.Receive.account,
            chain = WalletPrivateAddressBranch.Receive.chain,
        )
            .asSequence()
            .filter { entity ->
                entity.compartment == "payments" &&
                    entity.role == WalletPrivateAddressBranch.Receive.role &&
                    (entity.state == "active" || entity.state == "used")
            }
            .maxWithOrNull(compareBy({ entity -> entity.addressIndex }, { entity -> entity.address }))
            ?: return null
        return WalletPrivateAddressAllocation.from(latest, WalletPrivateAddressBranch.Receive)
    }

    suspend fun prepareWalletV2CommunicationAddressPools(
        requestedPolicy: WalletCommunicationAddressPoolPolicy = WalletCommunicationAddressPoolPolicy.standard,
    ): WalletCommunicationAddressPoolSummary? {
        val context = communicationAddressPoolContext() ?: return null
        val policy = requestedPolicy.validatedOrNull()
            ?: throw WalletCommunicationAddressPoolException(WalletCommunicationAddressPoolFailure.InvalidPolicy)
        WalletCommunicationAddressBranch.entries.forEach { branch ->
            fillCommunicationAddressPool(branch, context, policy)
        }
        return communicationAddressPoolSummary(context)
    }

    suspend fun preparedWalletV2CommunicationIdentity(): WalletCommunicationAddressAllocation? {
        // Uses the existing context only, so this never prepares pools itself. It returns null
        // when no context exists or no entry qualifies.
        val context = existingCommunicationAddressPoolContext() ?: return null
        return walletAddressRegistry.listForBranch(
            walletRootId = context.root.walletRootId,
            account = WalletCommunicationAddressBranch.Identity.account,
            chain = WalletCommunicationAddressBranch.Identity.chain,
        )
            .asSequence()
            .filter { entity ->
                entity.compartment == "identity" &&
                    entity.role == WalletCommunicationAddressBranch.Identity.role &&
                    entity.state == "reserved" &&
                    !entity.activeForIdentity &&
                    !entity.activeForReceive &&
                    !entity.exposedToContacts
            }
            .minWithOrNull(compareBy({ entity -> entity.addressIndex }, { entity -> entity.address }))
            ?.let { entity ->
                WalletCommunicationAddressAllocation.from(entity, WalletCommunicationAddressBranch.Identity)
            }
    }

}
