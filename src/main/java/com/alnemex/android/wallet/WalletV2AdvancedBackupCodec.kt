/*
 * Converts a wallet's advanced backup to and from org.json objects and checks it before either
 * direction completes. The backup covers the payment ledger, valuations with lot allocations,
 * identity continuity, programmable protection bundles and KNS recovery scope. Both encode and
 * decode call validated. It canonicalizes the root id and network, then checks each section
 * against them in a fixed order. The ledger goes first because the valuation check reads the
 * validated ledger's event ids. Each section check returns a copy with its lists sorted into a
 * canonical order. Decoding is strict: exact key sets, exact JSON value types, array lengths
 * capped before items are read, and the whole text capped at 64 MiB.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.identity.WalletIdentityChatBindingEntity
import com.alnemex.android.wallet.identity.WalletIdentityContactEntity
import com.alnemex.android.wallet.identity.WalletIdentityContactState
import com.alnemex.android.wallet.identity.WalletIdentityContactStatus
import com.alnemex.android.wallet.identity.WalletIdentityDeliveryCheckpoint
import com.alnemex.android.wallet.identity.WalletIdentityDeliveryCheckpointStatus
import com.alnemex.android.wallet.identity.WalletIdentityDeliveryEntity
import com.alnemex.android.wallet.identity.WalletIdentityHistoryEntity
import com.alnemex.android.wallet.identity.WalletIdentityRecoveryHistoryDisposition
import com.alnemex.android.wallet.identity.WalletIdentityRotationCodec
import com.alnemex.android.wallet.ledger.AcquisitionLot
import com.alnemex.android.wallet.ledger.PaymentAcquisitionLotEntity
import com.alnemex.android.wallet.ledger.PaymentExactDecimal
import com.alnemex.android.wallet.ledger.PaymentLedgerCanonical
import com.alnemex.android.wallet.ledger.PaymentLedgerClassification
import com.alnemex.android.wallet.ledger.PaymentLedgerDirection
import com.alnemex.android.wallet.ledger.PaymentLedgerEvent
import com.alnemex.android.wallet.ledger.PaymentLedgerEventEntity
import com.alnemex.android.wallet.ledger.PaymentLedgerEvidenceKind
import com.alnemex.android.wallet.ledger.PaymentLedgerIntent
import com.alnemex.android.wallet.ledger.PaymentLedgerIntentClass
import com.alnemex.android.wallet.ledger.PaymentLedgerIntentEntity
import com.alnemex.android.wallet.ledger.PaymentLedgerIntentOutput
import com.alnemex.android.wallet.ledger.PaymentLedgerMetadataConfidence
import com.alnemex.android.wallet.ledger.PaymentLedgerOrigin
import com.alnemex.android.wallet.ledger.PaymentLedgerOutputOwnership
import com.alnemex.android.wallet.ledger.PaymentLedgerRelationship
import com.alnemex.android.wallet.ledger.PaymentLedgerRevision
import com.alnemex.android.wallet.ledger.PaymentLedgerRevisionEntity
import com.alnemex.android.wallet.ledger.PaymentLedgerRevisionReason
import com.alnemex.android.wallet.ledger.PaymentLedgerSettlement
import com.alnemex.android.wallet.ledger.PaymentLedgerStatus
import com.alnemex.android.wallet.ledger.PaymentLedgerTransactionBinding
import com.alnemex.android.wallet.ledger.PaymentLedgerTransactionBindingEntity
import com.alnemex.android.wallet.ledger.PaymentLotAllocation
import com.alnemex.android.wallet.ledger.PaymentLotAllocationEntity
import com.alnemex.android.wallet.ledger.PaymentLotAllocationPlan
import com.alnemex.android.wallet.ledger.PaymentLotAllocationPlanEntity
import com.alnemex.android.wallet.ledger.PaymentLotSelectionMethod
import com.alnemex.android.wallet.ledger.PaymentValuationCanonical
import com.alnemex.android.wallet.ledger.PaymentValuationEntity
import com.alnemex.android.wallet.ledger.PaymentValuationMethod
import com.alnemex.android.wallet.ledger.PaymentValuationPoint
import com.alnemex.android.wallet.ledger.PaymentValuationRevisionEntity
import com.alnemex.android.wallet.ledger.PaymentValuationSource
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialNativeJson
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no mutable state. Every member is a constant or a function that builds new values, and
 * each check throws IllegalArgumentException from require. The exceptions are Long overflow in
 * sums, which throws ArithmeticException, and org.json lookups, which can throw JSONException.
 */
object WalletV2AdvancedBackupCodec {
    /**
     * Version of the advanced backup root. empty also stamps it on every section. validated
     * rejects any other root version. requireScope separately insists each section header says 1.
     */
    const val SchemaVersion = 1
    /**
     * The only wallet backup schema for which requireAdvancedForWalletSchema accepts, and demands,
     * an advanced section.
     */
    const val WalletSchemaVersion = 4
    /**
     * 64 MiB, that is 67,108,864 bytes. It is measured as the UTF-8 length of the compact JSON
     * text. encode checks it after building the output and decode checks it before reading any
     * field.
     */
    const val MaximumEncodedBytes = 64 * 1024 * 1024
    /**
     * validatedLedger checks the ledger's intent, event, binding and revision list sizes against
     * these four limits. The decode functions check raw array lengths against the private Max
     * constants further down before items are converted.
     */
    const val MaximumLedgerIntents = 10_000
    const val MaximumLedgerEvents = 50_000
    const val MaximumLedgerBindings = 100_000
    const val MaximumLedgerRevisions = 100_000
    const val MaximumValuations = 50_000
    const val MaximumValuationRevisions = 100_000
    const val MaximumAcquisitionLots = 50_000
    const val MaximumAllocationPlans = 50_000
    const val MaximumAllocations = 100_000
    /**
     * validatedIdentity checks contact, history, chat binding and delivery checkpoint counts
     * against these limits.
     */
    const val MaximumIdentityContacts = 256
    const val MaximumIdentityHistory = 2_048
    const val MaximumIdentityChatBindings = 256
    const val MaximumIdentityDeliveryCheckpoints = 2_048
    const val MaximumProgrammableBundles = 1
    /**
     * validatedKns compares the KNS lists against these two limits before it requires both lists
     * to be empty.
     */
    const val MaximumKnsPendingReveals = 256
    const val MaximumKnsMediaUploadJournals = 32

    /**
     * Builds a backup whose every section is empty and carries the given root and network, then
     * runs it through validated. So a root that is not a lowercase canonical UUID, or a network
     * other than "mainnet" or "testnet", throws instead of returning. Empty lists pass every
     * section rule. For example, the ledger's rule that event intent hashes equal stored intent
     * hashes compares two empty sets.
     */
    fun empty(walletRootId: String, network: String): WalletV2AdvancedBackup {
        return validated(
            WalletV2AdvancedBackup(
                schemaVersion = SchemaVersion,
                walletRootId = walletRootId,
                network = network,
                paymentLedger = WalletV2PaymentLedgerBackup(SchemaVersion, walletRootId, network, emptyList(), emptyList(), emptyList(), emptyList()),
                paymentValuation = WalletV2PaymentValuationBackup(SchemaVersion, walletRootId, network, emptyList(), emptyList(), emptyList(), emptyList(), emptyList()),
                identityContinuity = WalletV2IdentityContinuityBackup(SchemaVersion, walletRootId, network, emptyList(), emptyList(), emptyList(), emptyList()),
                programmableProtection = WalletV2ProgrammableProtectionBackup(SchemaVersion, walletRootId, network, emptyList()),
                knsRecovery = WalletV2KnsRecoveryBackup(SchemaVersion, walletRootId, network, emptyList(), emptyList()),
            ),
        )
    }

    // Wallet schemas 1 to 3 carry no advanced section; the current wallet schema requires one.
    fun requireAdvancedForWalletSchema(walletSchemaVersion: Int, advanced: WalletV2AdvancedBackup?): WalletV2AdvancedBackup? {
        // The result is null for the three legacy schemas. For the current schema it is the
        // validated, canonically sorted copy, so callers should keep the returned value rather
        // than the argument.
        return when (walletSchemaVersion) {
            1, 2, 3 -> {
                // A legacy schema that arrives with an advanced section throws rather than
                // silently dropping it.
                require(advanced == null)
                null
            }
            // For wallet schema 4, a missing advanced section throws through requireNotNull. Any
            // other version, such as 0 or 5, falls to the else branch and throws.
            WalletSchemaVersion -> requireNotNull(advanced).let(::validated)
            else -> throw IllegalArgumentException("Unsupported wallet backup schema")
        }
    }

    @Throws(JSONException::class)
    fun encode(value: WalletV2AdvancedBackup): JSONObject {
        // Validating first means the JSON is written from the canonical copy, so two backups
        // holding the same rows in different list order produce arrays in the same order.
        val backup = validated(value)
        return JSONObject()
            .put("schemaVersion", backup.schemaVersion)
            .put("walletRootId", backup.walletRootId)
            .put("network", backup.network)
            .put("paymentLedger", encodeLedger(backup.paymentLedger))
            .put("paymentValuation", encodeValuation(backup.paymentValuation))
            .put("identityContinuity", encodeIdentity(backup.identityContinuity))
            .put("programmableProtection", encodeProgrammable(backup.programmableProtection))
            .put("knsRecovery", encodeKns(backup.knsRecovery))
            .also { require(it.toString().toByteArray(StandardCharsets.UTF_8).size <= MaximumEncodedBytes) }
    }

    @Throws(JSONException::class)
    fun decode(value: JSONObject): WalletV2AdvancedBackup {
        // The size cap is checked before the key check or any section decoding, so oversized input
        // is rejected without converting any rows. toString still serializes the whole tree once.
        require(value.toString().toByteArray(StandardCharsets.UTF_8).size <= MaximumEncodedBytes)
        // The root object must have exactly the eight keys in RootKeys. A missing or extra key
        // throws.
        value.requireKeys(RootKeys)
        // The section decoders below check only shape and JSON types. Every cross-reference, hash
        // and ordering rule is applied afterwards by validated on the assembled raw value.
        return validated(
            WalletV2AdvancedBackup(
                schemaVersion = value.strictInt("schemaVersion"),
                walletRootId = value.strictString("walletRootId"),
                network = value.strictString("network"),
                paymentLedger = decodeLedger(value.strictObject("paymentLedger")),
                paymentValuation = decodeValuation(value.strictObject("paymentValuation")),
                identityContinuity = decodeIdentity(value.strictObject("identityContinuity")),
                programmableProtection = decodeProgrammable(value.strictObject("programmableProtection")),
                knsRecovery = decodeKns(value.strictObject("knsRecovery")),
            ),
        )
    }

    /**
     * Canonicalizes root and network first and passes them to every section check, which then
     * requires each section header and row to carry them. Ledger validation must come before
     * valuation, which receives the validated ledger and takes its event ids from it. The returned
     * backup is a new object with sorted lists and SchemaVersion written back.
     */
    fun validated(value: WalletV2AdvancedBackup): WalletV2AdvancedBackup {
        require(value.schemaVersion == SchemaVersion)
        // Accepts only a string that UUID.fromString parses and that equals its own lowercase
        // rendering. Uppercase UUIDs, and forms that parse but render differently, throw.
        val root = canonicalRoot(value.walletRootId)
        val network = canonicalNetwork(value.network)
        val ledger = validatedLedger(value.paymentLedger, root, network)
        val valuation = validatedValuation(value.paymentValuation, root, network, ledger)
        val identity = validatedIdentity(value.identityContinuity, root, network)
        val programmable = validatedProgrammable(value.programmableProtection, root, network)
        val kns = validatedKns(value.knsRecovery, root, network)
        return WalletV2AdvancedBackup(SchemaVersion, root, network, ledger, valuation, identity, programmable, kns)
    }

    /**
     * Header keys shared by every section object. Each section decoder adds its list keys to this
     * set before calling requireKeys.
     */
    private val SectionKeys = setOf("schemaVersion", "walletRootId", "network")
    /**
     * Each row key set must equal exactly the keys its paired JSON writer puts, because
     * requireKeys compares whole sets. A field added to a writer but not here makes decoding
     * reject the codec's own output.
     */
    private val LedgerIntentKeys = setOf("walletRootId", "intentSha256", "network", "direction", "expectedAmountSompi", "economicGroupId", "eventCount", "totalAmountSompi", "createdAtMillis")
    private val LedgerEventKeys = setOf("walletRootId", "eventId", "intentSha256", "txId", "outputIndex", "paymentRequestId", "network", "intentClass", "origin", "metadataConfidence", "evidenceKind", "evidenceSha256", "occurredAtMillis", "chainAcceptedAtMillis", "direction", "classification", "asset", "amountSompi", "paymentNetworkFeeSompi", "expectedAmountSompi", "economicGroupId", "settlement", "relationship", "relatedEventId", "counterpartyLabel", "counterpartyAddress", "sourceAddress", "memo", "status", "replacedByTxId", "revision", "createdAtMillis", "updatedAtMillis")
    private val LedgerBindingKeys = setOf("walletRootId", "eventId", "txId", "status", "replacesTxId", "replacedByTxId", "observedAtMillis", "acceptedAtMillis")
    private val LedgerRevisionKeys = setOf("walletRootId", "eventId", "revision", "revisionId", "reason", "previousStatus", "newStatus", "previousTxId", "newTxId", "replacementTxId", "changedAtMillis")
    private val ValuationKeys = setOf("walletRootId", "valuationId", "eventId", "quoteCurrency", "latestRevision", "latestRevisionSha256", "createdAtMillis")
    private val ValuationRevisionKeys = setOf("walletRootId", "valuationId", "revision", "revisionSha256", "eventId", "quoteCurrency", "unitPriceCoefficient", "unitPriceScale", "source", "method", "sourceReference", "evidenceSha256", "originalValue", "priceTimestampMillis", "capturedAtMillis", "timeZoneOffsetMinutes", "previousRevisionSha256")
    private val LotKeys = setOf("walletRootId", "lotId", "eventId", "quoteCurrency", "valuationId", "valuationRevisionSha256", "unitPriceCoefficient", "unitPriceScale", "amountSompi", "remainingSompi", "acquiredAtMillis")
    private val PlanKeys = setOf("walletRootId", "planId", "disposalEventId", "quoteCurrency", "method", "outputScale", "totalAcquisitionCostCoefficient", "totalAcquisitionCostScale", "createdAtMillis", "applicationSequence")
    private val AllocationKeys = setOf("walletRootId", "planId", "position", "lotId", "amountSompi", "acquisitionCostCoefficient", "acquisitionCostScale", "remainingBeforeSompi", "remainingAfterSompi")
    private val IdentityContactKeys = setOf("stableContactId", "network", "sequence", "currentIdentityAddress", "currentIdentityPublicKeyHex", "previousIdentityAddress", "previousIdentityPublicKeyHex", "activeRotationId", "lastRotationId", "graceUntilMillis", "status", "createdAtMillis", "updatedAtMillis")
    private val IdentityHistoryKeys = setOf("stableContactId", "identityAddress", "identityPublicKeyHex", "sequence", "rotationId", "disposition", "recordedAtMillis")
    private val IdentityBindingKeys = setOf("stableContactId", "peerAddress", "boundAtMillis")
    private val IdentityDeliveryKeys = setOf("deliveryPacketId", "stableContactId", "rotationId", "sequence", "network", "recipientAddress", "recipientPublicKeyHex", "packetDigestHex", "expiresAtMillis", "state", "attemptCount", "nextAttemptAtMillis", "acknowledgedAtMillis", "createdAtMillis", "updatedAtMillis")
    private val ProgrammableBundleKeys = setOf("backupId", "exportedAtMillis", "canonicalBundleJson")
    private val KnsPendingKeys = setOf("recoveryHandle", "state", "recoveryExpiresAtMillis", "createdAtMillis", "updatedAtMillis", "decryptedPayloadBase64Url")
    private val KnsJournalKeys = setOf("handle", "state", "nextAttemptAtMillis", "retainedUntilMillis", "createdAtMillis", "updatedAtMillis", "decryptedPayloadBase64Url")
    /**
     * Key set of the root object written by encode and required by decode.
     */
    private val RootKeys = setOf("schemaVersion", "walletRootId", "network", "paymentLedger", "paymentValuation", "identityContinuity", "programmableProtection", "knsRecovery")

    /**
     * Checks a payment ledger backup for consistency with the given wallet root and network
     * and returns it with its intents, events, bindings and revisions in canonical order.
     */
    private fun validatedLedger(
        value: WalletV2PaymentLedgerBackup,
        root: String,
        network: String,
    ): WalletV2PaymentLedgerBackup {
        // The section header must say schema version 1 and repeat the backup's root and network
        // exactly.
        requireScope(value, root, network)
        require(value.intents.size <= MaximumLedgerIntents)
        require(value.events.size <= MaximumLedgerEvents)
        require(value.transactionBindings.size <= MaximumLedgerBindings)
        require(value.revisions.size <= MaximumLedgerRevisions)
        // ledgerEvent converts each row to the domain type and throws on any unknown enum string
        // or an event that fails isValid. Sorting by intent hash, output index (null as -1) and
        // event id groups each intent's outputs together in output order. The later per-intent
        // order check and intent hash depend on that order.
        val events = value.events.map(::ledgerEvent).sortedWith(
            compareBy<PaymentLedgerEvent>({ it.intentSha256 }, { it.outputIndex ?: -1 }, { it.eventId }),
        )
        // Network is compared through persistedName, the lowercased enum name. For example,
        // Mainnet gives "mainnet", matching the canonical network string.
        events.forEach {
            require(it.walletRootId == root && it.network.persistedName() == network)
        }
        requireUnique(events) { it.eventId }
        // groupBy keeps the sorted order inside each group, so every list here is already ordered
        // by output index, then event id.
        val eventsByIntent = events.groupBy { it.intentSha256 }
        // Intents are stored ordered by creation time, with ties broken by intent hash.
        val compiledIntents = value.intents.sortedWith(compareBy({ it.createdAtMillis }, { it.intentSha256 }))
        requireUnique(compiledIntents) { it.intentSha256 }
        // Intents and events must name exactly the same hashes. An intent with no events, or an
        // event whose intent row is absent, throws. This also guarantees the requireNotNull lookup
        // inside the loop finds a group.
        require(eventsByIntent.keys == compiledIntents.map { it.intentSha256 }.toSet())
        compiledIntents.forEach { compiled ->
            require(compiled.walletRootId == root)
            require(compiled.network == network)
            require(PaymentLedgerCanonical.isHash(compiled.intentSha256))
            require(PaymentLedgerCanonical.isHash(compiled.economicGroupId))
            // The stored direction string must be one of PaymentLedgerDirection's persisted
            // values.
            require(compiled.direction in PaymentLedgerDirection.entries.map { it.persistedValue })
            // A null expected amount means the intent has no target. A present one must be
            // positive.
            require(compiled.expectedAmountSompi == null || compiled.expectedAmountSompi > 0L)
            require(compiled.createdAtMillis > 0L)

            val owned = requireNotNull(eventsByIntent[compiled.intentSha256])
            // An intent owns between 1 and 256 output events.
            require(owned.size in 1..256)
            // The lowest-indexed output supplies the intent-wide fields that every other row must
            // repeat. Per-row values may differ: event id, txId, output index, amount, fee,
            // status, replacement tx, revision, acceptance and update times.
            val first = owned.first()
            owned.forEach { row ->
                require(row.walletRootId == root)
                require(row.intentSha256 == first.intentSha256)
                require(row.paymentRequestId == first.paymentRequestId)
                require(row.network.persistedName() == network)
                require(row.intentClass == first.intentClass)
                require(row.origin == first.origin)
                require(row.metadataConfidence == first.metadataConfidence)
                require(row.evidenceKind == first.evidenceKind && row.evidenceSha256 == first.evidenceSha256)
                require(row.occurredAtMillis == first.occurredAtMillis)
                require(row.direction.persistedValue == compiled.direction)
                require(row.classification == first.classification)
                require(row.asset == first.asset)
                require(row.expectedAmountSompi == compiled.expectedAmountSompi)
                require(row.economicGroupId == compiled.economicGroupId)
                require(row.relationship == first.relationship && row.relatedEventId == first.relatedEventId)
                require(row.counterpartyLabel == first.counterpartyLabel)
                require(row.counterpartyAddress == first.counterpartyAddress)
                require(row.sourceAddress == first.sourceAddress)
                require(row.memo == first.memo)
                require(row.createdAtMillis == compiled.createdAtMillis)
            }
            // Every event in a stored intent must carry an output index, since the intent hash is
            // computed over indexed outputs.
            owned.forEach { require(it.outputIndex != null) }
            // Output indices must be distinct. For example, indices 0, 1, 1 give a set of two for
            // three rows and throw.
            require(owned.map { it.outputIndex }.toSet().size == owned.size)
            // Confirms the group is in output index order, then event id order. The intent hash
            // below is computed over the outputs in this order.
            require(owned == owned.sortedWith(compareBy<PaymentLedgerEvent>({ it.outputIndex ?: -1 }, { it.eventId })))
            // Only the first output row may carry the network fee.
            owned.drop(1).forEach { require(it.paymentNetworkFeeSompi == null) }
            // The stored event count and total must match the rows. checkedSum throws
            // ArithmeticException if the amounts overflow a Long.
            require(compiled.eventCount == owned.size)
            val total = checkedSum(owned.map { it.amountSompi })
            require(compiled.totalAmountSompi == total)
            // Settlement is derived from the summed amounts and every row must carry it. For
            // example, with expected 1000 and outputs of 400 and 500, the total is 900, so every
            // row must say Partial. With no expected amount every row must say NotApplicable.
            val settlement = ledgerSettlement(total, first.expectedAmountSompi)
            require(owned.all { it.settlement == settlement })
            require(first.intentSha256 == compiled.intentSha256)
            // Recomputes the intent hash from the first row's shared fields plus every output's
            // index, amount and ownership, and requires it to equal the stored hash. Editing any
            // shared metadata, amount or output index therefore breaks the backup.
            require(PaymentLedgerCanonical.intentSha256(PaymentLedgerIntent(
                walletRootId = root,
                network = first.network,
                intentClass = first.intentClass,
                origin = first.origin,
                metadataConfidence = first.metadataConfidence,
                evidenceKind = first.evidenceKind,
                evidenceSha256 = first.evidenceSha256,
                direction = first.direction,
                classification = first.classification,
                outputs = owned.map {
                    PaymentLedgerIntentOutput(
                        requireNotNull(it.outputIndex),
                        it.amountSompi,
                        when (it.direction) {
                            // Ownership is implied by direction. Incoming and own-transfer outputs
                            // belong to the wallet; outgoing outputs go to an external party.
                            PaymentLedgerDirection.Incoming,
                            PaymentLedgerDirection.OwnTransfer,
                            -> PaymentLedgerOutputOwnership.WalletOwned
                            PaymentLedgerDirection.Outgoing -> PaymentLedgerOutputOwnership.External
                        },
                    )
                },
                networkFeeSompi = first.paymentNetworkFeeSompi,
                expectedAmountSompi = first.expectedAmountSompi,
                economicGroupId = first.economicGroupId,
                paymentRequestId = first.paymentRequestId,
                relationship = first.relationship,
                relatedEventId = first.relatedEventId,
                counterpartyLabel = first.counterpartyLabel,
                counterpartyAddress = first.counterpartyAddress,
                sourceAddress = first.sourceAddress,
                memo = first.memo,
                occurredAtMillis = first.occurredAtMillis,
                createdAtMillis = first.createdAtMillis,
            )) == compiled.intentSha256)
        }
        // Within one economic group every intent must share root, network, direction and expected
        // amount. The sum result is discarded, but computing it makes a group whose combined event
        // amounts overflow a Long throw ArithmeticException.
        intentsByGroup@ run {
            val intentsByGroup = compiledIntents.groupBy { it.economicGroupId }
            intentsByGroup.forEach { (_, rows) ->
                val first = rows.first()
                rows.forEach {
                    require(it.walletRootId == first.walletRootId && it.network == first.network)
                    require(it.direction == first.direction && it.expectedAmountSompi == first.expectedAmountSompi)
                }
                checkedSum(rows.flatMap { eventsByIntent.getValue(it.intentSha256) }.map { it.amountSompi })
            }
        }
        // Revisions are ordered by event, then revision number. Each event/revision pair and each
        // revision id must occur once.
        val revisions = value.revisions.sortedWith(compareBy({ it.eventId }, { it.revision }))
        requireUnique(revisions) { "${it.eventId}:${it.revision}" }
        requireUnique(revisions) { it.revisionId }
        val revisionsByEvent = revisions.groupBy { it.eventId }
        // A revision for an event that is not in the backup throws. Each key is found by a linear
        // scan over all events.
        revisionsByEvent.keys.forEach { eventId ->
            require(events.any { it.eventId == eventId })
        }
        // Bindings are ordered by event, observed time and txId. The same order is produced by
        // expectedLedgerBindings for one event.
        val bindings = value.transactionBindings.sortedWith(compareBy({ it.eventId }, { it.observedAtMillis }, { it.txId }))
        // An event can be bound to a transaction only once.
        requireUnique(bindings) { "${it.eventId}:${it.txId}" }
        val bindingsByEvent = bindings.groupBy { it.eventId }
        bindingsByEvent.keys.forEach { eventId ->
            require(events.any { it.eventId == eventId })
        }
        // Runs for every event, including events with no revisions. Such an event must still be in
        // the initial state: Pending, no tx, revision 0, updated at its creation time, with no
        // bindings.
        events.forEach { event ->
            val history = validateLedgerRevisionHistory(event, revisionsByEvent[event.eventId].orEmpty())
            // ledgerBinding turns each stored row into the domain type and throws on an unknown
            // status string.
            val persistedBindings = bindingsByEvent[event.eventId].orEmpty().map(::ledgerBinding)
            // Stored bindings must equal, in order, the bindings derived from the event's revision
            // history. Both lists follow the sort by event, observed time and transaction.
            require(persistedBindings == expectedLedgerBindings(root, event.eventId, history))
        }
        // Events go back to entity form from the validated domain objects, in their sorted order.
        // Intents, bindings and revisions are returned as sorted above.
        return WalletV2PaymentLedgerBackup(
            schemaVersion = 1,
            walletRootId = root,
            network = network,
            intents = compiledIntents,
            events = events.map(::ledgerEventEntity),
            transactionBindings = bindings,
            revisions = revisions,
        )
    }

    /**
     * Checks valuations, their revision chains, acquisition lots, allocation plans and allocations
     * against each other and against the validated ledger's events. Returns them in canonical
     * order. The allocation replay at the end depends on the plan sequences checked earlier.
     */
    private fun validatedValuation(
        value: WalletV2PaymentValuationBackup,
        root: String,
        network: String,
        ledger: WalletV2PaymentLedgerBackup,
    ): WalletV2PaymentValuationBackup {
        requireScope(value, root, network)
        // Acquisition lots and allocation plans share the valuation record limit. Allocations have
        // their own.
        require(value.valuations.size <= VALUATION_MAX)
        require(value.revisions.size <= VALUATION_REVISION_MAX)
        require(value.acquisitionLots.size <= VALUATION_MAX)
        require(value.allocationPlans.size <= VALUATION_MAX)
        require(value.allocations.size <= ALLOCATION_MAX)
        // Valuations and plans may reference only events in the already validated ledger, so this
        // check needs the ledger result rather than the raw ledger input.
        val eventIds = ledger.events.mapTo(HashSet()) { it.eventId }
        val valuations = value.valuations.sortedBy { it.valuationId }
        requireUnique(valuations) { it.valuationId }
        // At most one valuation per event and quote currency.
        requireUnique(valuations) { "${it.eventId}:${it.quoteCurrency}" }
        val revisions = value.revisions.sortedWith(compareBy({ it.valuationId }, { it.revision }))
        requireUnique(revisions) { "${it.valuationId}:${it.revision}" }
        // Revision hashes are unique across all valuations. That lets revisionsById map each hash
        // to exactly one revision.
        requireUnique(revisions) { it.revisionSha256 }
        val revisionsByValuation = revisions.groupBy { it.valuationId }
        // A revision whose valuation id has no valuation row throws.
        require(revisionsByValuation.keys.all { valuationId -> valuations.any { it.valuationId == valuationId } })
        valuations.forEach { valuation ->
            require(valuation.walletRootId == root)
            require(PaymentLedgerCanonical.isHash(valuation.valuationId))
            require(PaymentLedgerCanonical.isHash(valuation.eventId))
            require(valuation.eventId in eventIds)
            require(valuation.createdAtMillis > 0L)
            // The id must be the one PaymentValuationCanonical derives from root, event and
            // currency, so a valuation cannot be relabeled to another event or currency.
            require(valuation.valuationId == PaymentValuationCanonical.valuationId(root, valuation.eventId, valuation.quoteCurrency))
            val entries = revisionsByValuation[valuation.valuationId].orEmpty()
            // Every valuation needs at least one revision.
            require(entries.isNotEmpty())
            // Revisions must be numbered from zero and chained by their previous hash.
            var previous: PaymentValuationPoint? = null
            entries.forEachIndexed { index, entity ->
                require(entity.walletRootId == root)
                require(entity.valuationId == valuation.valuationId)
                require(entity.eventId == valuation.eventId)
                require(entity.quoteCurrency == valuation.quoteCurrency)
                // After sorting, a valuation's revisions must be numbered exactly 0, 1, 2 and so
                // on. For example, revisions 0 and 2 without 1 fail at index 1.
                require(entity.revision == index)
                val point = valuationPoint(entity)
                // Each revision must also pass PaymentValuationPoint's own isValid check.
                require(point.isValid)
                if (previous == null) require(point.previousRevisionSha256 == null)
                else require(point.previousRevisionSha256 == previous!!.revisionSha256)
                previous = point
            }
            // The valuation header must point at the last revision by number and by hash. Its
            // creation time must equal the capture time of revision 0.
            require(valuation.latestRevision == entries.lastIndex)
            require(valuation.latestRevisionSha256 == entries.last().revisionSha256)
            require(valuation.createdAtMillis == entries.first().capturedAtMillis)
        }
        val revisionsById = revisions.associateBy { it.revisionSha256 }
        val lots = value.acquisitionLots.sortedBy { it.lotId }
        requireUnique(lots) { it.lotId }
        // At most one acquisition lot per event and quote currency.
        requireUnique(lots) { "${it.eventId}:${it.quoteCurrency}" }
        lots.forEach { lot ->
            require(lot.walletRootId == root)
            // Each lot must pass AcquisitionLot.isValid once converted.
            require(acquisitionLot(lot).isValid())
            // A lot's price must come from an existing valuation revision, which need not be the
            // latest one. Valuation id, event, currency and unit price must be copied from that
            // revision exactly.
            val revision = revisionsById[lot.valuationRevisionSha256]
            require(revision != null)
            require(revision.valuationId == lot.valuationId)
            require(revision.eventId == lot.eventId)
            require(revision.quoteCurrency == lot.quoteCurrency)
            require(revision.unitPriceCoefficient == lot.unitPriceCoefficient)
            require(revision.unitPriceScale == lot.unitPriceScale)
        }
        // Plans are ordered by application sequence, ties broken by plan id.
        val plans = value.allocationPlans.sortedWith(compareBy({ it.applicationSequence }, { it.planId }))
        requireUnique(plans) { it.planId }
        requireUnique(plans) { it.disposalEventId }
        requireUnique(plans) { it.applicationSequence.toString() }
        // After sorting, sequences must be exactly 1 through n. For example, three plans need 1,
        // 2, 3; the sequence 1, 2, 4 throws.
        require(plans.map { it.applicationSequence } == (1L..plans.size.toLong()).toList())
        // Allocations are ordered by plan, then position. One lot may appear at most once in a
        // given plan.
        val allocations = value.allocations.sortedWith(compareBy({ it.planId }, { it.position }))
        requireUnique(allocations) { "${it.planId}:${it.position}" }
        requireUnique(allocations) { "${it.planId}:${it.lotId}" }
        val allocationsByPlan = allocations.groupBy { it.planId }
        // An allocation whose plan id has no plan row throws.
        require(allocationsByPlan.keys.all { planId -> plans.any { it.planId == planId } })
        val lotsById = lots.associateBy { it.lotId }
        // Plan id to application sequence. The lot replay below uses it to order a lot's
        // allocations across plans.
        val sequences = plans.associate { it.planId to it.applicationSequence }
        plans.forEach { plan ->
            require(plan.walletRootId == root)
            require(PaymentLedgerCanonical.isHash(plan.planId))
            require(plan.disposalEventId in eventIds)
            require(plan.applicationSequence > 0L)
            require(plan.createdAtMillis > 0L)
            // Output and total cost scales must lie in 0..18. The total cost's scale must equal
            // the plan's output scale.
            require(plan.outputScale in 0..18)
            require(plan.totalAcquisitionCostScale in 0..18)
            val totalCost = PaymentExactDecimal(plan.totalAcquisitionCostCoefficient, plan.totalAcquisitionCostScale)
            require(totalCost.scale == plan.outputScale)
            // The method string must match a PaymentLotSelectionMethod persisted value, otherwise
            // it throws.
            val method = PaymentLotSelectionMethod.values().firstOrNull { it.persistedValue == plan.method }
                ?: throw IllegalArgumentException("Unsupported enum value")
            val entries = allocationsByPlan[plan.planId].orEmpty()
            require(entries.isNotEmpty())
            // Positions must be exactly 0 through n-1 after sorting. A plan with no allocations
            // throws on the check before.
            require(entries.map { it.position } == entries.indices.toList())
            // Each leg draws a positive amount from its lot's balance. For example, before 500 and
            // amount 200 require after 300. The lot must exist in the plan's currency, and the
            // before balance cannot exceed the lot's original amount.
            val verifiedLegs = entries.map { entry ->
                require(entry.walletRootId == root)
                require(entry.amountSompi > 0L)
                require(entry.remainingBeforeSompi >= entry.amountSompi)
                require(entry.remainingAfterSompi == entry.remainingBeforeSompi - entry.amountSompi)
                val lot = requireNotNull(lotsById[entry.lotId])
                require(lot.quoteCurrency == plan.quoteCurrency)
                require(entry.remainingBeforeSompi <= lot.amountSompi)
                val cost = PaymentExactDecimal(entry.acquisitionCostCoefficient, entry.acquisitionCostScale)
                require(cost.scale == plan.outputScale)
                // The stored cost must equal the lot's unit price applied to the amount at the
                // plan's output scale by fiatAmount. A cost therefore cannot be edited
                // independently of the lot's price.
                require(cost == PaymentExactDecimal(lot.unitPriceCoefficient, lot.unitPriceScale).fiatAmount(entry.amountSompi, plan.outputScale))
                PaymentLotAllocation(entry.lotId, entry.amountSompi, cost)
            }
            // exactCostTotal sums the verified leg costs at the output scale. The result must
            // equal the plan's stored total.
            require(exactCostTotal(verifiedLegs.map { it.acquisitionCost }, plan.outputScale) == totalCost)
            // Rebuilds the plan from verified legs and recomputes its canonical id. A changed leg,
            // method, currency, disposal event or total makes the stored plan id mismatch.
            val rebuilt = PaymentLotAllocationPlan(
                plan.planId, root, plan.disposalEventId, plan.quoteCurrency, method,
                plan.outputScale, verifiedLegs, totalCost, emptyList(),
            )
            require(PaymentValuationCanonical.planId(rebuilt) == plan.planId)
        }
        // Replay each lot's allocations in plan application order to check the running balance.
        val unspentByLot = allocations.groupBy { it.lotId }
        // A lot with no allocations must still have its full amount remaining.
        lots.forEach { lot ->
            var expected = lot.amountSompi
            // Across plans the order is application sequence, then position within a plan. For
            // example, a lot of 1000 drawn 300 by plan 1 and 700 by plan 2 must show 1000 to 700,
            // then 700 to 0, and must store 0 remaining.
            unspentByLot[lot.lotId].orEmpty()
                .sortedWith(compareBy<PaymentLotAllocationEntity>({ sequences.getValue(it.planId) }, { it.position }))
                .forEach { entry ->
                    require(entry.remainingBeforeSompi == expected)
                    // Each draw is at least 1 and at most the running balance, so a lot can never
                    // be overdrawn.
                    require(entry.amountSompi in 1..expected)
                    expected -= entry.amountSompi
                    require(entry.remainingAfterSompi == expected)
                }
            require(expected == lot.remainingSompi)
        }
        // Returns schema version 1 with every list in the sorted order established above.
        return WalletV2PaymentValuationBackup(
            1, root, network, valuations,
            revisions, lots, plans, allocations,
        )
    }

    /**
     * Checks contacts, their identity history, chat bindings and delivery checkpoints. Each record
     * must reference a known contact on the same network, and identity addresses must not be
     * reused anywhere in the section.
     */
    private fun validatedIdentity(
        value: WalletV2IdentityContinuityBackup,
        root: String,
        network: String
    ): WalletV2IdentityContinuityBackup {
        requireScope(value, root, network)
        require(value.contacts.size <= MaximumIdentityContacts && value.history.size <= MaximumIdentityHistory)
        require(value.chatBindings.size <= MaximumIdentityChatBindings && value.deliveryCheckpoints.size <= MaximumIdentityDeliveryCheckpoints)
        // Converts the canonical network string to CoreNetwork for the identity domain checks.
        // Only "mainnet" and "testnet" map.
        val coreNetwork = coreNetwork(network)
        val contacts = value.contacts.sortedBy { it.stableContactId }
        requireUnique(contacts) { it.stableContactId }
        // Current identity addresses are distinct across contacts. Among contacts that have one,
        // last rotation ids are distinct too.
        requireUnique(contacts) { it.currentIdentityAddress }
        requireUnique(contacts.mapNotNull { it.lastRotationId }) { it }
        // History is ordered by contact, then sequence, then address.
        val history = value.history.sortedWith(
            compareBy<WalletIdentityHistoryEntity> { it.stableContactId }
                .thenBy { it.sequence }
                .thenBy { it.identityAddress }
        )
        // Each history address appears only once in the whole history list.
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
        // Contact network must match the section, creation time must be positive, and the update
        // time cannot precede creation.
        contacts.forEach { contact ->
            require(
                contact.network == network &&
                    contact.createdAtMillis > 0 &&
                    contact.updatedAtMillis >= contact.createdAtMillis
            )
            // The status string must match a WalletIdentityContactStatus wire value.
            val status = WalletIdentityContactStatus.entries.firstOrNull {
                it.wireValue == contact.status
            } ?: throw IllegalArgumentException("Unsupported enum value")
            val contactHistory = historyByContact[contact.stableContactId].orEmpty()
            // Builds the domain contact state, passing the addresses of this contact's revoked
            // history entries. validatedOrNull returning null rejects the contact.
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
            // Rotation ids, when present, must pass the delivery checkpoint's rotation id format
            // check.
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
            // Each history entry needs all of the following: a sequence between 0 and the
            // contact's sequence, a record time within the contact's created-to-updated range, a
            // disposition of "retired" or "revoked" that is also a known wire value, a valid
            // rotation id, an identity valid for the network, and an address not claimed before.
            // The && chain short-circuits, so the address is claimed only after the earlier checks
            // pass.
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
        // Contact ids for the membership checks on bindings and deliveries.
        val contactIds = contacts.mapTo(hashSetOf()) { it.stableContactId }
        // Chat bindings are ordered by contact. Each contact has at most one binding and each peer
        // address belongs to one contact.
        val bindings = value.chatBindings.sortedBy { it.stableContactId }
        requireUnique(bindings) { it.stableContactId }
        requireUnique(bindings) { it.peerAddress }
        // Peer addresses must decode as KaspaAddress and already be lowercase under Locale.US. A
        // mixed-case address that decodes still throws.
        bindings.forEach { binding ->
            require(
                binding.stableContactId in contactIds &&
                    binding.boundAtMillis > 0 &&
                    KaspaAddress.decode(binding.peerAddress) != null &&
                    binding.peerAddress == binding.peerAddress.lowercase(Locale.US)
            )
        }
        // Deliveries are ordered by contact, then rotation. Packet ids are unique, with at most
        // one checkpoint per contact and rotation.
        val deliveries = value.deliveryCheckpoints.sortedWith(
            compareBy<WalletIdentityDeliveryEntity> { it.stableContactId }
                .thenBy { it.rotationId }
        )
        requireUnique(deliveries) { it.deliveryPacketId }
        requireUnique(deliveries) { "${it.stableContactId}:${it.rotationId}" }
        // Each checkpoint must name a known contact and the section network. Its state string must
        // be a known status, and the built WalletIdentityDeliveryCheckpoint must pass
        // validatedOrNull.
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
        // Returns schema version 1 with every list in the order sorted above.
        return WalletV2IdentityContinuityBackup(1, root, network, contacts, history, bindings, deliveries)
    }

    /**
     * Accepts at most one programmable protection bundle. Each bundle's stored JSON must decode
     * and re-encode to the same bytes, and agree with the outer record's id and export time.
     */
    private fun validatedProgrammable(
        value: WalletV2ProgrammableProtectionBackup,
        root: String,
        network: String
    ): WalletV2ProgrammableProtectionBackup {
        requireScope(value, root, network)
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
            // The stored record is kept unchanged. Only the list is re-sorted, by export time then
            // backup id.
            item
        }.sortedWith(
            compareBy<WalletV2ProgrammableProtectionBundleBackup> { it.exportedAtMillis }
                .thenBy { it.backupId }
        )
        requireUnique(bundles) { it.backupId }
        return WalletV2ProgrammableProtectionBackup(1, root, network, bundles)
    }

    /**
     * Each section type has its own overload with the same three header checks. A new section type
     * would need its own overload.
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
     * Converts a stored event row to the domain event. Every enum field is looked up by its
     * persisted string, and any unknown value throws "Unsupported enum value". Network goes
     * through kaspaNetwork; a null relationship stays null. The built event must pass isValid.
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
    ).also { require(it.isValid()) }

    /**
     * Inverse of ledgerEvent. It writes enum fields back as persisted strings and network as the
     * lowercased enum name. This overload takes a domain event; the internal one of the same name
     * takes JSON.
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
     * Converts a stored revision row, throwing on unknown reason or status strings. It does no
     * semantic check of its own; validateLedgerRevisionHistory checks the converted revision
     * against the replayed state.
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
        // The size limits are checked before the emptiness rule. Either nonempty list fails, and
        // the returned section always carries two empty lists.
        requireScope(value, root, network)
        require(value.pendingReveals.size <= MaximumKnsPendingReveals)
        require(value.mediaUploadJournals.size <= MaximumKnsMediaUploadJournals)
        require(value.pendingReveals.isEmpty())
        require(value.mediaUploadJournals.isEmpty())
        return WalletV2KnsRecoveryBackup(1, root, network, emptyList(), emptyList())
    }

    // Replays the stored revisions in order and checks that they lead to the event's current state.
    private fun validateLedgerRevisionHistory(
        event: PaymentLedgerEvent,
        rows: List<PaymentLedgerRevisionEntity>,
    ): List<PaymentLedgerRevision> {
        // Replay starts from the state every event has before its first revision: Pending, no tx,
        // no replacement, never accepted, with the clock at the event's creation time.
        var status = PaymentLedgerStatus.Pending
        var txId: String? = null
        var replacementTxId: String? = null
        var acceptedAtMillis: Long? = null
        var previousChangedAtMillis = event.createdAtMillis
        // Rows arrive sorted by revision number and must be numbered index + 1, so the first
        // revision is 1. Each must start from the replayed status and tx, and change times must
        // not go backwards.
        val revisions = rows.mapIndexed { index, row ->
            require(row.walletRootId == event.walletRootId)
            val revision = ledgerRevision(row)
            require(revision.eventId == event.eventId)
            require(revision.revision == index + 1)
            require(revision.previousStatus == status)
            require(revision.previousTxId == txId)
            require(revision.changedAtMillis >= previousChangedAtMillis)
            // The revision id must equal the one PaymentLedgerCanonical derives from the event
            // with this revision's tx, status and number applied, plus the transition details.
            // Altering any revision field therefore mismatches its id.
            require(
                revision.revisionId == PaymentLedgerCanonical.revision(
                    event = event.copy(
                        txId = revision.newTxId,
                        status = revision.newStatus,
                        revision = revision.revision,
                    ),
                    reason = revision.reason,
                    previousStatus = revision.previousStatus,
                    previousTxId = revision.previousTxId,
                    replacementTxId = revision.replacementTxId,
                    changedAtMillis = revision.changedAtMillis,
                ).revisionId,
            )
            // Allowed transitions: Pending binds a tx and stays Pending. Pending is accepted.
            // Accepted is reorged and reaccepted. Pending, Accepted or Reorged is replaced.
            // Replaced is settled when its replacement is accepted. For example: bind A, accept A,
            // replace A with B, accept B. That ends as revision 4, Accepted, tx B, no replacement,
            // accepted at the fourth change time.
            when (revision.reason) {
                // A tx can be bound only once, and only to a pending event with no tx yet.
                PaymentLedgerRevisionReason.PendingTransactionBound -> {
                    require(status == PaymentLedgerStatus.Pending)
                    require(txId == null)
                    require(revision.newStatus == PaymentLedgerStatus.Pending)
                    require(revision.newTxId != null)
                    require(revision.replacementTxId == null)
                }
                // Acceptance either introduces the tx, when none was bound, or confirms the tx
                // already bound.
                PaymentLedgerRevisionReason.ChainAccepted -> {
                    require(status == PaymentLedgerStatus.Pending)
                    require(revision.newStatus == PaymentLedgerStatus.Accepted)
                    require(revision.newTxId != null)
                    require(txId == null || txId == revision.newTxId)
                    require(revision.replacementTxId == null)
                    acceptedAtMillis = revision.changedAtMillis
                }
                // Reacceptance and reorg keep the same tx. A reorg leaves acceptedAtMillis
                // untouched, so a reorged event still carries its last acceptance time.
                PaymentLedgerRevisionReason.ChainReaccepted -> {
                    require(status == PaymentLedgerStatus.Reorged)
                    require(revision.newStatus == PaymentLedgerStatus.Accepted)
                    require(txId != null && revision.newTxId == txId)
                    require(revision.replacementTxId == null)
                    acceptedAtMillis = revision.changedAtMillis
                }
                PaymentLedgerRevisionReason.ChainReorged -> {
                    require(status == PaymentLedgerStatus.Accepted)
                    require(revision.newStatus == PaymentLedgerStatus.Reorged)
                    require(txId != null && revision.newTxId == txId)
                    require(revision.replacementTxId == null)
                }
                // Replacement keeps the old tx as the revision's tx and records a replacement that
                // must differ from it.
                PaymentLedgerRevisionReason.TransactionReplaced -> {
                    require(
                        status == PaymentLedgerStatus.Pending ||
                            status == PaymentLedgerStatus.Accepted ||
                            status == PaymentLedgerStatus.Reorged,
                    )
                    require(revision.newStatus == PaymentLedgerStatus.Replaced)
                    require(txId != null && revision.newTxId == txId)
                    require(revision.replacementTxId != null)
                    require(revision.replacementTxId != txId)
                    replacementTxId = revision.replacementTxId
                }
                // The event's tx switches to the pending replacement, and the pending replacement
                // is cleared.
                PaymentLedgerRevisionReason.ReplacementAccepted -> {
                    require(status == PaymentLedgerStatus.Replaced)
                    require(revision.newStatus == PaymentLedgerStatus.Accepted)
                    require(txId != null && replacementTxId != null)
                    require(revision.newTxId == replacementTxId)
                    require(revision.replacementTxId == replacementTxId)
                    acceptedAtMillis = revision.changedAtMillis
                    replacementTxId = null
                }
            }
            // State advances only after every check for this revision passed.
            status = revision.newStatus
            txId = revision.newTxId
            previousChangedAtMillis = revision.changedAtMillis
            revision
        }
        // The event row must equal the replay's end state. Its updated time must equal the last
        // change time, or its creation time when there are no revisions.
        require(event.revision == revisions.size)
        require(event.status == status)
        require(event.txId == txId)
        require(event.replacedByTxId == replacementTxId)
        require(event.chainAcceptedAtMillis == acceptedAtMillis)
        require(event.updatedAtMillis == previousChangedAtMillis)
        return revisions
    }

    /**
     * Converts a stored binding row; an unknown status string throws.
     */
    private fun ledgerBinding(row: PaymentLedgerTransactionBindingEntity): PaymentLedgerTransactionBinding =
        PaymentLedgerTransactionBinding(
            walletRootId = row.walletRootId,
            eventId = row.eventId,
            txId = row.txId,
            status = PaymentLedgerStatus.values().firstOrNull { it.persistedValue == row.status }
                ?: throw IllegalArgumentException("Unsupported enum value"),
            replacesTxId = row.replacesTxId,
            replacedByTxId = row.replacedByTxId,
            observedAtMillis = row.observedAtMillis,
            acceptedAtMillis = row.acceptedAtMillis,
        )

    /**
     * Derives the binding rows an event must have from its validated revisions, keyed by txId. For
     * example: A bound at t1, accepted at t2, replaced by B at t3, B accepted at t4. This yields A
     * (Replaced, observed t1, accepted t2, replaced by B) and B (Accepted, observed t3, replaces
     * A, accepted t4).
     */
    private fun expectedLedgerBindings(
        walletRootId: String,
        eventId: String,
        revisions: List<PaymentLedgerRevision>,
    ): List<PaymentLedgerTransactionBinding> {
        val bindings = linkedMapOf<String, PaymentLedgerTransactionBinding>()
        revisions.forEach { revision ->
            when (revision.reason) {
                // put returning an earlier binding means the tx was already bound, which throws.
                PaymentLedgerRevisionReason.PendingTransactionBound -> {
                    val txId = requireNotNull(revision.newTxId)
                    require(
                        bindings.put(
                            txId,
                            PaymentLedgerTransactionBinding(
                                walletRootId,
                                eventId,
                                txId,
                                PaymentLedgerStatus.Pending,
                                null,
                                null,
                                revision.changedAtMillis,
                                null,
                            ),
                        ) == null,
                    )
                }
                // Acceptance without an earlier binding creates one observed and accepted at the
                // same moment.
                PaymentLedgerRevisionReason.ChainAccepted -> {
                    val txId = requireNotNull(revision.newTxId)
                    val existing = bindings[txId]
                    bindings[txId] = existing?.copy(
                        status = PaymentLedgerStatus.Accepted,
                        acceptedAtMillis = revision.changedAtMillis,
                    ) ?: PaymentLedgerTransactionBinding(
                        walletRootId,
                        eventId,
                        txId,
                        PaymentLedgerStatus.Accepted,
                        null,
                        null,
                        revision.changedAtMillis,
                        revision.changedAtMillis,
                    )
                }
                // Reacceptance, reorg and replacement all require the tx to have a binding
                // already.
                PaymentLedgerRevisionReason.ChainReaccepted -> {
                    val txId = requireNotNull(revision.newTxId)
                    val existing = requireNotNull(bindings[txId])
                    bindings[txId] = existing.copy(
                        status = PaymentLedgerStatus.Accepted,
                        acceptedAtMillis = revision.changedAtMillis,
                    )
                }
                PaymentLedgerRevisionReason.ChainReorged -> {
                    val txId = requireNotNull(revision.newTxId)
                    val existing = requireNotNull(bindings[txId])
                    bindings[txId] = existing.copy(status = PaymentLedgerStatus.Reorged)
                }
                // The replacement gets a new Pending binding that points back at the replaced tx.
                // Reusing an existing tx as the replacement throws.
                PaymentLedgerRevisionReason.TransactionReplaced -> {
                    val txId = requireNotNull(revision.newTxId)
                    val replacementTxId = requireNotNull(revision.replacementTxId)
                    val existing = requireNotNull(bindings[txId])
                    bindings[txId] = existing.copy(
                        status = PaymentLedgerStatus.Replaced,
                        replacedByTxId = replacementTxId,
                    )
                    require(
                        bindings.put(
                            replacementTxId,
                            PaymentLedgerTransactionBinding(
                                walletRootId,
                                eventId,
                                replacementTxId,
                                PaymentLedgerStatus.Pending,
                                txId,
                                null,
                                revision.changedAtMillis,
                                null,
                            ),
                        ) == null,
                    )
                }
                // Here the revision's tx is the replacement, so the replacement's binding becomes
                // Accepted.
                PaymentLedgerRevisionReason.ReplacementAccepted -> {
                    val txId = requireNotNull(revision.newTxId)
                    val existing = requireNotNull(bindings[txId])
                    bindings[txId] = existing.copy(
                        status = PaymentLedgerStatus.Accepted,
                        acceptedAtMillis = revision.changedAtMillis,
                    )
                }
            }
        }
        // Sorted by observed time, with txId breaking ties. The stored bindings for one event,
        // sorted by event, observed time and txId, must match this list element for element.
        return bindings.values.sortedWith(
            compareBy<PaymentLedgerTransactionBinding> { it.observedAtMillis }.thenBy { it.txId },
        )
    }

    /**
     * Converts a stored valuation revision to a PaymentValuationPoint, throwing on unknown source
     * or method strings.
     */
    private fun valuationPoint(row: PaymentValuationRevisionEntity): PaymentValuationPoint =
        PaymentValuationPoint(
            valuationId = row.valuationId,
            revisionSha256 = row.revisionSha256,
            walletRootId = row.walletRootId,
            eventId = row.eventId,
            quoteCurrency = row.quoteCurrency,
            unitPrice = PaymentExactDecimal(row.unitPriceCoefficient, row.unitPriceScale),
            source = PaymentValuationSource.values().firstOrNull { it.persistedValue == row.source }
                ?: throw IllegalArgumentException("Unsupported enum value"),
            method = PaymentValuationMethod.values().firstOrNull { it.persistedValue == row.method }
                ?: throw IllegalArgumentException("Unsupported enum value"),
            sourceReference = row.sourceReference,
            evidenceSha256 = row.evidenceSha256,
            originalValue = row.originalValue,
            priceTimestampMillis = row.priceTimestampMillis,
            capturedAtMillis = row.capturedAtMillis,
            timeZoneOffsetMinutes = row.timeZoneOffsetMinutes,
            revision = row.revision,
            previousRevisionSha256 = row.previousRevisionSha256,
        )

    /**
     * Limits applied by the section decoders to raw array lengths before any row is converted.
     * Ledger bindings use MaxTransactions, valuation allocations use MaxValuationRevisions, and
     * chat bindings use MaxIdentityContacts.
     */
    private const val MaxTransactions = 100_000
    private const val MaxLedgerIntents = 10_000
    private const val MaxLedgerEvents = 50_000
    private const val MaxLedgerRevisions = 100_000
    private const val MaxValuationRecords = 50_000
    private const val MaxValuationRevisions = 100_000
    private const val MaxIdentityContacts = 256
    private const val MaxIdentityHistory = 2_048
    private const val MaxIdentityDeliveryCheckpoints = 2_048


    /**
     * Converts a stored lot to the domain AcquisitionLot, combining its coefficient and scale into
     * one PaymentExactDecimal price.
     */
    private fun acquisitionLot(row: PaymentAcquisitionLotEntity): AcquisitionLot = AcquisitionLot(
        row.lotId, row.walletRootId, row.eventId, row.quoteCurrency,
        row.valuationId, row.valuationRevisionSha256,
        PaymentExactDecimal(row.unitPriceCoefficient, row.unitPriceScale), row.amountSompi,
        row.remainingSompi, row.acquiredAtMillis,
    )

    /**
     * Rejects any root id whose canonical lowercase UUID rendering differs from the input, such as
     * uppercase text.
     */
    private fun canonicalRoot(value: String): String {
        val canonical = canonicalUuid(value)
        require(canonical == value)
        return canonical
    }

    /**
     * Parses and re-renders the UUID in lowercase. UUID.fromString throws IllegalArgumentException
     * for text it cannot parse.
     */
    private fun canonicalUuid(value: String): String =
        UUID.fromString(value).toString().lowercase(Locale.US)

    /**
     * The only network names the backup accepts. The value is returned unchanged.
     */
    private fun canonicalNetwork(value: String): String {
        require(value == "mainnet" || value == "testnet")
        return value
    }

    /**
     * Maps the canonical network string to KaspaNetwork; persistedName performs the reverse
     * mapping.
     */
    private fun kaspaNetwork(value: String): KaspaNetwork = when (value) {
        "mainnet" -> KaspaNetwork.Mainnet
        "testnet" -> KaspaNetwork.Testnet
        else -> throw IllegalArgumentException("Unsupported network")
    }

    /**
     * Same mapping as kaspaNetwork, but to CoreNetwork for the identity checks.
     */
    private fun coreNetwork(value: String): CoreNetwork = when (value) {
        "mainnet" -> CoreNetwork.Mainnet
        "testnet" -> CoreNetwork.Testnet
        else -> throw IllegalArgumentException("Unsupported network")
    }

    /**
     * Lowercased enum name in Locale.US, for example Testnet to "testnet". It is compared against
     * the canonical network strings.
     */
    private fun KaspaNetwork.persistedName(): String = name.lowercase(Locale.US)

    /**
     * Returns the first constant whose wire string equals the value, or throws the same
     * "Unsupported enum value" error as the inline lookups.
     */
    private inline fun <reified T : Enum<T>> enumByWire(value: String, wire: (T) -> String): T =
        enumValues<T>().firstOrNull { wire(it) == value }
            ?: throw IllegalArgumentException("Unsupported enum value")

    /**
     * Math.addExact throws ArithmeticException on Long overflow instead of wrapping. An empty list
     * sums to 0.
     */
    private fun checkedSum(values: List<Long>): Long {
        var total = 0L
        for (value in values) {
            total = Math.addExact(total, value)
        }
        return total
    }

    /**
     * For example, with expected 1000: a total of 999 is Partial, 1000 is Settled and 1001 is
     * Overpaid. A null expected amount is NotApplicable whatever the total.
     */
    private fun ledgerSettlement(total: Long, expected: Long?): PaymentLedgerSettlement = when {
        expected == null -> PaymentLedgerSettlement.NotApplicable
        total < expected -> PaymentLedgerSettlement.Partial
        total == expected -> PaymentLedgerSettlement.Settled
        else -> PaymentLedgerSettlement.Overpaid
    }

    // Sums costs that share one scale; the running total may not exceed 38 characters.
    private fun exactCostTotal(costs: List<PaymentExactDecimal>, outputScale: Int): PaymentExactDecimal {
        require(outputScale in 0..18)
        require(costs.all { it.scale == outputScale })
        var total = BigInteger.ZERO
        for (cost in costs) {
            // The coefficient text is parsed as a BigInteger, so a non-integer coefficient throws
            // NumberFormatException. The length limit counts a leading minus sign.
            total = total.add(BigInteger(cost.coefficient))
            require(total.toString().length <= 38)
        }
        // An empty list gives zero at the output scale.
        return PaymentExactDecimal(total.toString(), outputScale)
    }

    /**
     * Compares distinct keys against list size, so any repeated key throws. Composite keys are
     * joined as strings, such as event id and revision number around a colon.
     */
    private fun <T, K> requireUnique(values: List<T>, key: (T) -> K) {
        require(values.map(key).toSet().size == values.size)
    }

    /**
     * URL-safe base64 alphabet with padding removed, the form decodeBase64Url demands back.
     */
    private fun base64Url(value: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(value)

    // Accepts only non-empty, unpadded base64url that re-encodes to the same text.
    private fun decodeBase64Url(value: String, maximumBytes: Int): ByteArray {
        require(value.isNotEmpty())
        require('=' !in value)
        // isLetterOrDigit also passes non-ASCII letters and digits. The base64url decoder then
        // rejects those with IllegalArgumentException.
        require(value.all { it.isLetterOrDigit() || it == '-' || it == '_' })
        val bytes = Base64.getUrlDecoder().decode(value)
        // The decoded payload must be non-empty and at most maximumBytes long.
        require(bytes.isNotEmpty() && bytes.size <= maximumBytes)
        // Re-encoding must reproduce the input exactly, which rejects encodings whose unused
        // trailing bits are not zero.
        require(base64Url(bytes) == value)
        return bytes
    }

    /**
     * Writes the header, then the four row arrays in the order they appear in the backup object.
     */
    private fun encodeLedger(value: WalletV2PaymentLedgerBackup): JSONObject =
        section(value.schemaVersion, value.walletRootId, value.network)
            .put("intents", JSONArray(value.intents.map(::ledgerIntentJson)))
            .put("events", JSONArray(value.events.map(::ledgerEventJson)))
            .put("transactionBindings", JSONArray(value.transactionBindings.map(::ledgerBindingJson)))
            .put("revisions", JSONArray(value.revisions.map(::ledgerRevisionJson)))

    /**
     * Checks exact keys and array caps before converting rows. The header and rows are read raw;
     * scope, ordering and hash rules are left to validatedLedger.
     */
    private fun decodeLedger(value: JSONObject): WalletV2PaymentLedgerBackup {
        value.requireKeys(SectionKeys + setOf("intents", "events", "transactionBindings", "revisions"))
        val intents = value.strictArray("intents")
        val events = value.strictArray("events")
        val bindings = value.strictArray("transactionBindings")
        val revisions = value.strictArray("revisions")
        // Caps are applied to array lengths before any element is decoded, so an oversized array
        // is rejected before its rows are converted.
        intents.requireMaximum(MaxLedgerIntents)
        events.requireMaximum(MaxLedgerEvents)
        bindings.requireMaximum(MaxTransactions)
        revisions.requireMaximum(MaxLedgerRevisions)
        return WalletV2PaymentLedgerBackup(
            schemaVersion = value.strictInt("schemaVersion"),
            walletRootId = value.strictString("walletRootId"),
            network = value.strictString("network"),
            intents = intents.decodeObjects(::ledgerIntent),
            events = events.decodeObjects(::ledgerEventEntity),
            transactionBindings = bindings.decodeObjects(::ledgerBindingEntity),
            revisions = revisions.decodeObjects(::ledgerRevisionEntity),
        )
    }

    private fun encodeValuation(value: WalletV2PaymentValuationBackup): JSONObject =
        section(value.schemaVersion, value.walletRootId, value.network)
            .put("valuations", JSONArray(value.valuations.map(::valuationJson)))
            .put("revisions", JSONArray(value.revisions.map(::valuationRevisionJson)))
            .put("acquisitionLots", JSONArray(value.acquisitionLots.map(::lotJson)))
            .put("allocationPlans", JSONArray(value.allocationPlans.map(::planJson)))
            .put("allocations", JSONArray(value.allocations.map(::allocationJson)))

    /**
     * Same pattern as decodeLedger for the five valuation arrays.
     */
    private fun decodeValuation(value: JSONObject): WalletV2PaymentValuationBackup {
        value.requireKeys(
            SectionKeys + setOf("valuations", "revisions", "acquisitionLots", "allocationPlans", "allocations"),
        )
        val valuations = value.strictArray("valuations")
        val revisions = value.strictArray("revisions")
        val lots = value.strictArray("acquisitionLots")
        val plans = value.strictArray("allocationPlans")
        val allocations = value.strictArray("allocations")
        valuations.requireMaximum(MaxValuationRecords)
        revisions.requireMaximum(MaxValuationRevisions)
        lots.requireMaximum(MaxValuationRecords)
        plans.requireMaximum(MaxValuationRecords)
        allocations.requireMaximum(MaxValuationRevisions)
        return WalletV2PaymentValuationBackup(
            schemaVersion = value.strictInt("schemaVersion"),
            walletRootId = value.strictString("walletRootId"),
            network = value.strictString("network"),
            valuations = valuations.decodeObjects(::valuationEntity),
            revisions = revisions.decodeObjects(::valuationRevisionEntity),
            acquisitionLots = lots.decodeObjects(::lotEntity),
            allocationPlans = plans.decodeObjects(::planEntity),
            allocations = allocations.decodeObjects(::allocationEntity),
        )
    }

    private fun encodeIdentity(value: WalletV2IdentityContinuityBackup): JSONObject =
        section(value.schemaVersion, value.walletRootId, value.network)
            .put("contacts", JSONArray(value.contacts.map(::identityContactJson)))
            .put("history", JSONArray(value.history.map(::identityHistoryJson)))
            .put("chatBindings", JSONArray(value.chatBindings.map(::identityBindingJson)))
            .put("deliveryCheckpoints", JSONArray(value.deliveryCheckpoints.map(::identityDeliveryJson)))

    /**
     * Same pattern for the identity arrays. Chat bindings share the contact cap.
     */
    private fun decodeIdentity(value: JSONObject): WalletV2IdentityContinuityBackup {
        value.requireKeys(SectionKeys + setOf("contacts", "history", "chatBindings", "deliveryCheckpoints"))
        val contacts = value.strictArray("contacts")
        val history = value.strictArray("history")
        val bindings = value.strictArray("chatBindings")
        val deliveries = value.strictArray("deliveryCheckpoints")
        contacts.requireMaximum(MaxIdentityContacts)
        history.requireMaximum(MaxIdentityHistory)
        bindings.requireMaximum(MaxIdentityContacts)
        deliveries.requireMaximum(MaxIdentityDeliveryCheckpoints)
        return WalletV2IdentityContinuityBackup(
            schemaVersion = value.strictInt("schemaVersion"),
            walletRootId = value.strictString("walletRootId"),
            network = value.strictString("network"),
            contacts = contacts.decodeObjects(::identityContactEntity),
            history = history.decodeObjects(::identityHistoryEntity),
            chatBindings = bindings.decodeObjects(::identityBindingEntity),
            deliveryCheckpoints = deliveries.decodeObjects(::identityDeliveryEntity),
        )
    }

    private const val MaxProgrammableBundles: Int = 1
    private const val MaxKnsPendingRecords: Int = 256
    private const val MaxKnsMediaUploadJournals: Int = 32


    /**
     * Writes the header and the bundle list; each bundle's canonical JSON is carried as one string
     * value.
     */
    private fun encodeProgrammable(value: WalletV2ProgrammableProtectionBackup): JSONObject =
        section(value.schemaVersion, value.walletRootId, value.network).put(
            "bundles",
            JSONArray(value.bundles.map(::programmableBundleJson)),
        )

    /**
     * Allows at most one bundle array element before decoding.
     */
    private fun decodeProgrammable(value: JSONObject): WalletV2ProgrammableProtectionBackup {
        value.requireKeys(SectionKeys + "bundles")
        val bundles = value.strictArray("bundles")
        bundles.requireMaximum(MaxProgrammableBundles)
        return WalletV2ProgrammableProtectionBackup(
            schemaVersion = value.strictInt("schemaVersion"),
            walletRootId = value.strictString("walletRootId"),
            network = value.strictString("network"),
            bundles = bundles.decodeObjects(::programmableBundle),
        )
    }

    /**
     * Writes the header and both KNS lists. After validatedKns both lists are always empty.
     */
    private fun encodeKns(value: WalletV2KnsRecoveryBackup): JSONObject =
        section(value.schemaVersion, value.walletRootId, value.network)
            .put("pendingReveals", JSONArray(value.pendingReveals.map(::knsPendingJson)))
            .put("mediaUploadJournals", JSONArray(value.mediaUploadJournals.map(::knsJournalJson)))

    /**
     * Pending reveals and journals are still decoded strictly, so a malformed row throws here
     * before validatedKns rejects any nonempty list.
     */
    private fun decodeKns(value: JSONObject): WalletV2KnsRecoveryBackup {
        value.requireKeys(SectionKeys + setOf("pendingReveals", "mediaUploadJournals"))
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

    /**
     * Optional fields go through putNullable so they appear as explicit JSON null. The decoder
     * requires every key to be present.
     */
    private fun ledgerIntentJson(value: PaymentLedgerIntentEntity): JSONObject =
        JSONObject().put("walletRootId", value.walletRootId).put("intentSha256", value.intentSha256)
            .put("network", value.network).put("direction", value.direction)
            .putNullable("expectedAmountSompi", value.expectedAmountSompi)
            .put("economicGroupId", value.economicGroupId).put("eventCount", value.eventCount)
            .put("totalAmountSompi", value.totalAmountSompi).put("createdAtMillis", value.createdAtMillis)

    /**
     * Requires the exact intent key set, then reads fields positionally. The argument order must
     * follow the entity constructor, and two swapped string fields would still type-check.
     */
    internal fun ledgerIntent(json: JSONObject): PaymentLedgerIntentEntity =
        json.also { it.requireKeys(LedgerIntentKeys) }.let {
            PaymentLedgerIntentEntity(
                it.strictString("walletRootId"), it.strictString("intentSha256"), it.strictString("network"),
                it.strictString("direction"), it.optionalLong("expectedAmountSompi"),
                it.strictString("economicGroupId"), it.strictInt("eventCount"), it.strictLong("totalAmountSompi"),
                it.strictLong("createdAtMillis"),
            )
        }

    /**
     * Writes every LedgerEventKeys field, with nullable ones as explicit JSON null, so
     * ledgerEventEntity can read the output back.
     */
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

    /**
     * Reads all 33 event fields positionally in constructor order. Optional fields accept JSON
     * null or a value of the exact expected type.
     */
    internal fun ledgerEventEntity(json: JSONObject): PaymentLedgerEventEntity =
        json.also { it.requireKeys(LedgerEventKeys) }.let {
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

    /**
     * Writes a binding row; the replaced, replacing and accepted fields may be JSON null.
     */
    private fun ledgerBindingJson(value: PaymentLedgerTransactionBindingEntity): JSONObject =
        JSONObject().put("walletRootId", value.walletRootId).put("eventId", value.eventId)
            .put("txId", value.txId).put("status", value.status)
            .putNullable("replacesTxId", value.replacesTxId).putNullable("replacedByTxId", value.replacedByTxId)
            .put("observedAtMillis", value.observedAtMillis).putNullable("acceptedAtMillis", value.acceptedAtMillis)

    /**
     * Reads a binding row with its exact key set. Status stays a string here and is checked by
     * ledgerBinding.
     */
    internal fun ledgerBindingEntity(json: JSONObject): PaymentLedgerTransactionBindingEntity =
        json.also { it.requireKeys(LedgerBindingKeys) }.let {
            PaymentLedgerTransactionBindingEntity(
                it.strictString("walletRootId"), it.strictString("eventId"), it.strictString("txId"),
                it.strictString("status"), it.optionalString("replacesTxId"),
                it.optionalString("replacedByTxId"), it.strictLong("observedAtMillis"),
                it.optionalLong("acceptedAtMillis"),
            )
        }

    /**
     * Writes a revision row; the three tx fields may be JSON null.
     */
    private fun ledgerRevisionJson(value: PaymentLedgerRevisionEntity): JSONObject =
        JSONObject().put("walletRootId", value.walletRootId).put("eventId", value.eventId)
            .put("revision", value.revision).put("revisionId", value.revisionId)
            .put("reason", value.reason).put("previousStatus", value.previousStatus)
            .put("newStatus", value.newStatus).putNullable("previousTxId", value.previousTxId)
            .putNullable("newTxId", value.newTxId).putNullable("replacementTxId", value.replacementTxId)
            .put("changedAtMillis", value.changedAtMillis)

    /**
     * Reads a revision row. Reason and status strings are checked later by ledgerRevision.
     */
    internal fun ledgerRevisionEntity(json: JSONObject): PaymentLedgerRevisionEntity =
        json.also { it.requireKeys(LedgerRevisionKeys) }.let {
            PaymentLedgerRevisionEntity(
                it.strictString("walletRootId"), it.strictString("eventId"), it.strictInt("revision"),
                it.strictString("revisionId"), it.strictString("reason"), it.strictString("previousStatus"),
                it.strictString("newStatus"), it.optionalString("previousTxId"), it.optionalString("newTxId"),
                it.optionalString("replacementTxId"), it.strictLong("changedAtMillis"),
            )
        }

    /**
     * Writes a valuation header row.
     */
    private fun valuationJson(value: PaymentValuationEntity): JSONObject = JSONObject()
        .put("walletRootId", value.walletRootId).put("valuationId", value.valuationId)
        .put("eventId", value.eventId).put("quoteCurrency", value.quoteCurrency)
        .put("latestRevision", value.latestRevision).put("latestRevisionSha256", value.latestRevisionSha256)
        .put("createdAtMillis", value.createdAtMillis)

    /**
     * Reads a valuation header row with its exact key set.
     */
    internal fun valuationEntity(json: JSONObject): PaymentValuationEntity =
        json.also { it.requireKeys(ValuationKeys) }.let {
            PaymentValuationEntity(
                it.strictString("walletRootId"), it.strictString("valuationId"), it.strictString("eventId"),
                it.strictString("quoteCurrency"), it.strictInt("latestRevision"),
                it.strictString("latestRevisionSha256"), it.strictLong("createdAtMillis"),
            )
        }

    /**
     * Writes a valuation revision. Unit price is split into a coefficient string and an integer
     * scale, and the source reference and previous hash may be null.
     */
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

    /**
     * Reads a valuation revision. The first revision has a null previous hash, as the chain check
     * in validatedValuation requires.
     */
    internal fun valuationRevisionEntity(json: JSONObject): PaymentValuationRevisionEntity =
        json.also { it.requireKeys(ValuationRevisionKeys) }.let {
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

    /**
     * Writes an acquisition lot, with the unit price as a coefficient string and scale.
     */
    private fun lotJson(value: PaymentAcquisitionLotEntity): JSONObject = JSONObject()
        .put("walletRootId", value.walletRootId).put("lotId", value.lotId).put("eventId", value.eventId)
        .put("quoteCurrency", value.quoteCurrency).put("valuationId", value.valuationId)
        .put("valuationRevisionSha256", value.valuationRevisionSha256)
        .put("unitPriceCoefficient", value.unitPriceCoefficient).put("unitPriceScale", value.unitPriceScale)
        .put("amountSompi", value.amountSompi).put("remainingSompi", value.remainingSompi)
        .put("acquiredAtMillis", value.acquiredAtMillis)

    /**
     * Reads an acquisition lot with its exact key set.
     */
    internal fun lotEntity(json: JSONObject): PaymentAcquisitionLotEntity =
        json.also { it.requireKeys(LotKeys) }.let {
            PaymentAcquisitionLotEntity(
                it.strictString("walletRootId"), it.strictString("lotId"), it.strictString("eventId"),
                it.strictString("quoteCurrency"), it.strictString("valuationId"),
                it.strictString("valuationRevisionSha256"), it.strictString("unitPriceCoefficient"),
                it.strictInt("unitPriceScale"), it.strictLong("amountSompi"),
                it.strictLong("remainingSompi"), it.strictLong("acquiredAtMillis"),
            )
        }

    /**
     * Writes an allocation plan. The total cost is a coefficient string with its own scale, which
     * validatedValuation requires to equal outputScale.
     */
    private fun planJson(value: PaymentLotAllocationPlanEntity): JSONObject = JSONObject()
        .put("walletRootId", value.walletRootId).put("planId", value.planId)
        .put("disposalEventId", value.disposalEventId).put("quoteCurrency", value.quoteCurrency)
        .put("method", value.method).put("outputScale", value.outputScale)
        .put("totalAcquisitionCostCoefficient", value.totalAcquisitionCostCoefficient)
        .put("totalAcquisitionCostScale", value.totalAcquisitionCostScale)
        .put("createdAtMillis", value.createdAtMillis).put("applicationSequence", value.applicationSequence)

    /**
     * Reads an allocation plan by named arguments. applicationSequence is read as a Long,
     * accepting an Int-sized JSON number too.
     */
    internal fun planEntity(value: JSONObject): PaymentLotAllocationPlanEntity {
        value.requireKeys(PlanKeys)
        return PaymentLotAllocationPlanEntity(
            walletRootId = value.strictString("walletRootId"),
            planId = value.strictString("planId"),
            disposalEventId = value.strictString("disposalEventId"),
            quoteCurrency = value.strictString("quoteCurrency"),
            method = value.strictString("method"),
            outputScale = value.strictInt("outputScale"),
            totalAcquisitionCostCoefficient = value.strictString("totalAcquisitionCostCoefficient"),
            totalAcquisitionCostScale = value.strictInt("totalAcquisitionCostScale"),
            createdAtMillis = value.strictLong("createdAtMillis"),
            applicationSequence = value.strictLong("applicationSequence"),
        )
    }

    /**
     * Writes one allocation leg with its running balance before and after.
     */
    private fun allocationJson(value: PaymentLotAllocationEntity): JSONObject = JSONObject()
        .put("walletRootId", value.walletRootId)
        .put("planId", value.planId)
        .put("position", value.position)
        .put("lotId", value.lotId)
        .put("amountSompi", value.amountSompi)
        .put("acquisitionCostCoefficient", value.acquisitionCostCoefficient)
        .put("acquisitionCostScale", value.acquisitionCostScale)
        .put("remainingBeforeSompi", value.remainingBeforeSompi)
        .put("remainingAfterSompi", value.remainingAfterSompi)

    /**
     * Reads one allocation leg with its exact key set.
     */
    internal fun allocationEntity(value: JSONObject): PaymentLotAllocationEntity {
        value.requireKeys(AllocationKeys)
        return PaymentLotAllocationEntity(
            walletRootId = value.strictString("walletRootId"),
            planId = value.strictString("planId"),
            position = value.strictInt("position"),
            lotId = value.strictString("lotId"),
            amountSompi = value.strictLong("amountSompi"),
            acquisitionCostCoefficient = value.strictString("acquisitionCostCoefficient"),
            acquisitionCostScale = value.strictInt("acquisitionCostScale"),
            remainingBeforeSompi = value.strictLong("remainingBeforeSompi"),
            remainingAfterSompi = value.strictLong("remainingAfterSompi"),
        )
    }

    /**
     * Writes a contact. Previous identity, rotation ids and grace time may be JSON null.
     */
    private fun identityContactJson(value: WalletIdentityContactEntity): JSONObject = JSONObject()
        .put("stableContactId", value.stableContactId)
        .put("network", value.network)
        .put("sequence", value.sequence)
        .put("currentIdentityAddress", value.currentIdentityAddress)
        .put("currentIdentityPublicKeyHex", value.currentIdentityPublicKeyHex)
        .putNullable("previousIdentityAddress", value.previousIdentityAddress)
        .putNullable("previousIdentityPublicKeyHex", value.previousIdentityPublicKeyHex)
        .putNullable("activeRotationId", value.activeRotationId)
        .putNullable("lastRotationId", value.lastRotationId)
        .putNullable("graceUntilMillis", value.graceUntilMillis)
        .put("status", value.status)
        .put("createdAtMillis", value.createdAtMillis)
        .put("updatedAtMillis", value.updatedAtMillis)

    /**
     * Reads a contact. Sequence is read as a Long, and status stays a wire string until
     * validatedIdentity.
     */
    internal fun identityContactEntity(value: JSONObject): WalletIdentityContactEntity {
        value.requireKeys(IdentityContactKeys)
        return WalletIdentityContactEntity(
            stableContactId = value.strictString("stableContactId"),
            network = value.strictString("network"),
            sequence = value.strictLong("sequence"),
            currentIdentityAddress = value.strictString("currentIdentityAddress"),
            currentIdentityPublicKeyHex = value.strictString("currentIdentityPublicKeyHex"),
            previousIdentityAddress = value.optionalString("previousIdentityAddress"),
            previousIdentityPublicKeyHex = value.optionalString("previousIdentityPublicKeyHex"),
            activeRotationId = value.optionalString("activeRotationId"),
            lastRotationId = value.optionalString("lastRotationId"),
            graceUntilMillis = value.optionalLong("graceUntilMillis"),
            status = value.strictString("status"),
            createdAtMillis = value.strictLong("createdAtMillis"),
            updatedAtMillis = value.strictLong("updatedAtMillis"),
        )
    }

    /**
     * Writes an identity history entry.
     */
    private fun identityHistoryJson(value: WalletIdentityHistoryEntity): JSONObject = JSONObject()
        .put("stableContactId", value.stableContactId)
        .put("identityAddress", value.identityAddress)
        .put("identityPublicKeyHex", value.identityPublicKeyHex)
        .put("sequence", value.sequence)
        .put("rotationId", value.rotationId)
        .put("disposition", value.disposition)
        .put("recordedAtMillis", value.recordedAtMillis)

    /**
     * Reads an identity history entry. All fields are required and none may be null.
     */
    internal fun identityHistoryEntity(value: JSONObject): WalletIdentityHistoryEntity {
        value.requireKeys(IdentityHistoryKeys)
        return WalletIdentityHistoryEntity(
            stableContactId = value.strictString("stableContactId"),
            identityAddress = value.strictString("identityAddress"),
            identityPublicKeyHex = value.strictString("identityPublicKeyHex"),
            sequence = value.strictLong("sequence"),
            rotationId = value.strictString("rotationId"),
            disposition = value.strictString("disposition"),
            recordedAtMillis = value.strictLong("recordedAtMillis"),
        )
    }

    /**
     * Writes a chat binding.
     */
    private fun identityBindingJson(value: WalletIdentityChatBindingEntity): JSONObject = JSONObject()
        .put("stableContactId", value.stableContactId)
        .put("peerAddress", value.peerAddress)
        .put("boundAtMillis", value.boundAtMillis)

    /**
     * Reads a chat binding with its exact key set.
     */
    internal fun identityBindingEntity(value: JSONObject): WalletIdentityChatBindingEntity {
        value.requireKeys(IdentityBindingKeys)
        return WalletIdentityChatBindingEntity(
            stableContactId = value.strictString("stableContactId"),
            peerAddress = value.strictString("peerAddress"),
            boundAtMillis = value.strictLong("boundAtMillis"),
        )
    }

    /**
     * Writes a delivery checkpoint. Only the acknowledgement time may be null.
     */
    private fun identityDeliveryJson(value: WalletIdentityDeliveryEntity): JSONObject = JSONObject()
        .put("deliveryPacketId", value.deliveryPacketId)
        .put("stableContactId", value.stableContactId)
        .put("rotationId", value.rotationId)
        .put("sequence", value.sequence)
        .put("network", value.network)
        .put("recipientAddress", value.recipientAddress)
        .put("recipientPublicKeyHex", value.recipientPublicKeyHex)
        .put("packetDigestHex", value.packetDigestHex)
        .put("expiresAtMillis", value.expiresAtMillis)
        .put("state", value.state)
        .put("attemptCount", value.attemptCount)
        .put("nextAttemptAtMillis", value.nextAttemptAtMillis)
        .putNullable("acknowledgedAtMillis", value.acknowledgedAtMillis)
        .put("createdAtMillis", value.createdAtMillis)
        .put("updatedAtMillis", value.updatedAtMillis)

    /**
     * Reads a delivery checkpoint. attemptCount is read as a Long.
     */
    internal fun identityDeliveryEntity(value: JSONObject): WalletIdentityDeliveryEntity {
        value.requireKeys(IdentityDeliveryKeys)
        return WalletIdentityDeliveryEntity(
            deliveryPacketId = value.strictString("deliveryPacketId"),
            stableContactId = value.strictString("stableContactId"),
            rotationId = value.strictString("rotationId"),
            sequence = value.strictLong("sequence"),
            network = value.strictString("network"),
            recipientAddress = value.strictString("recipientAddress"),
            recipientPublicKeyHex = value.strictString("recipientPublicKeyHex"),
            packetDigestHex = value.strictString("packetDigestHex"),
            expiresAtMillis = value.strictLong("expiresAtMillis"),
            state = value.strictString("state"),
            attemptCount = value.strictLong("attemptCount"),
            nextAttemptAtMillis = value.strictLong("nextAttemptAtMillis"),
            acknowledgedAtMillis = value.optionalLong("acknowledgedAtMillis"),
            createdAtMillis = value.strictLong("createdAtMillis"),
            updatedAtMillis = value.strictLong("updatedAtMillis"),
        )
    }

    /**
     * Writes a bundle record, keeping the canonical bundle JSON as text so its exact bytes survive
     * the round trip.
     */
    private fun programmableBundleJson(value: WalletV2ProgrammableProtectionBundleBackup): JSONObject =
        JSONObject()
            .put("backupId", value.backupId)
            .put("exportedAtMillis", value.exportedAtMillis)
            .put("canonicalBundleJson", value.canonicalBundleJson)

    /**
     * Reads a bundle record. The embedded JSON string is checked byte for byte by
     * validatedProgrammable.
     */
    internal fun programmableBundle(value: JSONObject): WalletV2ProgrammableProtectionBundleBackup {
        value.requireKeys(ProgrammableBundleKeys)
        return WalletV2ProgrammableProtectionBundleBackup(
            backupId = value.strictString("backupId"),
            exportedAtMillis = value.strictLong("exportedAtMillis"),
            canonicalBundleJson = value.strictString("canonicalBundleJson"),
        )
    }

    /**
     * Writes a pending reveal row.
     */
    private fun knsPendingJson(value: WalletV2KnsPendingRevealBackup): JSONObject = JSONObject()
        .put("recoveryHandle", value.recoveryHandle)
        .put("state", value.state)
        .put("recoveryExpiresAtMillis", value.recoveryExpiresAtMillis)
        .put("createdAtMillis", value.createdAtMillis)
        .put("updatedAtMillis", value.updatedAtMillis)
        .put("decryptedPayloadBase64Url", value.decryptedPayloadBase64Url)

    /**
     * Reads a pending reveal row with its exact key set.
     */
    internal fun knsPending(value: JSONObject): WalletV2KnsPendingRevealBackup {
        value.requireKeys(KnsPendingKeys)
        return WalletV2KnsPendingRevealBackup(
            recoveryHandle = value.strictString("recoveryHandle"),
            state = value.strictString("state"),
            recoveryExpiresAtMillis = value.strictLong("recoveryExpiresAtMillis"),
            createdAtMillis = value.strictLong("createdAtMillis"),
            updatedAtMillis = value.strictLong("updatedAtMillis"),
            decryptedPayloadBase64Url = value.strictString("decryptedPayloadBase64Url"),
        )
    }

    /**
     * Writes a media upload journal row.
     */
    private fun knsJournalJson(value: WalletV2KnsMediaUploadJournalBackup): JSONObject = JSONObject()
        .put("handle", value.handle)
        .put("state", value.state)
        .put("nextAttemptAtMillis", value.nextAttemptAtMillis)
        .put("retainedUntilMillis", value.retainedUntilMillis)
        .put("createdAtMillis", value.createdAtMillis)
        .put("updatedAtMillis", value.updatedAtMillis)
        .put("decryptedPayloadBase64Url", value.decryptedPayloadBase64Url)

    /**
     * Reads a media upload journal row with its exact key set.
     */
    internal fun knsJournal(value: JSONObject): WalletV2KnsMediaUploadJournalBackup {
        value.requireKeys(KnsJournalKeys)
        return WalletV2KnsMediaUploadJournalBackup(
            handle = value.strictString("handle"),
            state = value.strictString("state"),
            nextAttemptAtMillis = value.strictLong("nextAttemptAtMillis"),
            retainedUntilMillis = value.strictLong("retainedUntilMillis"),
            createdAtMillis = value.strictLong("createdAtMillis"),
            updatedAtMillis = value.strictLong("updatedAtMillis"),
            decryptedPayloadBase64Url = value.strictString("decryptedPayloadBase64Url"),
        )
    }

    /**
     * Starts every section object with the three header keys that SectionKeys lists.
     */
    private fun section(schemaVersion: Int, walletRootId: String, network: String): JSONObject =
        JSONObject()
            .put("schemaVersion", schemaVersion)
            .put("walletRootId", walletRootId)
            .put("network", network)

    private fun JSONObject.requireKeys(expected: Set<String>) {
        // Compares the whole key set, so both missing and unexpected keys throw.
        val actual = keys().asSequence().toSet()
        require(actual == expected)
    }

    private fun JSONObject.strictString(key: String): String {
        // get throws JSONException for a missing key. A number, nested object or JSONObject.NULL
        // fails the type check.
        val value = get(key)
        require(value is String)
        return value
    }

    private fun JSONObject.strictInt(key: String): Int {
        val value = get(key)
        // Needs an Int-typed value. Numbers parsed from text too large for an Int, or written with
        // a fraction, fail.
        require(value is Int)
        return value
    }

    /**
     * Accepts a value parsed as either Int or Long. Fractional numbers, strings and null throw.
     */
    private fun JSONObject.strictLong(key: String): Long = when (val value = get(key)) {
        is Long -> value
        is Int -> value.toLong()
        else -> throw IllegalArgumentException("Expected integer")
    }

    private fun JSONObject.strictObject(key: String): JSONObject {
        val value = get(key)
        require(value is JSONObject)
        return value
    }

    /**
     * Arrays must be real JSONArray values; a string holding JSON text fails.
     */
    private fun JSONObject.strictArray(key: String): JSONArray {
        val value = get(key)
        require(value is JSONArray)
        return value
    }

    /**
     * The key must still be present. Only an explicit JSON null maps to null, and any other
     * non-string value throws.
     */
    private fun JSONObject.optionalString(key: String): String? {
        val value = get(key)
        if (value == JSONObject.NULL) {
            return null
        }
        require(value is String)
        return value
    }

    /**
     * Same contract as optionalString, for an Int-typed value.
     */
    private fun JSONObject.optionalInt(key: String): Int? {
        val value = get(key)
        if (value == JSONObject.NULL) {
            return null
        }
        require(value is Int)
        return value
    }

    /**
     * Same contract, accepting Int- or Long-typed numbers.
     */
    private fun JSONObject.optionalLong(key: String): Long? {
        val value = get(key)
        if (value == JSONObject.NULL) {
            return null
        }
        return when (value) {
            is Long -> value
            is Int -> value.toLong()
            else -> throw IllegalArgumentException("Expected integer")
        }
    }

    // JSONObject.put removes the key for a null value, so nulls are stored as JSONObject.NULL.
    private fun JSONObject.putNullable(key: String, value: Any?): JSONObject =
        put(key, value ?: JSONObject.NULL)

    /**
     * Compares the array's length with the cap before any element is read.
     */
    private fun JSONArray.requireMaximum(maximum: Int) {
        require(length() <= maximum)
    }

    /**
     * Decodes in array order. Any element that is not a JSON object, including JSON null, throws
     * before its decoder runs.
     */
    private fun <T> JSONArray.decodeObjects(decode: (JSONObject) -> T): List<T> =
        List(length()) { index ->
            val value = get(index)
            require(value is JSONObject)
            decode(value)
        }
}

/**
 * File-level limits used by validatedValuation: valuations, lots and plans share the first,
 * revisions use the second, and allocations use the third.
 */
private const val VALUATION_MAX = 50_000
private const val VALUATION_REVISION_MAX = 100_000
private const val ALLOCATION_MAX = 100_000
