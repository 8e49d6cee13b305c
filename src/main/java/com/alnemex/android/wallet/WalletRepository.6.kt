package com.alnemex.android.wallet

import com.alnemex.android.data.SecureWalletStore
import com.alnemex.android.wallet.communication.WalletCommunicationAddressAllocation
import com.alnemex.android.wallet.communication.WalletCommunicationAddressBranch
import com.alnemex.android.wallet.communication.WalletCommunicationAddressPoolException
import com.alnemex.android.wallet.communication.WalletCommunicationAddressPoolFailure
import com.alnemex.android.wallet.communication.WalletCommunicationAddressPoolPolicy
import com.alnemex.android.wallet.identity.WalletIdentityRotationAvailability
import com.alnemex.android.wallet.kns.WalletKnsRecoveryRouteValidator

class WalletRepository(
    private val store: SecureWalletStore,
    private val nowMillis: () -> Long,
    private val walletAddressRegistry: WalletAddressRegistry,
) : WalletKnsRecoveryRouteValidator {
    suspend fun activeWalletV2CommunicationIdentity(): WalletCommunicationAddressAllocation? {
        val context = existingCommunicationAddressPoolContext() ?: return null
        val active = activeCommunicationIdentityRecords(context)
        // More than one active identity record is a conflict and throws rather than picking one.
        if (active.size > 1) throw WalletCommunicationAddressPoolException(WalletCommunicationAddressPoolFailure.RegistryConflict)
        val record = active.firstOrNull() ?: return null
        return WalletCommunicationAddressAllocation.from(
            record = record,
            branch = WalletCommunicationAddressBranch.Identity,
        )
    }

    suspend fun activateWalletV2CommunicationIdentity(
        expectedAddress: String,
        requestedPolicy: WalletCommunicationAddressPoolPolicy = WalletCommunicationAddressPoolPolicy.Standard,
    ): WalletCommunicationAddressAllocation? {
        val context = communicationAddressPoolContext() ?: return null
        val policy = requestedPolicy.validatedOrNull()
            ?: throw WalletCommunicationAddressPoolException(WalletCommunicationAddressPoolFailure.InvalidPolicy)
        // Every branch is filled before the claim; a failure here propagates and no address is
        // claimed.
        WalletCommunicationAddressBranch.entries.forEach { branch ->
            fillCommunicationAddressPool(branch, context, policy)
        }
        val record = walletAddressRegistry.claimCommunicationPoolAddress(
            walletRootId = context.root.walletRootId,
            branch = WalletCommunicationAddressBranch.Identity,
            expectedAddress = expectedAddress,
        ) ?: throw WalletCommunicationAddressPoolException(WalletCommunicationAddressPoolFailure.ActivationUnavailable)
        // Refilling the pool and mirroring the receive route are best effort once the address is claimed.
        runCatching {
            fillCommunicationAddressPool(WalletCommunicationAddressBranch.Identity, context, policy)
        }
        runCatching { synchronizeWalletV2ReceiveRouteMirror() }
        return WalletCommunicationAddressAllocation.from(
            record = record,
            branch = WalletCommunicationAddressBranch.Identity,
        )
    }

    suspend fun rotateWalletV2CommunicationIdentity(
        expectedCurrentAddress: String,
        expectedNewAddress: String,
        nextSequence: Long,
        graceUntilMillis: Long,
        issuedAtMillis: Long,
        requestedPolicy: WalletCommunicationAddressPoolPolicy = WalletCommunicationAddressPoolPolicy.Standard,
    ): WalletCommunicationReceiveSnapshot? {
        // Returns null without touching the registry when no wallet is stored or rotation is
        // disabled for its network.
        val storedWallet = store.load() ?: return null
        if (
            !WalletIdentityRotationAvailability.isEnabled(
                configuration = getWalletV2Configuration(),
                network = coreNetwork(storedWallet),
            )
        ) {
            return null
        }
        val context = existingCommunicationAddressPoolContext() ?: return null
        val policy = requestedPolicy.validatedOrNull()
            ?: throw WalletCommunicationAddressPoolException(WalletCommunicationAddressPoolFailure.InvalidPolicy)
        // Read once, so the registry call uses a single timestamp separate from the issued time
        // passed in.
        val currentMillis = nowMillis()
        val branch = WalletCommunicationAddressBranch.Identity
        val records = walletAddressRegistry.listForBranch(context.root.walletRootId, branch.account, branch.chain)
        val currentRecord = records.firstOrNull { it.address == expectedCurrentAddress }
        val replacementRecord = records.firstOrNull { it.address == expectedNewAddress }
        // Both addresses must be listed under the Identity branch of this wallet root.
        if (currentRecord == null || replacementRecord == null) {
            throw WalletCommunicationAddressPoolException(WalletCommunicationAddressPoolFailure.RegistryConflict)
        }
        // Either a fresh rotation from the active identity to a reserved one, or a rotation
        // whose registry change has already been applied.
        val firstRotation =
            currentRecord.state in setOf("active", "used") &&
                currentRecord.activeForIdentity &&
                replacementRecord.state == "reserved" &&
                !replacementRecord.activeForIdentity
        // The retry case mirrors the first one: the old address must already be used and no longer
        // active, and the replacement must already be the active identity.
        val recovery =
            currentRecord.state == "used" &&
                !currentRecord.activeForIdentity &&
                replacementRecord.state in setOf("active", "used") &&
                replacementRecord.activeForIdentity
        if (!firstRotation && !recovery) {
            throw WalletCommunicationAddressPoolException(WalletCommunicationAddressPoolFailure.RegistryConflict)
        }
        // The key material checks swap with the case, so a retry is checked against the registry
        // state it actually finds.
        if (firstRotation) {
            communicationIdentityMaterial(currentRecord, context, setOf("active", "used"), expectsActiveIdentity = true)
            communicationIdentityMaterial(replacementRecord, context, setOf("reserved"), expectsActiveIdentity = false)
        } else {
            communicationIdentityMaterial(currentRecord, context, setOf("used"), expectsActiveIdentity = false)
            communicationIdentityMaterial(replacementRecord, context, setOf("active", "used"), expectsActiveIdentity = true)
        }
        // The keys and indexes checked above are passed along, tying the registry change to the
        // exact records just checked.
        val snapshot = walletAddressRegistry.rotateCommunicationReceiveState(
            walletRootId = context.root.walletRootId,
            expectedCurrentAddress = expectedCurrentAddress,
            expectedReplacementAddress = expectedNewAddress,
            nextSequence = nextSequence,
            graceUntilMillis = graceUntilMillis,
            signedAtMillis = issuedAtMillis,
            nowMillis = currentMillis,
            expectedCurrentPublicKeyHex = currentRecord.publicKeyHex,
            expectedCurrentAddressIndex = currentRecord.addressIndex,
            expectedReplacementPublicKeyHex = replacementRecord.publicKeyHex,
            expectedReplacementAddressIndex = replacementRecord.addressIndex,
        )
        // The result is checked too: the returned current record must be the active identity, and
        // any grace record must be used and inactive.
        communicationIdentityMaterial(snapshot.current, context, setOf("active", "used"), expectsActiveIdentity = true)
        snapshot.grace?.also { grace ->
            communicationIdentityMaterial(grace, context, setOf("used"), expectsActiveIdentity = false)
        }
        // Once the registry has rotated, refill and mirror failures are swallowed and the snapshot
        // is still returned.
        runCatching { fillCommunicationAddressPool(WalletCommunicationAddressBranch.Identity, context, policy) }
        runCatching { synchronizeWalletV2ReceiveRouteMirror() }
        return snapshot
    }

}
