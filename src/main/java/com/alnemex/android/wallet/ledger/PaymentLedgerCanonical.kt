/*
 * Builds the canonical text forms that ledger intents, events and revisions are hashed from, and
 * checks whether individual ledger fields and field combinations are acceptable. Each hash input
 * starts with a versioned tag line, followed by one "name=value" line per field, joined with "\n"
 * and passed to Hashing.sha256Hex. Intent and event hashes encode text fields through textField,
 * so null and empty values hash differently. The event hash includes the intent hash, and a
 * revision's id covers the event id, so the three ids form a chain. The validators are independent
 * predicates that return false instead of throwing.
 */
package com.alnemex.android.wallet.ledger

import com.alnemex.android.protocol.Hashing
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.KaspaBech32
import com.alnemex.android.wallet.KaspaNetwork
import java.util.Locale
import java.util.UUID

object PaymentLedgerCanonical {
    /**
     * Output lines are sorted by outputIndex before hashing, so the hash does not depend on the
     * order of intent.outputs. The output_count line is also hashed, so dropping or adding an
     * output changes the digest. Nullable numbers go through textField, so a null fee ("-1:")
     * differs from a zero fee ("1:0").
     */
    fun intentSha256(intent: PaymentLedgerIntent): String = Hashing.sha256Hex(
        (
            listOf(
                "ALNEMEX_PAYMENT_LEDGER_INTENT_V1",
                textField("wallet_root_id", intent.walletRootId),
                textField("network", intent.network.name.lowercase(Locale.ROOT)),
                textField("intent_class", intent.intentClass.persistedValue),
                textField("origin", intent.origin.persistedValue),
                textField("metadata_confidence", intent.metadataConfidence.persistedValue),
                textField("evidence_kind", intent.evidenceKind.persistedValue),
                textField("evidence_sha256", intent.evidenceSha256),
                textField("direction", intent.direction.persistedValue),
                textField("classification", intent.classification.persistedValue),
                textField("network_fee_sompi", intent.networkFeeSompi?.toString()),
                textField("expected_amount_sompi", intent.expectedAmountSompi?.toString()),
                textField("economic_group_id", intent.economicGroupId),
                textField("payment_request_id", intent.paymentRequestId),
                textField("relationship", intent.relationship?.persistedValue),
                textField("related_event_id", intent.relatedEventId),
                textField("counterparty_label", intent.counterpartyLabel),
                textField("counterparty_address", intent.counterpartyAddress),
                textField("source_address", intent.sourceAddress),
                textField("memo", intent.memo),
                "occurred_at_millis=${intent.occurredAtMillis}",
                "created_at_millis=${intent.createdAtMillis}",
                "output_count=${intent.outputs.size}",
            ) + intent.outputs.sortedBy { it.outputIndex }.map {
                "output=${it.outputIndex}:${it.amountSompi}:${it.ownership.persistedValue}"
            }
        ).joinToString("\n"),
    )

    /**
     * Hashes intentSha256 together with outputIndex, so events built from different outputs of one
     * intent get different ids even when their other fields match. amountSompi, occurredAtMillis
     * and createdAtMillis are written as raw numbers because they are never null.
     */
    fun eventId(event: PaymentLedgerEvent): String = Hashing.sha256Hex(
        listOf(
            "ALNEMEX_PAYMENT_LEDGER_EVENT_V1",
            textField("wallet_root_id", event.walletRootId),
            textField("intent_sha256", event.intentSha256),
            textField("output_index", event.outputIndex?.toString()),
            textField("payment_request_id", event.paymentRequestId),
            textField("network", event.network.name.lowercase(Locale.ROOT)),
            textField("intent_class", event.intentClass.persistedValue),
            textField("origin", event.origin.persistedValue),
            textField("metadata_confidence", event.metadataConfidence.persistedValue),
            textField("evidence_kind", event.evidenceKind.persistedValue),
            textField("evidence_sha256", event.evidenceSha256),
            textField("direction", event.direction.persistedValue),
            textField("classification", event.classification.persistedValue),
            textField("asset", event.asset),
            "amount_sompi=${event.amountSompi}",
            textField("payment_network_fee_sompi", event.paymentNetworkFeeSompi?.toString()),
            textField("expected_amount_sompi", event.expectedAmountSompi?.toString()),
            textField("economic_group_id", event.economicGroupId),
            textField("settlement", event.settlement.persistedValue),
            textField("relationship", event.relationship?.persistedValue),
            textField("related_event_id", event.relatedEventId),
            textField("counterparty_label", event.counterpartyLabel),
            textField("counterparty_address", event.counterpartyAddress),
            textField("source_address", event.sourceAddress),
            textField("memo", event.memo),
            "occurred_at_millis=${event.occurredAtMillis}",
            "created_at_millis=${event.createdAtMillis}",
        ).joinToString("\n"),
    )

    fun revision(
        event: PaymentLedgerEvent,
        reason: PaymentLedgerRevisionReason,
        previousStatus: PaymentLedgerStatus,
        previousTxId: String?,
        replacementTxId: String?,
        changedAtMillis: Long,
    ): PaymentLedgerRevision {
        // Unlike the intent and event forms, this text has no length prefixes. A null transaction
        // id is written as "-".
        val canonical = listOf(
            "ALNEMEX_PAYMENT_LEDGER_REVISION_V1",
            "wallet_root_id=${event.walletRootId}",
            "event_id=${event.eventId}",
            "revision=${event.revision}",
            "reason=${reason.persistedValue}",
            "previous_status=${previousStatus.persistedValue}",
            "new_status=${event.status.persistedValue}",
            "previous_tx_id=${previousTxId ?: "-"}",
            "new_tx_id=${event.txId ?: "-"}",
            "replacement_tx_id=${replacementTxId ?: "-"}",
            "changed_at_millis=$changedAtMillis",
        ).joinToString("\n")
        // The new status, new txId and revision number are read from event, so event must already
        // carry its updated state when this is called. The "previous" values come only from the
        // arguments.
        return PaymentLedgerRevision(
            revisionId = Hashing.sha256Hex(canonical),
            walletRootId = event.walletRootId,
            eventId = event.eventId,
            revision = event.revision,
            reason = reason,
            previousStatus = previousStatus,
            newStatus = event.status,
            previousTxId = previousTxId,
            newTxId = event.txId,
            replacementTxId = replacementTxId,
            changedAtMillis = changedAtMillis,
        )
    }

    /**
     * Accepts a value only if parsing it as a UUID and formatting it again gives back the exact
     * same string. For example, uppercase hex or a short form such as "1-1-1-1-1" fails this
     * comparison, because toString produces the full lowercase layout.
     */
    fun isRootId(value: String): Boolean = try {
        UUID.fromString(value).toString() == value
    } catch (error: Throwable) {
        // Any parse failure, such as IllegalArgumentException for malformed input, makes the value
        // invalid rather than propagating.
        false
    }

    fun isPaymentRequestId(value: String): Boolean {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // The length is counted in UTF-8 bytes, and every byte must be printable ASCII excluding
        // space (0x21 to 0x7e). Any non-ASCII character fails, because its encoded bytes are 0x80
        // or higher. A 15-byte value is too short and a 129-byte value is too long.
        return bytes.size in 16..128 && bytes.all { (it.toInt() and 0xff) in 0x21..0x7e }
    }

    /**
     * Only lowercase hex is accepted, so "ABCD…" of length 64 is rejected.
     */
    fun isHash(value: String): Boolean = value.length == 64 &&
        value.all { character -> character in '0'..'9' || character in 'a'..'f' }

    /**
     * Null means the field is absent and is allowed. A present value must be non-empty and contain
     * no NUL character. The limit counts bytes, so "é" uses 2 of maxUtf8Bytes.
     */
    fun isOptionalText(value: String?, maxUtf8Bytes: Int): Boolean = when (value) {
        null -> true
        else -> value.isNotEmpty() && '\u0000' !in value &&
            value.toByteArray(Charsets.UTF_8).size <= maxUtf8Bytes
    }

    fun isOptionalAddress(value: String?, network: KaspaNetwork): Boolean {
        if (value == null) return true
        // A value that fails to decode is rejected before any of the other checks run.
        val decoded = KaspaAddress.decode(value) ?: return false
        // Re-encoding the decoded parts and comparing the result to the input rejects any spelling
        // that decodes correctly but is not the exact canonical string. The address must also be a
        // PubKey address for this network's hrp and at most 256 bytes.
        return value == value.lowercase(Locale.ROOT) &&
            value.toByteArray(Charsets.UTF_8).size <= 256 &&
            decoded.type == KaspaAddressType.PubKey &&
            decoded.hrp == network.hrp &&
            KaspaBech32.encode(decoded.hrp, decoded.type.version, decoded.payload) == value
    }

    fun relationshipIsValid(
        classification: PaymentLedgerClassification,
        relationship: PaymentLedgerRelationship?,
        relatedEventId: String?,
    ): Boolean = when (classification) {
        // A refund must name its original event through RefundOf and a 64-character lowercase hex
        // id. Every other classification must leave both relationship and relatedEventId null.
        PaymentLedgerClassification.Refund ->
            relationship == PaymentLedgerRelationship.RefundOf &&
                relatedEventId?.let(::isHash) == true
        else -> relationship == null && relatedEventId == null
    }

    /**
     * Only the origin/evidence pairings listed below are valid for each intent class. Any other
     * combination returns false, whatever the confidence.
     */
    fun sourceIsValid(
        intentClass: PaymentLedgerIntentClass,
        origin: PaymentLedgerOrigin,
        confidence: PaymentLedgerMetadataConfidence,
        evidenceKind: PaymentLedgerEvidenceKind,
    ): Boolean = when (Triple(intentClass, origin, evidenceKind)) {
        // These four economic pairings share one branch, and each requires AuthoritativeLocal
        // confidence.
        Triple(
            PaymentLedgerIntentClass.Economic,
            PaymentLedgerOrigin.SafeSend,
            PaymentLedgerEvidenceKind.SafeSendIntent,
        ),
        Triple(
            PaymentLedgerIntentClass.Economic,
            PaymentLedgerOrigin.PaymentRequest,
            PaymentLedgerEvidenceKind.SignedPaymentRequest,
        ),
        Triple(
            PaymentLedgerIntentClass.Economic,
            PaymentLedgerOrigin.PointOfSale,
            PaymentLedgerEvidenceKind.PointOfSaleInvoice,
        ),
        Triple(
            PaymentLedgerIntentClass.Economic,
            PaymentLedgerOrigin.ProtectedFunds,
            PaymentLedgerEvidenceKind.ProtectedFundsPlan,
        ) -> confidence == PaymentLedgerMetadataConfidence.AuthoritativeLocal

        Triple(
            PaymentLedgerIntentClass.Economic,
            PaymentLedgerOrigin.LegacyLocal,
            PaymentLedgerEvidenceKind.LegacyPaymentRecord,
        ) -> confidence == PaymentLedgerMetadataConfidence.AuthoritativeLocal

        Triple(
            PaymentLedgerIntentClass.Internal,
            PaymentLedgerOrigin.OwnTransfer,
            PaymentLedgerEvidenceKind.OwnTransferIntent,
        ) -> confidence == PaymentLedgerMetadataConfidence.AuthoritativeLocal

        // Unclassified legacy records and chain observations are the reverse case: they are valid
        // only when the confidence is not AuthoritativeLocal.
        Triple(
            PaymentLedgerIntentClass.Unclassified,
            PaymentLedgerOrigin.LegacyLocal,
            PaymentLedgerEvidenceKind.LegacyPaymentRecord,
        ) -> confidence != PaymentLedgerMetadataConfidence.AuthoritativeLocal

        Triple(
            PaymentLedgerIntentClass.Unclassified,
            PaymentLedgerOrigin.ChainObservation,
            PaymentLedgerEvidenceKind.ChainObservation,
        ) -> confidence != PaymentLedgerMetadataConfidence.AuthoritativeLocal

        else -> false
    }

    /**
     * Direction and classification have to agree with the intent class. Only Internal intents may
     * use OwnTransfer and Transfer, and Unclassified intents must be classified as Unknown.
     * Communication is rejected whatever the other two values are.
     */
    fun classificationIsValid(
        intentClass: PaymentLedgerIntentClass,
        direction: PaymentLedgerDirection,
        classification: PaymentLedgerClassification,
    ): Boolean = when (intentClass) {
        PaymentLedgerIntentClass.Economic ->
            direction != PaymentLedgerDirection.OwnTransfer &&
                classification != PaymentLedgerClassification.Transfer
        PaymentLedgerIntentClass.Internal ->
            direction == PaymentLedgerDirection.OwnTransfer &&
                classification == PaymentLedgerClassification.Transfer
        PaymentLedgerIntentClass.Unclassified ->
            direction != PaymentLedgerDirection.OwnTransfer &&
                classification == PaymentLedgerClassification.Unknown
        PaymentLedgerIntentClass.Communication -> false
    }

    // Length-prefixed field (UTF-8 byte count); -1 marks an absent value.
    private fun textField(name: String, value: String?): String {
        // The byte-count prefix keeps a value containing "\n" or "=" from being mistaken for a
        // field boundary. For example, memo "ab" becomes "memo=2:ab", "" becomes "memo=0:" and
        // null becomes "memo=-1:".
        if (value == null) return "$name=-1:"
        val bytes = value.toByteArray(Charsets.UTF_8)
        return "$name=${bytes.size}:$value"
    }
}
