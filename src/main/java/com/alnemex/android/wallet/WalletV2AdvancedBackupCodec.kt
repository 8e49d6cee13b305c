package com.alnemex.android.wallet

import java.nio.charset.StandardCharsets
import org.json.JSONException
import org.json.JSONObject

object WalletV2AdvancedBackupCodec {
    /**
     * This is the version of the advanced section itself, separate from WalletSchemaVersion, which
     * is the version of the enclosing wallet backup.
     */
    const val SchemaVersion = 1
    const val WalletSchemaVersion = 4
    /**
     * This is 67,108,864 bytes of UTF-8 JSON text. encode and decode enforce the same cap, so
     * anything encode returns passes decode's size check.
     */
    const val MaximumEncodedBytes = 64 * 1024 * 1024
    const val MaximumLedgerIntents = 10_000
    const val MaximumLedgerEvents = 50_000
    const val MaximumLedgerBindings = 100_000
    const val MaximumLedgerRevisions = 100_000
    const val MaximumValuations = 50_000
    const val MaximumValuationRevisions = 100_000
    const val MaximumAcquisitionLots = 50_000
    const val MaximumAllocationPlans = 50_000
    const val MaximumAllocations = 100_000
    const val MaximumIdentityContacts = 256
    const val MaximumIdentityHistory = 2_048
    const val MaximumIdentityChatBindings = 256
    const val MaximumIdentityDeliveryCheckpoints = 2_048
    /**
     * A backup holds at most one programmable protection bundle.
     */
    const val MaximumProgrammableBundles = 1
    const val MaximumKnsPendingReveals = 256
    const val MaximumKnsMediaUploadJournals = 32

    /**
     * Even an empty backup goes through validated(), so bad root or network values throw here and
     * the result carries their canonical forms.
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
        return when (walletSchemaVersion) {
            1, 2, 3 -> {
                require(advanced == null)
                null
            }
            // Under the current wallet schema, a missing advanced section throws, and a present
            // one is returned in its validated, canonical form.
            WalletSchemaVersion -> requireNotNull(advanced).let(::validated)
            else -> throw IllegalArgumentException("Unsupported wallet backup schema")
        }
    }

    @Throws(JSONException::class)
    fun encode(value: WalletV2AdvancedBackup): JSONObject {
        // Validation runs first so the JSON is built from canonical values and an invalid backup
        // never gets encoded.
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
        // The size cap is checked before any field is read. It measures the UTF-8 bytes of this
        // object's toString(), not the bytes it was parsed from.
        require(value.toString().toByteArray(StandardCharsets.UTF_8).size <= MaximumEncodedBytes)
        // RootKeys has to list exactly the top-level names written by encode and read below.
        value.requireKeys(RootKeys)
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
     * Ledger is validated before valuation because valuation checking takes the validated ledger.
     * Reordering these calls would hand it unvalidated data.
     */
    fun validated(value: WalletV2AdvancedBackup): WalletV2AdvancedBackup {
        require(value.schemaVersion == SchemaVersion)
        val root = canonicalRoot(value.walletRootId)
        val network = canonicalNetwork(value.network)
        val ledger = validatedLedger(value.paymentLedger, root, network)
        val valuation = validatedValuation(value.paymentValuation, root, network, ledger)
        val identity = validatedIdentity(value.identityContinuity, root, network)
        val programmable = validatedProgrammable(value.programmableProtection, root, network)
        val kns = validatedKns(value.knsRecovery, root, network)
        // The result is rebuilt from canonical root and network values, so callers must use the
        // returned backup rather than the argument.
        return WalletV2AdvancedBackup(SchemaVersion, root, network, ledger, valuation, identity, programmable, kns)
    }

    /**
     * These shared header fields are repeated inside every section, alongside the backup's own
     * root fields.
     */
    private val SectionKeys = setOf("schemaVersion", "walletRootId", "network")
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
    private val RootKeys = setOf("schemaVersion", "walletRootId", "network", "paymentLedger", "paymentValuation", "identityContinuity", "programmableProtection", "knsRecovery")
}
