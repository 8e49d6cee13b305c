package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentLedgerClassification
import com.alnemex.android.wallet.ledger.PaymentLedgerDirection
import com.alnemex.android.wallet.ledger.PaymentLedgerEvent
import com.alnemex.android.wallet.ledger.PaymentLedgerEventEntity
import com.alnemex.android.wallet.ledger.PaymentLedgerEvidenceKind
import com.alnemex.android.wallet.ledger.PaymentLedgerIntentClass
import com.alnemex.android.wallet.ledger.PaymentLedgerMetadataConfidence
import com.alnemex.android.wallet.ledger.PaymentLedgerOrigin
import com.alnemex.android.wallet.ledger.PaymentLedgerRelationship
import com.alnemex.android.wallet.ledger.PaymentLedgerRevision
import com.alnemex.android.wallet.ledger.PaymentLedgerRevisionEntity
import com.alnemex.android.wallet.ledger.PaymentLedgerRevisionReason
import com.alnemex.android.wallet.ledger.PaymentLedgerSettlement
import com.alnemex.android.wallet.ledger.PaymentLedgerStatus

// Checks backup scopes and converts between ledger rows and ledger domain objects.
class WalletV2AdvancedBackupCodec {
    /**
     * Every backup kind shares one scope rule. Schema version must be exactly 1, and the wallet
     * root and network must equal the caller's. Otherwise require throws IllegalArgumentException
     * before any content is used.
     */
    private fun requireScope(
        backup: WalletV2ProgrammableProtectionBackup,
        root: String,
        network: String,
    ) {
        require(backup.schemaVersion == 1)
        require(backup.walletRootId == root)
        require(backup.network == network)
    }

    private fun requireScope(
        backup: WalletV2IdentityContinuityBackup,
        root: String,
        network: String,
    ) {
        require(backup.schemaVersion == 1)
        require(backup.walletRootId == root)
        require(backup.network == network)
    }

    private fun requireScope(
        backup: WalletV2PaymentValuationBackup,
        root: String,
        network: String,
    ) {
        require(backup.schemaVersion == 1)
        require(backup.walletRootId == root)
        require(backup.network == network)
    }

    private fun requireScope(
        backup: WalletV2PaymentLedgerBackup,
        root: String,
        network: String,
    ) {
        require(backup.schemaVersion == 1)
        require(backup.walletRootId == root)
        require(backup.network == network)
    }

    private fun requireScope(
        backup: WalletV2KnsRecoveryBackup,
        root: String,
        network: String,
    ) {
        require(backup.schemaVersion == 1)
        require(backup.walletRootId == root)
        require(backup.network == network)
    }

    /**
     * Each stored enum string must equal some entry's persistedValue. An unknown or renamed value
     * throws instead of falling back to a default, so one bad row fails the whole conversion.
     * After mapping, the event must also pass its own isValid check, so a row with only known enum
     * values can still be rejected.
     */
    private fun ledgerEvent(row: PaymentLedgerEventEntity) = PaymentLedgerEvent(
        eventId = row.eventId,
        walletRootId = row.walletRootId,
        intentSha256 = row.intentSha256,
        txId = row.txId,
        outputIndex = row.outputIndex,
        paymentRequestId = row.paymentRequestId,
        network = kaspaNetwork(row.network),
        intentClass = PaymentLedgerIntentClass.entries.firstOrNull { it.persistedValue == row.intentClass }
            ?: throw IllegalArgumentException("Unsupported enum value"),
        origin = PaymentLedgerOrigin.entries.firstOrNull { it.persistedValue == row.origin }
            ?: throw IllegalArgumentException("Unsupported enum value"),
        metadataConfidence = PaymentLedgerMetadataConfidence.entries.firstOrNull {
            it.persistedValue == row.metadataConfidence
        } ?: throw IllegalArgumentException("Unsupported enum value"),
        evidenceKind = PaymentLedgerEvidenceKind.entries.firstOrNull { it.persistedValue == row.evidenceKind }
            ?: throw IllegalArgumentException("Unsupported enum value"),
        evidenceSha256 = row.evidenceSha256,
        occurredAtMillis = row.occurredAtMillis,
        chainAcceptedAtMillis = row.chainAcceptedAtMillis,
        direction = PaymentLedgerDirection.entries.firstOrNull { it.persistedValue == row.direction }
            ?: throw IllegalArgumentException("Unsupported enum value"),
        classification = PaymentLedgerClassification.entries.firstOrNull { it.persistedValue == row.classification }
            ?: throw IllegalArgumentException("Unsupported enum value"),
        asset = row.asset,
        amountSompi = row.amountSompi,
        paymentNetworkFeeSompi = row.paymentNetworkFeeSompi,
        expectedAmountSompi = row.expectedAmountSompi,
        economicGroupId = row.economicGroupId,
        settlement = PaymentLedgerSettlement.entries.firstOrNull { it.persistedValue == row.settlement }
            ?: throw IllegalArgumentException("Unsupported enum value"),
        relationship = row.relationship?.let {
            // A null relationship stays null, but a non-null value that matches no entry throws
            // like the required enums.
            PaymentLedgerRelationship.entries.firstOrNull { relationship -> relationship.persistedValue == it }
                ?: throw IllegalArgumentException("Unsupported enum value")
        },
        relatedEventId = row.relatedEventId,
        counterpartyLabel = row.counterpartyLabel,
        counterpartyAddress = row.counterpartyAddress,
        sourceAddress = row.sourceAddress,
        memo = row.memo,
        status = PaymentLedgerStatus.entries.firstOrNull { it.persistedValue == row.status }
            ?: throw IllegalArgumentException("Unsupported enum value"),
        replacedByTxId = row.replacedByTxId,
        revision = row.revision,
        createdAtMillis = row.createdAtMillis,
        updatedAtMillis = row.updatedAtMillis,
    ).also { require(it.isValid) }

    /**
     * This is the inverse of ledgerEvent. Enums are stored as persistedValue and the network as
     * persistedName, which is what ledgerEvent reads back. Changing any persisted string breaks
     * reading of rows already written.
     */
    private fun ledgerEventEntity(value: PaymentLedgerEvent) = PaymentLedgerEventEntity(
        walletRootId = value.walletRootId,
        eventId = value.eventId,
        intentSha256 = value.intentSha256,
        txId = value.txId,
        outputIndex = value.outputIndex,
        paymentRequestId = value.paymentRequestId,
        network = value.network.persistedName(),
        intentClass = value.intentClass.persistedValue,
        origin = value.origin.persistedValue,
        metadataConfidence = value.metadataConfidence.persistedValue,
        evidenceKind = value.evidenceKind.persistedValue,
        evidenceSha256 = value.evidenceSha256,
        occurredAtMillis = value.occurredAtMillis,
        chainAcceptedAtMillis = value.chainAcceptedAtMillis,
        direction = value.direction.persistedValue,
        classification = value.classification.persistedValue,
        asset = value.asset,
        amountSompi = value.amountSompi,
        paymentNetworkFeeSompi = value.paymentNetworkFeeSompi,
        expectedAmountSompi = value.expectedAmountSompi,
        economicGroupId = value.economicGroupId,
        settlement = value.settlement.persistedValue,
        relationship = value.relationship?.persistedValue,
        relatedEventId = value.relatedEventId,
        counterpartyLabel = value.counterpartyLabel,
        counterpartyAddress = value.counterpartyAddress,
        sourceAddress = value.sourceAddress,
        memo = value.memo,
        status = value.status.persistedValue,
        replacedByTxId = value.replacedByTxId,
        revision = value.revision,
        createdAtMillis = value.createdAtMillis,
        updatedAtMillis = value.updatedAtMillis,
    )

    /**
     * Both previousStatus and newStatus are resolved against PaymentLedgerStatus. An unknown
     * reason or status string throws IllegalArgumentException.
     */
    private fun ledgerRevision(row: PaymentLedgerRevisionEntity) = PaymentLedgerRevision(
        revisionId = row.revisionId,
        walletRootId = row.walletRootId,
        eventId = row.eventId,
        revision = row.revision,
        reason = PaymentLedgerRevisionReason.entries.firstOrNull { it.persistedValue == row.reason }
            ?: throw IllegalArgumentException("Unsupported enum value"),
        previousStatus = PaymentLedgerStatus.entries.firstOrNull { it.persistedValue == row.previousStatus }
            ?: throw IllegalArgumentException("Unsupported enum value"),
        newStatus = PaymentLedgerStatus.entries.firstOrNull { it.persistedValue == row.newStatus }
            ?: throw IllegalArgumentException("Unsupported enum value"),
        previousTxId = row.previousTxId,
        newTxId = row.newTxId,
        replacementTxId = row.replacementTxId,
        changedAtMillis = row.changedAtMillis,
    )

    // Pending reveals and upload journals are never carried in a backup; only the scope is restored.
    private fun validatedKns(value: WalletV2KnsRecoveryBackup, root: String, network: String): WalletV2KnsRecoveryBackup {
        // Scope is checked before the list contents, so a backup for another wallet or network
        // fails there first.
        requireScope(value, root, network)
        require(value.pendingReveals.size <= 256)
        require(value.mediaUploadJournals.size <= 32)
        // Any pending reveal or media upload journal fails the whole restore with
        // IllegalArgumentException rather than being silently dropped.
        require(value.pendingReveals.isEmpty())
        require(value.mediaUploadJournals.isEmpty())
        // Rebuilt from the caller's root and network with schema version 1 and fresh empty lists,
        // so nothing but the checked scope comes from the backup object.
        return WalletV2KnsRecoveryBackup(1, root, network, emptyList(), emptyList())
    }
}
