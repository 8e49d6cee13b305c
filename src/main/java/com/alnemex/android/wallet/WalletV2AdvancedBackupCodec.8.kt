package com.alnemex.android.wallet

import com.alnemex.android.wallet.ledger.PaymentAcquisitionLotEntity
import com.alnemex.android.wallet.ledger.PaymentLedgerEventEntity
import com.alnemex.android.wallet.ledger.PaymentLedgerIntentEntity
import com.alnemex.android.wallet.ledger.PaymentLedgerRevisionEntity
import com.alnemex.android.wallet.ledger.PaymentLedgerTransactionBindingEntity
import com.alnemex.android.wallet.ledger.PaymentLotAllocationPlanEntity
import com.alnemex.android.wallet.ledger.PaymentValuationEntity
import com.alnemex.android.wallet.ledger.PaymentValuationRevisionEntity
import org.json.JSONArray
import org.json.JSONObject

// Encodes and decodes the programmable protection, KNS recovery, payment ledger, valuation and lot
// records to and from JSON, and encodes lot allocation plans.
internal object WalletV2AdvancedBackupCodec {
    /**
     * The bundle cap is applied only in decodeProgrammable. encodeProgrammable writes the list as
     * given, so callers keep bundles within this cap for the result to read back.
     */
    private const val MaxProgrammableBundles: Int = 1
    /**
     * This is the cap on pendingReveals entries accepted by decodeKns.
     */
    private const val MaxKnsPendingRecords: Int = 256
    /**
     * This is the cap on mediaUploadJournals entries accepted by decodeKns.
     */
    private const val MaxKnsMediaUploadJournals: Int = 32

    /**
     * These are the keys section() writes for every section. Each section decoder adds its own
     * array keys to this set before calling requireKeys.
     */
    private val SectionKeys = setOf("schemaVersion", "walletRootId", "network")
    /**
     * This set must name exactly the keys ledgerIntentJson writes. When a field is added to the
     * entity, update the encoder, this set and the positional decoder together.
     */
    private val LedgerIntentKeys = setOf(
        "walletRootId", "intentSha256", "network", "direction", "expectedAmountSompi", "economicGroupId",
        "eventCount", "totalAmountSompi", "createdAtMillis",
    )
    /**
     * This set must match ledgerBindingJson. replacesTxId, replacedByTxId and acceptedAtMillis are
     * listed even though their values may be null.
     */
    private val LedgerBindingKeys = setOf(
        "walletRootId", "eventId", "txId", "status", "replacesTxId", "replacedByTxId", "observedAtMillis",
        "acceptedAtMillis",
    )
    /**
     * This set must match ledgerRevisionJson. It has eleven keys, including the three nullable
     * transaction ids.
     */
    private val LedgerRevisionKeys = setOf(
        "walletRootId", "eventId", "revision", "revisionId", "reason", "previousStatus", "newStatus",
        "previousTxId", "newTxId", "replacementTxId", "changedAtMillis",
    )
    /**
     * This set must match valuationJson's seven keys.
     */
    private val ValuationKeys = setOf(
        "walletRootId", "valuationId", "eventId", "quoteCurrency", "latestRevision", "latestRevisionSha256",
        "createdAtMillis",
    )
    /**
     * This set must match the eleven keys lotJson writes. Both amountSompi and remainingSompi are
     * required, even when remainingSompi equals amountSompi.
     */
    private val LotKeys = setOf(
        "walletRootId", "lotId", "eventId", "quoteCurrency", "valuationId", "valuationRevisionSha256",
        "unitPriceCoefficient", "unitPriceScale", "amountSompi", "remainingSompi", "acquiredAtMillis",
    )

    /**
     * The output holds the three section keys plus "bundles", which is exactly the set
     * decodeProgrammable requires.
     */
    private fun encodeProgrammable(value: WalletV2ProgrammableProtectionBackup): JSONObject =
        section(value.schemaVersion, value.walletRootId, value.network).put(
            "bundles",
            JSONArray(value.bundles.map(::programmableBundleJson)),
        )

    private fun decodeProgrammable(value: JSONObject): WalletV2ProgrammableProtectionBackup {
        value.requireKeys(SectionKeys + "bundles")
        val bundles = value.strictArray("bundles")
        // The array length is checked against the cap before decodeObjects runs, so no bundle is
        // decoded from an array that exceeds it.
        bundles.requireMaximum(MaxProgrammableBundles)
        return WalletV2ProgrammableProtectionBackup(
            schemaVersion = value.strictInt("schemaVersion"),
            walletRootId = value.strictString("walletRootId"),
            network = value.strictString("network"),
            bundles = bundles.decodeObjects(::programmableBundle),
        )
    }

    /**
     * The output holds the three section keys plus both arrays. An empty list is still written as
     * an empty array, because decodeKns requires both keys.
     */
    private fun encodeKns(value: WalletV2KnsRecoveryBackup): JSONObject =
        section(value.schemaVersion, value.walletRootId, value.network)
            .put("pendingReveals", JSONArray(value.pendingReveals.map(::knsPendingJson)))
            .put("mediaUploadJournals", JSONArray(value.mediaUploadJournals.map(::knsJournalJson)))

    private fun decodeKns(value: JSONObject): WalletV2KnsRecoveryBackup {
        value.requireKeys(SectionKeys + setOf("pendingReveals", "mediaUploadJournals"))
        // Both arrays are fetched and checked against their caps before any element of either is
        // decoded.
        val pending = value.strictArray("pendingReveals")
        val journals = value.strictArray("mediaUploadJournals")
        pending.requireMaximum(MaxKnsPendingRecords)
        journals.requireMaximum(MaxKnsMediaUploadJournals)
        return WalletV2KnsRecoveryBackup(
            schemaVersion = value.strictInt("schemaVersion"),
            walletRootId = value.strictString("walletRootId"),
            network = value.strictString("network"),
            pendingReveals = pending.decodeObjects(::knsPending),
            mediaUploadJournals = journals.decodeObjects(::knsJournal),
        )
    }

    private fun ledgerIntentJson(value: PaymentLedgerIntentEntity): JSONObject =
        JSONObject().put("walletRootId", value.walletRootId).put("intentSha256", value.intentSha256)
            .put("network", value.network).put("direction", value.direction)
            .putNullable("expectedAmountSompi", value.expectedAmountSompi)
            .put("economicGroupId", value.economicGroupId).put("eventCount", value.eventCount)
            .put("totalAmountSompi", value.totalAmountSompi).put("createdAtMillis", value.createdAtMillis)

    private fun ledgerIntent(json: JSONObject): PaymentLedgerIntentEntity =
        json.also { it.requireKeys(LedgerIntentKeys) }.let {
            // Arguments are passed by position, so their order must follow the
            // PaymentLedgerIntentEntity constructor. Swapping two adjacent String or Long fields
            // would still compile and store values in the wrong fields.
            PaymentLedgerIntentEntity(
                it.strictString("walletRootId"), it.strictString("intentSha256"), it.strictString("network"),
                it.strictString("direction"), it.optionalLong("expectedAmountSompi"),
                it.strictString("economicGroupId"), it.strictInt("eventCount"), it.strictLong("totalAmountSompi"),
                it.strictLong("createdAtMillis"),
            )
        }

    private fun ledgerEventJson(value: PaymentLedgerEventEntity): JSONObject =
        JSONObject().put("walletRootId", value.walletRootId).put("eventId", value.eventId)
            .put("intentSha256", value.intentSha256)
            .putNullable("txId", value.txId).putNullable("outputIndex", value.outputIndex)
            .putNullable("paymentRequestId", value.paymentRequestId).put("network", value.network)
            .put("intentClass", value.intentClass).put("origin", value.origin)
            .put("metadataConfidence", value.metadataConfidence).put("evidenceKind", value.evidenceKind)
            .put("evidenceSha256", value.evidenceSha256).put("occurredAtMillis", value.occurredAtMillis)
            .putNullable("chainAcceptedAtMillis", value.chainAcceptedAtMillis).put("direction", value.direction)
            .put("classification", value.classification).put("asset", value.asset)
            .put("amountSompi", value.amountSompi).putNullable("paymentNetworkFeeSompi", value.paymentNetworkFeeSompi)
            .putNullable("expectedAmountSompi", value.expectedAmountSompi)
            .put("economicGroupId", value.economicGroupId).put("settlement", value.settlement)
            .putNullable("relationship", value.relationship).putNullable("relatedEventId", value.relatedEventId)
            .putNullable("counterpartyLabel", value.counterpartyLabel)
            .putNullable("counterpartyAddress", value.counterpartyAddress)
            .putNullable("sourceAddress", value.sourceAddress).putNullable("memo", value.memo)
            .put("status", value.status).putNullable("replacedByTxId", value.replacedByTxId)
            .put("revision", value.revision).put("createdAtMillis", value.createdAtMillis)
            .put("updatedAtMillis", value.updatedAtMillis)

    private fun ledgerEventEntity(json: JSONObject): PaymentLedgerEventEntity =
        json.also { it.requireKeys(LedgerEventKeys) }.let {
            // This call passes 33 arguments by position. Each must line up with ledgerEventJson's
            // field for the same constructor slot. Every field written with putNullable is read
            // back with an optional getter, so null values survive the round trip.
            PaymentLedgerEventEntity(
                it.strictString("walletRootId"), it.strictString("eventId"), it.strictString("intentSha256"),
                it.optionalString("txId"), it.optionalInt("outputIndex"), it.optionalString("paymentRequestId"),
                it.strictString("network"), it.strictString("intentClass"), it.strictString("origin"),
                it.strictString("metadataConfidence"), it.strictString("evidenceKind"),
                it.strictString("evidenceSha256"), it.strictLong("occurredAtMillis"),
                it.optionalLong("chainAcceptedAtMillis"), it.strictString("direction"),
                it.strictString("classification"), it.strictString("asset"), it.strictLong("amountSompi"),
                it.optionalLong("paymentNetworkFeeSompi"), it.optionalLong("expectedAmountSompi"),
                it.strictString("economicGroupId"), it.strictString("settlement"),
                it.optionalString("relationship"), it.optionalString("relatedEventId"),
                it.optionalString("counterpartyLabel"), it.optionalString("counterpartyAddress"),
                it.optionalString("sourceAddress"), it.optionalString("memo"), it.strictString("status"),
                it.optionalString("replacedByTxId"), it.strictInt("revision"),
                it.strictLong("createdAtMillis"), it.strictLong("updatedAtMillis"),
            )
        }

    private fun ledgerBindingJson(value: PaymentLedgerTransactionBindingEntity): JSONObject =
        JSONObject().put("walletRootId", value.walletRootId).put("eventId", value.eventId)
            .put("txId", value.txId).put("status", value.status)
            .putNullable("replacesTxId", value.replacesTxId).putNullable("replacedByTxId", value.replacedByTxId)
            .put("observedAtMillis", value.observedAtMillis).putNullable("acceptedAtMillis", value.acceptedAtMillis)

    private fun ledgerBindingEntity(json: JSONObject): PaymentLedgerTransactionBindingEntity =
        json.also { it.requireKeys(LedgerBindingKeys) }.let {
            // The positional order must follow the PaymentLedgerTransactionBindingEntity
            // constructor. Three of the first four arguments are adjacent Strings, so a swap would
            // not be caught by the compiler.
            PaymentLedgerTransactionBindingEntity(
                it.strictString("walletRootId"), it.strictString("eventId"), it.strictString("txId"),
                it.strictString("status"), it.optionalString("replacesTxId"),
                it.optionalString("replacedByTxId"), it.strictLong("observedAtMillis"),
                it.optionalLong("acceptedAtMillis"),
            )
        }

    private fun ledgerRevisionJson(value: PaymentLedgerRevisionEntity): JSONObject =
        JSONObject().put("walletRootId", value.walletRootId).put("eventId", value.eventId)
            .put("revision", value.revision).put("revisionId", value.revisionId)
            .put("reason", value.reason).put("previousStatus", value.previousStatus)
            .put("newStatus", value.newStatus).putNullable("previousTxId", value.previousTxId)
            .putNullable("newTxId", value.newTxId).putNullable("replacementTxId", value.replacementTxId)
            .put("changedAtMillis", value.changedAtMillis)

    private fun ledgerRevisionEntity(json: JSONObject): PaymentLedgerRevisionEntity =
        json.also { it.requireKeys(LedgerRevisionKeys) }.let {
            // revision is read as an Int and changedAtMillis as a Long, matching how
            // ledgerRevisionJson writes them. The three tx id fields are optional.
            PaymentLedgerRevisionEntity(
                it.strictString("walletRootId"), it.strictString("eventId"), it.strictInt("revision"),
                it.strictString("revisionId"), it.strictString("reason"), it.strictString("previousStatus"),
                it.strictString("newStatus"), it.optionalString("previousTxId"), it.optionalString("newTxId"),
                it.optionalString("replacementTxId"), it.strictLong("changedAtMillis"),
            )
        }

    private fun valuationJson(value: PaymentValuationEntity): JSONObject = JSONObject()
        .put("walletRootId", value.walletRootId).put("valuationId", value.valuationId)
        .put("eventId", value.eventId).put("quoteCurrency", value.quoteCurrency)
        .put("latestRevision", value.latestRevision).put("latestRevisionSha256", value.latestRevisionSha256)
        .put("createdAtMillis", value.createdAtMillis)

    private fun valuationEntity(json: JSONObject): PaymentValuationEntity =
        json.also { it.requireKeys(ValuationKeys) }.let {
            // latestRevision is read as an Int and latestRevisionSha256 as a required string.
            // Neither may be null here.
            PaymentValuationEntity(
                it.strictString("walletRootId"), it.strictString("valuationId"), it.strictString("eventId"),
                it.strictString("quoteCurrency"), it.strictInt("latestRevision"),
                it.strictString("latestRevisionSha256"), it.strictLong("createdAtMillis"),
            )
        }

    private fun valuationRevisionJson(value: PaymentValuationRevisionEntity): JSONObject =
        JSONObject().put("walletRootId", value.walletRootId).put("valuationId", value.valuationId)
            .put("revision", value.revision).put("revisionSha256", value.revisionSha256)
            .put("eventId", value.eventId).put("quoteCurrency", value.quoteCurrency)
            .put("unitPriceCoefficient", value.unitPriceCoefficient).put("unitPriceScale", value.unitPriceScale)
            .put("source", value.source).put("method", value.method)
            .putNullable("sourceReference", value.sourceReference).put("evidenceSha256", value.evidenceSha256)
            .put("originalValue", value.originalValue).put("priceTimestampMillis", value.priceTimestampMillis)
            .put("capturedAtMillis", value.capturedAtMillis).put("timeZoneOffsetMinutes", value.timeZoneOffsetMinutes)
            .putNullable("previousRevisionSha256", value.previousRevisionSha256)

    private fun valuationRevisionEntity(json: JSONObject): PaymentValuationRevisionEntity =
        json.also { it.requireKeys(ValuationRevisionKeys) }.let {
            // The positional order must follow the PaymentValuationRevisionEntity constructor.
            // unitPriceCoefficient and originalValue are read as strings, and
            // timeZoneOffsetMinutes as an Int.
            PaymentValuationRevisionEntity(
                it.strictString("walletRootId"), it.strictString("valuationId"), it.strictInt("revision"),
                it.strictString("revisionSha256"), it.strictString("eventId"),
                it.strictString("quoteCurrency"), it.strictString("unitPriceCoefficient"),
                it.strictInt("unitPriceScale"), it.strictString("source"), it.strictString("method"),
                it.optionalString("sourceReference"), it.strictString("evidenceSha256"),
                it.strictString("originalValue"), it.strictLong("priceTimestampMillis"),
                it.strictLong("capturedAtMillis"), it.strictInt("timeZoneOffsetMinutes"),
                it.optionalString("previousRevisionSha256"),
            )
        }

    private fun lotJson(value: PaymentAcquisitionLotEntity): JSONObject = JSONObject()
        .put("walletRootId", value.walletRootId).put("lotId", value.lotId).put("eventId", value.eventId)
        .put("quoteCurrency", value.quoteCurrency).put("valuationId", value.valuationId)
        .put("valuationRevisionSha256", value.valuationRevisionSha256)
        .put("unitPriceCoefficient", value.unitPriceCoefficient).put("unitPriceScale", value.unitPriceScale)
        .put("amountSompi", value.amountSompi).put("remainingSompi", value.remainingSompi)
        .put("acquiredAtMillis", value.acquiredAtMillis)

    private fun lotEntity(json: JSONObject): PaymentAcquisitionLotEntity =
        json.also { it.requireKeys(LotKeys) }.let {
            // unitPriceCoefficient is read as a string, so lotJson must keep writing it as text.
            // Changing either side to a number breaks the round trip, and the decimal would go
            // through JSON number parsing. unitPriceScale stays an Int alongside it.
            PaymentAcquisitionLotEntity(
                it.strictString("walletRootId"), it.strictString("lotId"), it.strictString("eventId"),
                it.strictString("quoteCurrency"), it.strictString("valuationId"),
                it.strictString("valuationRevisionSha256"), it.strictString("unitPriceCoefficient"),
                it.strictInt("unitPriceScale"), it.strictLong("amountSompi"),
                it.strictLong("remainingSompi"), it.strictLong("acquiredAtMillis"),
            )
        }

    /**
     * This object only encodes allocation plans; it has no matching decoder or key set. The
     * acquisition cost is written as a coefficient with a separate scale, alongside outputScale
     * and applicationSequence.
     */
    private fun planJson(value: PaymentLotAllocationPlanEntity): JSONObject = JSONObject()
        .put("walletRootId", value.walletRootId).put("planId", value.planId)
        .put("disposalEventId", value.disposalEventId).put("quoteCurrency", value.quoteCurrency)
        .put("method", value.method).put("outputScale", value.outputScale)
        .put("totalAcquisitionCostCoefficient", value.totalAcquisitionCostCoefficient)
        .put("totalAcquisitionCostScale", value.totalAcquisitionCostScale)
        .put("createdAtMillis", value.createdAtMillis).put("applicationSequence", value.applicationSequence)

}
