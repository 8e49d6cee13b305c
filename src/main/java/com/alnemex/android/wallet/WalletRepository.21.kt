package com.alnemex.android.wallet

import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.wallet.communication.WalletCommunicationAddressBranch
import com.alnemex.android.wallet.communication.WalletCommunicationAddressPoolException
import com.alnemex.android.wallet.communication.WalletCommunicationAddressPoolFailure
import com.alnemex.android.wallet.communication.WalletCommunicationAddressPoolPolicy
import com.alnemex.android.wallet.communication.WalletCommunicationAddressPoolSummary
import com.alnemex.android.wallet.kns.WalletKnsRecoveryRouteValidator

class WalletRepository(
    private val nowMillis: () -> Long,
    private val walletAddressRegistry: WalletAddressRegistry,
) : WalletKnsRecoveryRouteValidator {

    /**
     * Tops up one branch's reserved identity addresses to the policy target, deriving at most
     * maximumDerivationAttempts new addresses.
     */
    private suspend fun fillCommunicationAddressPool(
        branch: WalletCommunicationAddressBranch,
        context: CommunicationAddressPoolContext,
        policy: WalletCommunicationAddressPoolPolicy,
    ) {
        val target = policy.target(branch)
        // Each attempt reserves one new address past the highest index used in the branch.
        repeat(policy.maximumDerivationAttempts) {
            // This is read again on every attempt so the count and the next index include the
            // previous reservation.
            val branchAddresses = walletAddressRegistry.listForBranch(
                walletRootId = context.root.walletRootId,
                account = branch.account,
                chain = branch.chain,
            )
            val reservedCount = branchAddresses.count {
                it.compartment == "identity" &&
                    it.role == branch.role &&
                    it.state == "reserved"
            }
            // Returns before deriving anything once the branch already holds enough reserved
            // identity addresses.
            if (reservedCount >= target) return

            // The next index is taken over every record in the branch, whatever its compartment,
            // role or state, so it never reuses an index any record already holds.
            val addressIndex = branchAddresses.maxOfOrNull { it.addressIndex }
                ?.let { latest ->
                    if (latest == Int.MAX_VALUE) {
                        throw WalletCommunicationAddressPoolException(
                            WalletCommunicationAddressPoolFailure.IndexExhausted,
                        )
                    }
                    latest + 1
                }
                ?: 0
            val material = NativeAlneMexCore.deriveWalletMaterialAtPath(
                mnemonic = context.wallet.mnemonic,
                network = coreNetwork(context.wallet),
                account = branch.account,
                chain = branch.chain,
                index = addressIndex,
            )
            walletAddressRegistry.reserveCommunicationPoolAddress(
                address = WalletAddressEntity(
                    context.root.walletRootId,
                    material.address,
                    material.publicKeyHex,
                    context.wallet.network,
                    context.root.derivationSchemeVersion,
                    branch.account,
                    branch.chain,
                    addressIndex,
                    "identity",
                    branch.role,
                    null,
                    "reserved",
                    false,
                    false,
                    false,
                    null,
                    nowMillis().coerceAtLeast(0L),
                    null,
                    null,
                    null,
                ),
                maximumReservedPerBranch = policy.maximumReservedPerBranch,
            )
        }

        // The loop's last reservation is never counted inside it, so the branch is read again
        // before deciding the outcome.
        val reservedCount = walletAddressRegistry.listForBranch(
            walletRootId = context.root.walletRootId,
            account = branch.account,
            chain = branch.chain,
        ).count {
            it.compartment == "identity" &&
                it.role == branch.role &&
                it.state == "reserved"
        }
        // Reaching the target by the last attempt passes; anything less after all attempts fails.
        if (reservedCount < target) {
            throw WalletCommunicationAddressPoolException(
                WalletCommunicationAddressPoolFailure.AllocationUnavailable,
            )
        }
    }

    private suspend fun privateAddressPoolSummary(
        context: PrivateAddressPoolContext,
    ): WalletPrivateAddressPoolSummary {
        // Counts only reserved records in the payments compartment with the branch's role.
        suspend fun reserved(branch: WalletPrivateAddressBranch): Int = walletAddressRegistry.listForBranch(
            walletRootId = context.root.walletRootId,
            account = branch.account,
            chain = branch.chain,
        ).count {
            it.compartment == "payments" &&
                it.role == branch.role &&
                it.state == "reserved"
        }

        return WalletPrivateAddressPoolSummary(
            receiveReservedCount = reserved(WalletPrivateAddressBranch.Receive),
            changeReservedCount = reserved(WalletPrivateAddressBranch.Change),
        )
    }

    private suspend fun communicationAddressPoolSummary(
        context: CommunicationAddressPoolContext,
    ): WalletCommunicationAddressPoolSummary {
        suspend fun reserved(branch: WalletCommunicationAddressBranch): Int = walletAddressRegistry.listForBranch(
            walletRootId = context.root.walletRootId,
            account = branch.account,
            chain = branch.chain,
        ).count {
            it.compartment == "identity" &&
                it.role == branch.role &&
                it.state == "reserved"
        }

        val activeIdentityRecords = activeCommunicationIdentityRecords(context)
        // Only one active identity record may exist; with none, the active address is null.
        if (activeIdentityRecords.size > 1) {
            throw WalletCommunicationAddressPoolException(
                WalletCommunicationAddressPoolFailure.RegistryConflict,
            )
        }
        return WalletCommunicationAddressPoolSummary(
            identityReservedCount = reserved(WalletCommunicationAddressBranch.Identity),
            changeReservedCount = reserved(WalletCommunicationAddressBranch.Change),
            activeIdentityAddress = activeIdentityRecords.firstOrNull()?.address,
        )
    }
}
