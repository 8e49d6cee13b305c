package com.alnemex.android.wallet

import com.alnemex.android.wallet.identity.WalletIdentityChatBindingEntity
import com.alnemex.android.wallet.identity.WalletIdentityContactEntity
import com.alnemex.android.wallet.identity.WalletIdentityDeliveryEntity
import com.alnemex.android.wallet.identity.WalletIdentityHistoryEntity
import com.alnemex.android.wallet.ledger.PaymentLotAllocationEntity
import com.alnemex.android.wallet.ledger.PaymentLotAllocationPlanEntity
import org.json.JSONArray
import org.json.JSONObject

// Converts payment-lot plans, allocations, identity contacts, bindings, deliveries and pending or
// journal records between JSON objects and their entities or backup records, using strict field
// readers and key checks.
object WalletV2AdvancedBackupCodec {
    /**
     * Each key set below must list exactly the fields its reader consumes and its writer emits.
     * Adding a field on one side only makes every record of that kind fail requireKeys.
     */
    private val PlanKeys = setOf(
        "walletRootId",
        "planId",
        "disposalEventId",
        "quoteCurrency",
        "method",
        "outputScale",
        "totalAcquisitionCostCoefficient",
        "totalAcquisitionCostScale",
        "createdAtMillis",
        "applicationSequence",
    )
    private val AllocationKeys = setOf(
        "walletRootId",
        "planId",
        "position",
        "lotId",
        "amountSompi",
        "acquisitionCostCoefficient",
        "acquisitionCostScale",
        "remainingBeforeSompi",
        "remainingAfterSompi",
    )
    private val IdentityHistoryKeys = setOf(
        "stableContactId",
        "identityAddress",
        "identityPublicKeyHex",
        "sequence",
        "rotationId",
        "disposition",
        "recordedAtMillis",
    )
    private val IdentityBindingKeys = setOf("stableContactId", "peerAddress", "boundAtMillis")
    private val ProgrammableBundleKeys = setOf("backupId", "exportedAtMillis", "canonicalBundleJson")
    private val KnsPendingKeys = setOf(
        "recoveryHandle",
        "state",
        "recoveryExpiresAtMillis",
        "createdAtMillis",
        "updatedAtMillis",
        "decryptedPayloadBase64Url",
    )
    private val KnsJournalKeys = setOf(
        "handle",
        "state",
        "nextAttemptAtMillis",
        "retainedUntilMillis",
        "createdAtMillis",
        "updatedAtMillis",
        "decryptedPayloadBase64Url",
    )

    /**
     * The key check runs before any field read, so an object with extra or missing fields fails as
     * a whole. The cost coefficient must be a JSON string, and a numeric value there is rejected.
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
     * The keys written here are exactly AllocationKeys. That lets the output pass the exact-key
     * check in allocationEntity on the way back in.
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
     * Nullable fields are written as explicit JSON nulls so that every key stays present. The
     * optional readers in identityContactEntity need the key to exist even when its value is null.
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
     * The five previous or rotation fields and graceUntilMillis may be JSON null. All other fields
     * must be non-null and correctly typed.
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
     * The keys written here are exactly IdentityHistoryKeys, so the output round-trips through
     * identityHistoryEntity.
     */
    private fun identityHistoryJson(value: WalletIdentityHistoryEntity): JSONObject = JSONObject()
        .put("stableContactId", value.stableContactId)
        .put("identityAddress", value.identityAddress)
        .put("identityPublicKeyHex", value.identityPublicKeyHex)
        .put("sequence", value.sequence)
        .put("rotationId", value.rotationId)
        .put("disposition", value.disposition)
        .put("recordedAtMillis", value.recordedAtMillis)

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
     * The keys written here are exactly IdentityBindingKeys, so the output round-trips through
     * identityBindingEntity.
     */
    private fun identityBindingJson(value: WalletIdentityChatBindingEntity): JSONObject = JSONObject()
        .put("stableContactId", value.stableContactId)
        .put("peerAddress", value.peerAddress)
        .put("boundAtMillis", value.boundAtMillis)

    internal fun identityBindingEntity(value: JSONObject): WalletIdentityChatBindingEntity {
        value.requireKeys(IdentityBindingKeys)
        return WalletIdentityChatBindingEntity(
            stableContactId = value.strictString("stableContactId"),
            peerAddress = value.strictString("peerAddress"),
            boundAtMillis = value.strictLong("boundAtMillis"),
        )
    }

    /**
     * Only acknowledgedAtMillis may be null, and it is written as an explicit JSON null so the key
     * remains present.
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
     * attemptCount is read as a Long, so a JSON number that fits in Int is also accepted and
     * widened.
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
     * The bundle is carried as a single JSON string rather than a nested object. Its text is not
     * parsed here.
     */
    private fun programmableBundleJson(value: WalletV2ProgrammableProtectionBundleBackup): JSONObject =
        JSONObject()
            .put("backupId", value.backupId)
            .put("exportedAtMillis", value.exportedAtMillis)
            .put("canonicalBundleJson", value.canonicalBundleJson)

    /**
     * canonicalBundleJson must be a JSON string. A nested JSON object in that field is rejected by
     * strictString.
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
     * The keys written here are exactly KnsPendingKeys, so the output round-trips through
     * knsPending.
     */
    private fun knsPendingJson(value: WalletV2KnsPendingRevealBackup): JSONObject = JSONObject()
        .put("recoveryHandle", value.recoveryHandle)
        .put("state", value.state)
        .put("recoveryExpiresAtMillis", value.recoveryExpiresAtMillis)
        .put("createdAtMillis", value.createdAtMillis)
        .put("updatedAtMillis", value.updatedAtMillis)
        .put("decryptedPayloadBase64Url", value.decryptedPayloadBase64Url)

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
     * The keys written here are exactly KnsJournalKeys, so the output round-trips through
     * knsJournal.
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
     * Every field is required and non-null. The payload is kept as a string and is not decoded
     * here.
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
     * Builds a header object holding only schemaVersion, walletRootId and network.
     */
    private fun section(schemaVersion: Int, walletRootId: String, network: String): JSONObject =
        JSONObject()
            .put("schemaVersion", schemaVersion)
            .put("walletRootId", walletRootId)
            .put("network", network)

    /**
     * Key sets must match exactly, so a missing key and an unexpected extra key are both rejected
     * with IllegalArgumentException. Order does not matter, and an empty object passes only
     * against an empty set.
     */
    private fun JSONObject.requireKeys(expected: Set<String>) {
        val actual = keys().asSequence().toSet()
        require(actual == expected)
    }

    /**
     * get throws JSONException when the key is absent. JSON null and numbers are not Strings here,
     * so unlike getString nothing is coerced to text.
     */
    private fun JSONObject.strictString(key: String): String {
        val value = get(key)
        require(value is String)
        return value
    }

    /**
     * Only an Int instance passes. A whole number stored as Long or Double is rejected rather than
     * narrowed, so out-of-range values cannot silently truncate.
     */
    private fun JSONObject.strictInt(key: String): Int {
        val value = get(key)
        require(value is Int)
        return value
    }

    /**
     * Accepts Int as well as Long because parsed JSON keeps whole numbers that fit in 32 bits as
     * Int. For example, 5 arrives as Int and 5000000000 as Long. Doubles such as 5.0 and numeric
     * strings such as "5" throw.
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

    private fun JSONObject.strictArray(key: String): JSONArray {
        val value = get(key)
        require(value is JSONArray)
        return value
    }

    /**
     * The key must be present and hold either a String or an explicit JSON null. Any other type
     * throws.
     */
    private fun JSONObject.optionalString(key: String): String? {
        val value = get(key)
        if (value == JSONObject.NULL) {
            return null
        }
        require(value is String)
        return value
    }

    private fun JSONObject.optionalInt(key: String): Int? {
        val value = get(key)
        if (value == JSONObject.NULL) {
            return null
        }
        require(value is Int)
        return value
    }

    /**
     * The key must still be present, because get throws on absence. Only an explicit JSON null
     * maps to null, so a missing field is an error rather than a null.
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
     * The bound is inclusive, so a length equal to maximum passes.
     */
    private fun JSONArray.requireMaximum(maximum: Int) {
        require(length() <= maximum)
    }

    /**
     * Keeps array order and fails the whole list on the first element that is not an object. An
     * empty array yields an empty list.
     */
    private fun <T> JSONArray.decodeObjects(decode: (JSONObject) -> T): List<T> =
        List(length()) { index ->
            val value = get(index)
            require(value is JSONObject)
            decode(value)
        }
}
