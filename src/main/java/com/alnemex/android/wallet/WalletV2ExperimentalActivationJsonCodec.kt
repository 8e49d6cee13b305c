/*
 * Converts activation records to and from JSONObject using a fixed set of keys. It checks
 * structure in both directions. encode runs structurallyValidated first and then writes every key
 * in alphabetical order, with the consents sorted by capability id. decode requires exactly the
 * expected keys at both levels, reads each field with a strict type check, and returns the same
 * structurallyValidated result. Any exception during decode that is not already a
 * WalletV2ExperimentalActivationException becomes InvalidRecord.
 */
package com.alnemex.android.wallet

import java.util.UUID
import org.json.JSONObject

/** Exact canonical JSON shape for persisting experimental activation. */
internal object WalletV2ExperimentalActivationJsonCodec {
    /**
     * Must equal the top-level key set of a stored record exactly. A new record field needs an
     * entry here and in both encode and decode.
     */
    private val recordKeys = setOf(
        "acceptedCatalogVersion",
        "activatedAppBuild",
        "activatedAppVersion",
        "activatedAtMillis",
        "activationId",
        "baseCatalogVersion",
        "baseWarningVersion",
        "capabilityConsents",
        "recordType",
        "schemaVersion",
        "walletRootTag",
    )
    /**
     * Exact key set for each object inside capabilityConsents, checked per consent by decode.
     */
    private val consentKeys =
        setOf("acceptedAtMillis", "appBuild", "appVersion", "version", "warningVersion")

    /**
     * Validates before writing, so the output carries the normalized activationId and the text
     * fields returned by validatedText. An invalid record fails here and nothing is produced.
     */
    fun encode(record: WalletV2ExperimentalActivationRecord): JSONObject {
        val validated = structurallyValidated(record)
        val consents = CanonicalJSONObject()
        // Sorting by capability id makes the nested object's insertion order deterministic.
        for ((capabilityId, consent) in validated.capabilityConsents.toSortedMap()) {
            consents.put(capabilityId,
                CanonicalJSONObject().apply {
                    put("acceptedAtMillis", consent.acceptedAtMillis)
                    put("appBuild", consent.appBuild)
                    put("appVersion", consent.appVersion)
                    put("version", consent.version)
                    put("warningVersion", consent.warningVersion)
                },
            )
        }
        // Keys are added alphabetically, in the same order as recordKeys.
        return CanonicalJSONObject().apply {
            put("acceptedCatalogVersion", validated.acceptedCatalogVersion)
            put("activatedAppBuild", validated.activatedAppBuild)
            put("activatedAppVersion", validated.activatedAppVersion)
            put("activatedAtMillis", validated.activatedAtMillis)
            put("activationId", validated.activationId)
            put("baseCatalogVersion", validated.baseCatalogVersion)
            put("baseWarningVersion", validated.baseWarningVersion)
            put("capabilityConsents", consents)
            put("recordType", validated.recordType)
            put("schemaVersion", validated.schemaVersion)
            put("walletRootTag", validated.walletRootTag)
        }
    }

    fun decode(json: JSONObject): WalletV2ExperimentalActivationRecord =
        try {
            // Missing and extra keys both fail. For example, an added "note" key is rejected.
            requireExactKeys(json, recordKeys)
            val consentsObject = requireObject(json, "capabilityConsents")
            // Limits the consent count before any per-entry work. structurallyValidated applies
            // the same limit of 32 again.
            WalletV2ExperimentalActivationRecord.requireRecord(consentsObject.jsonKeys().size <= 32)
            val consents = consentsObject.jsonKeys().sorted().associateWith { id ->
                WalletV2ExperimentalActivationRecord.requireRecord(WalletV2ExperimentalActivationRecord.isCapabilityId(id))
                val value = requireObject(consentsObject, id)
                requireExactKeys(value, consentKeys)
                WalletV2ExperimentalCapabilityConsent(
                    version = requireInt(value, "version"),
                    warningVersion = requireInt(value, "warningVersion"),
                    acceptedAtMillis = requireLong(value, "acceptedAtMillis"),
                    appVersion = requireString(value, "appVersion"),
                    appBuild = requireString(value, "appBuild"),
                )
            }
            val record = WalletV2ExperimentalActivationRecord(
                recordType = requireString(json, "recordType"),
                schemaVersion = requireInt(json, "schemaVersion"),
                walletRootTag = requireString(json, "walletRootTag"),
                activationId = requireString(json, "activationId"),
                baseCatalogVersion = requireInt(json, "baseCatalogVersion"),
                acceptedCatalogVersion = requireInt(json, "acceptedCatalogVersion"),
                baseWarningVersion = requireInt(json, "baseWarningVersion"),
                activatedAtMillis = requireLong(json, "activatedAtMillis"),
                activatedAppVersion = requireString(json, "activatedAppVersion"),
                activatedAppBuild = requireString(json, "activatedAppBuild"),
                capabilityConsents = consents,
            )
            // The validated copy is the returned record, so decoded and freshly built records go
            // through the same checks and normalization.
            structurallyValidated(record)
        } catch (error: WalletV2ExperimentalActivationException) {
            // Rethrown unchanged so a specific activation failure raised inside is not replaced by
            // InvalidRecord.
            throw error
        } catch (_: Exception) {
            // Wrong-typed values and other unexpected errors all end up here as InvalidRecord.
            throw WalletV2ExperimentalActivationException(
                WalletV2ExperimentalActivationFailure.InvalidRecord,
            )
        }

    private fun structurallyValidated(
        record: WalletV2ExperimentalActivationRecord,
    ): WalletV2ExperimentalActivationRecord {
        // Parses and reformats the UUID as lowercase. The comparison below requires the stored id
        // to already be in that form, so an uppercase id or a short form that UUID.fromString
        // accepts is rejected.
        val canonicalId = runCatching { UUID.fromString(record.activationId).toString().lowercase() }
            .getOrElse { throw WalletV2ExperimentalActivationException(WalletV2ExperimentalActivationFailure.InvalidRecord) }
        // Every bound must hold. acceptedCatalogVersion may not be below baseCatalogVersion, so
        // base 5 with accepted 4 fails, while base 5 with accepted 5 passes.
        WalletV2ExperimentalActivationRecord.requireRecord(
            record.recordType == "alnemex_wallet_v2_experimental_activation_v1" &&
                record.schemaVersion == 1 &&
                canonicalId == record.activationId &&
                record.walletRootTag.length == RootTagHexLength &&
                record.walletRootTag.all { it in '0'..'9' || it in 'a'..'f' } &&
                record.baseCatalogVersion in 1..1_000_000 &&
                record.acceptedCatalogVersion in record.baseCatalogVersion..1_000_000 &&
                record.baseWarningVersion in 1..1_000_000 &&
                record.activatedAtMillis > 0 &&
                record.capabilityConsents.size <= 32,
        )
        return record.copy(
            activationId = canonicalId,
            activatedAppVersion =
                WalletV2ExperimentalActivationRecord.validatedText(record.activatedAppVersion),
            activatedAppBuild =
                WalletV2ExperimentalActivationRecord.validatedText(record.activatedAppBuild),
            capabilityConsents = record.capabilityConsents.toSortedMap().mapValues { (id, consent) ->
                WalletV2ExperimentalActivationRecord.requireRecord(
                    WalletV2ExperimentalActivationRecord.isCapabilityId(id) &&
                        consent.version in 1..1_000_000 &&
                        consent.warningVersion in 1..1_000_000 &&
                        consent.acceptedAtMillis > 0,
                )
                consent.copy(
                    appVersion = WalletV2ExperimentalActivationRecord.validatedText(consent.appVersion),
                    appBuild = WalletV2ExperimentalActivationRecord.validatedText(consent.appBuild),
                )
            },
        )
    }

    private fun requireExactKeys(json: JSONObject, expected: Set<String>) {
        // Compares sets, so key order does not matter. Only an exact match passes.
        WalletV2ExperimentalActivationRecord.requireRecord(json.jsonKeys().toSet() == expected)
    }

    private fun requireObject(json: JSONObject, key: String): JSONObject {
        // JSONObject.get throws JSONException for an absent key, and decode maps that to
        // InvalidRecord.
        val value = json.get(key)
        WalletV2ExperimentalActivationRecord.requireRecord(value is JSONObject)
        return value as JSONObject
    }

    private fun requireString(json: JSONObject, key: String): String {
        val value = json.get(key)
        // Only a real String passes. A number stored under this key is not coerced.
        WalletV2ExperimentalActivationRecord.requireRecord(value is String)
        return value as String
    }

    private fun requireInt(json: JSONObject, key: String): Int {
        // Accepts an Int, or a Long that fits in Int. A value such as 3000000000 as Long, or any
        // Double such as 1.0, yields null and fails.
        val value = when (val raw = json.get(key)) {
            is Int -> raw
            is Long -> raw.takeIf { it in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong() }?.toInt()
            else -> null
        }
        WalletV2ExperimentalActivationRecord.requireRecord(value != null)
        return checkNotNull(value)
    }

    private fun requireLong(json: JSONObject, key: String): Long {
        // An Int is widened to Long. Other types, including Double, fail.
        val value = when (val raw = json.get(key)) {
            is Int -> raw.toLong()
            is Long -> raw
            else -> null
        }
        WalletV2ExperimentalActivationRecord.requireRecord(value != null)
        return checkNotNull(value)
    }

    /**
     * The walletRootTag must be exactly 64 characters, and only lowercase hex is allowed.
     */
    private const val RootTagHexLength = 64
}
