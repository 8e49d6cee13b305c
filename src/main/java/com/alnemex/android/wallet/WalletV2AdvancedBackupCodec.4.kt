package com.alnemex.android.wallet

import com.alnemex.android.wallet.identity.WalletIdentityContactState
import com.alnemex.android.wallet.identity.WalletIdentityContactStatus
import com.alnemex.android.wallet.identity.WalletIdentityDeliveryCheckpoint
import com.alnemex.android.wallet.identity.WalletIdentityDeliveryCheckpointStatus
import com.alnemex.android.wallet.identity.WalletIdentityDeliveryEntity
import com.alnemex.android.wallet.identity.WalletIdentityHistoryEntity
import com.alnemex.android.wallet.identity.WalletIdentityRecoveryHistoryDisposition
import com.alnemex.android.wallet.identity.WalletIdentityRotationCodec
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialNativeJson
import java.nio.charset.StandardCharsets
import java.util.Locale

object WalletV2AdvancedBackupCodec {
    private fun validatedIdentity(
        value: WalletV2IdentityContinuityBackup,
        root: String,
        network: String
    ): WalletV2IdentityContinuityBackup {
        value.requireScope(root, network)
        // These caps are checked before any sorting or per-item work.
        require(value.contacts.size <= 256 && value.history.size <= 2_048)
        require(value.chatBindings.size <= 256 && value.deliveryCheckpoints.size <= 2_048)
        val coreNetwork = coreNetwork(network)
        // Sorting by id makes the returned backup independent of input order. Ties fail the
        // uniqueness check on the next line.
        val contacts = value.contacts.sortedBy { it.stableContactId }
        requireUnique(contacts) { it.stableContactId }
        requireUnique(contacts) { it.currentIdentityAddress }
        // Contacts with no last rotation are skipped, but any two that set one must differ.
        requireUnique(contacts.mapNotNull { it.lastRotationId }) { it }
        val history = value.history.sortedWith(
            compareBy<WalletIdentityHistoryEntity> { it.stableContactId }
                .thenBy { it.sequence }
                .thenBy { it.identityAddress }
        )
        requireUnique(history) { it.identityAddress }
        val historyByContact = history.groupBy { it.stableContactId }
        // Every history entry must belong to a known contact.
        require(
            historyByContact.keys.all { contactId ->
                contacts.any { it.stableContactId == contactId }
            }
        )
        // Identity addresses may be claimed only once across all contacts and their history.
        val claimedAddresses = linkedSetOf<String>()
        contacts.forEach { contact ->
            require(
                contact.network == network &&
                    contact.createdAtMillis > 0 &&
                    contact.updatedAtMillis >= contact.createdAtMillis
            )
            val status = WalletIdentityContactStatus.entries.firstOrNull {
                it.wireValue == contact.status
            } ?: throw IllegalArgumentException("Unsupported enum value")
            val contactHistory = historyByContact[contact.stableContactId].orEmpty()
            val validated = WalletIdentityContactState(
                contact.stableContactId,
                coreNetwork,
                contact.sequence,
                contact.currentIdentityAddress,
                contact.currentIdentityPublicKeyHex,
                contact.previousIdentityAddress,
                contact.previousIdentityPublicKeyHex,
                contact.activeRotationId,
                contact.lastRotationId,
                contact.graceUntilMillis,
                status,
                contactHistory
                    .filter { it.disposition == "revoked" }
                    .map { it.identityAddress }
            ).validatedOrNull()
            require(validated != null)
            contact.activeRotationId?.let {
                require(WalletIdentityDeliveryCheckpoint.validRotationId(it))
            }
            contact.lastRotationId?.let {
                require(WalletIdentityDeliveryCheckpoint.validRotationId(it))
            }
            require(claimedAddresses.add(contact.currentIdentityAddress))
            contact.previousIdentityAddress?.let { previous ->
                require(claimedAddresses.add(previous))
            }
            contactHistory.forEach { entry ->
                require(
                    entry.sequence in 0..contact.sequence &&
                        entry.recordedAtMillis in contact.createdAtMillis..contact.updatedAtMillis &&
                        entry.disposition in setOf("retired", "revoked") &&
                        WalletIdentityDeliveryCheckpoint.validRotationId(entry.rotationId) &&
                        (WalletIdentityRecoveryHistoryDisposition.entries.firstOrNull {
                            it.wireValue == entry.disposition
                        } ?: throw IllegalArgumentException("Unsupported enum value")).wireValue == entry.disposition &&
                        WalletIdentityRotationCodec.validIdentity(
                            entry.identityAddress,
                            entry.identityPublicKeyHex,
                            coreNetwork
                        ) &&
                        claimedAddresses.add(entry.identityAddress)
                )
            }
        }
        val contactIds = contacts.mapTo(hashSetOf()) { it.stableContactId }
        val bindings = value.chatBindings.sortedBy { it.stableContactId }
        requireUnique(bindings) { it.stableContactId }
        requireUnique(bindings) { it.peerAddress }
        bindings.forEach { binding ->
            require(
                binding.stableContactId in contactIds &&
                    binding.boundAtMillis > 0 &&
                    KaspaAddress.decode(binding.peerAddress) != null &&
                    binding.peerAddress == binding.peerAddress.lowercase(Locale.US)
            )
        }
        val deliveries = value.deliveryCheckpoints.sortedWith(
            compareBy<WalletIdentityDeliveryEntity> { it.stableContactId }
                .thenBy { it.rotationId }
        )
        requireUnique(deliveries) { it.deliveryPacketId }
        // A contact can hold only one delivery checkpoint per rotation id. The ":" joined key
        // stands for that pair.
        requireUnique(deliveries) { "${it.stableContactId}:${it.rotationId}" }
        deliveries.forEach { delivery ->
            require(delivery.stableContactId in contactIds && delivery.network == network)
            val state = WalletIdentityDeliveryCheckpointStatus.entries.firstOrNull {
                it.wireValue == delivery.state
            } ?: throw IllegalArgumentException("Unsupported enum value")
            val validated = WalletIdentityDeliveryCheckpoint(
                delivery.deliveryPacketId,
                delivery.stableContactId,
                delivery.rotationId,
                delivery.sequence,
                coreNetwork,
                delivery.recipientAddress,
                delivery.recipientPublicKeyHex,
                delivery.packetDigestHex,
                delivery.expiresAtMillis,
                state,
                delivery.attemptCount,
                delivery.nextAttemptAtMillis,
                delivery.acknowledgedAtMillis,
                delivery.createdAtMillis,
                delivery.updatedAtMillis
            ).validatedOrNull()
            require(validated != null)
        }
        // Returns the sorted copies with version 1, not the caller's lists.
        return WalletV2IdentityContinuityBackup(1, root, network, contacts, history, bindings, deliveries)
    }

    private fun validatedProgrammable(
        value: WalletV2ProgrammableProtectionBackup,
        root: String,
        network: String
    ): WalletV2ProgrammableProtectionBackup {
        value.requireScope(root, network)
        // At most one bundle per backup.
        require(value.bundles.size <= 1)
        val bundles = value.bundles.map { item ->
            require(
                canonicalUuid(item.backupId) == item.backupId &&
                    item.exportedAtMillis > 0
            )
            val canonicalBytes = item.canonicalBundleJson.toByteArray(StandardCharsets.UTF_8)
            val decoded = ProgrammableBackupMaterialNativeJson.decode(canonicalBytes)
            // The stored JSON must be exactly the canonical encoding of its decoded bundle.
            require(
                decoded.backupId == item.backupId &&
                    decoded.exportedAtMillis == item.exportedAtMillis &&
                    decoded.snapshot.walletRootId == root &&
                    network == "testnet" &&
                    decoded.snapshot.network.wireValue == "testnet-10" &&
                    ProgrammableBackupMaterialNativeJson.encode(
                        decoded.snapshot,
                        decoded.backupId,
                        decoded.exportedAtMillis
                    ).contentEquals(canonicalBytes)
            )
            item
        }.sortedWith(
            compareBy<WalletV2ProgrammableProtectionBundleBackup> { it.exportedAtMillis }
                .thenBy { it.backupId }
        )
        requireUnique(bundles) { it.backupId }
        return WalletV2ProgrammableProtectionBackup(1, root, network, bundles)
    }

}
