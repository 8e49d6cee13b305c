/*
 * Checks persisted scheduler event JSON against a strict shape for each type, and builds the
 * SubmissionUnknown event. validate limits the UTF-8 size and matches the type field. It then
 * requires the key set to equal the type's required keys, plus any optional ones. After that it
 * applies per-type value rules: integer timestamps that are not negative, identifier and hash
 * formats, and ordering between timestamps. A violation raises IllegalArgumentException from
 * require, while malformed JSON or a missing key throws from JSONObject. submissionUnknownJson
 * runs the JSON it builds back through validate before returning it, so the events it produces
 * must pass the same rules.
 */
package com.alnemex.android.wallet.scheduled

import java.nio.charset.StandardCharsets
import org.json.JSONObject

internal object ScheduledPaymentExecutorEventValidator {
    /**
     * The limit counts encoded UTF-8 bytes, not characters, so any multi-byte character leaves
     * room for fewer than 4,096 characters.
     */
    const val MaximumEventJsonBytes = 4_096

    @Suppress("CyclomaticComplexMethod", "LongMethod")
    fun validate(eventJson: String, expectedType: ScheduledPaymentSchedulerEventType) {
        // Register events are refused outright, so the Register branch below can never run and is
        // there only so the when covers every type.
        require(expectedType != ScheduledPaymentSchedulerEventType.Register)
        // Empty input is rejected before parsing, and a valid JSON string of 4,097 UTF-8 bytes
        // also fails here.
        require(eventJson.isNotEmpty() && eventJson.toByteArray(StandardCharsets.UTF_8).size <= MaximumEventJsonBytes)
        val json = JSONObject(eventJson)
        // The type field must be a JSON string equal to the expected persisted value.
        require(requiredString(json, "type") == expectedType.persistedValue)
        // The keys must include every required key and nothing outside required plus optional; for
        // example, Accepted may have leaseId or omit it, while an extra key on any type fails.
        require(json.keysSet().containsAll(requiredKeys.getValue(expectedType)) &&
            (requiredKeys.getValue(expectedType) + optionalKeys[expectedType].orEmpty())
                .containsAll(json.keysSet()))
        when (expectedType) {
            ScheduledPaymentSchedulerEventType.Register -> error("unreachable")
            ScheduledPaymentSchedulerEventType.ObserveUnspent -> {
                // chainTime is only checked for being an integer that is not negative.
                json.requireNonNegativeLong("chainTime")
                // Equal times pass: with observedAtMillis 100, a nextCheckAtMillis of 100 is
                // accepted and 99 is not.
                require(json.requireNonNegativeLong("nextCheckAtMillis") >=
                    json.requireNonNegativeLong("observedAtMillis"))
            }
            ScheduledPaymentSchedulerEventType.Claim -> {
                json.requireIdentifier("leaseId")
                // The lease expiry must be strictly later than nowMillis, so equal values fail,
                // unlike the >= checks in the other branches.
                require(json.requireNonNegativeLong("nowMillis") < json.requireNonNegativeLong("leaseExpiresAtMillis"))
            }
            ScheduledPaymentSchedulerEventType.Prepare -> {
                json.requireIdentifier("leaseId")
                json.requireHash("transactionId")
                json.requireNonNegativeLong("nowMillis")
            }
            ScheduledPaymentSchedulerEventType.SubmissionUnknown -> {
                json.requireIdentifier("leaseId")
                json.requireHash("transactionId")
                require(json.requireNonNegativeLong("retryAtMillis") >=
                    json.requireNonNegativeLong("observedAtMillis"))
            }
            ScheduledPaymentSchedulerEventType.Accepted -> {
                // leaseId may be absent or JSON null here; only a present, non-null value must be
                // a valid identifier.
                if (json.has("leaseId") && !json.isNull("leaseId")) json.requireIdentifier("leaseId")
                json.requireHash("transactionId")
                require(json.requireNonNegativeLong("nextCheckAtMillis") >=
                    json.requireNonNegativeLong("observedAtMillis"))
            }
            ScheduledPaymentSchedulerEventType.Confirmed -> {
                json.requireHash("transactionId")
                json.requireHash("blockHash")
                json.requireNonNegativeLong("observedAtMillis")
            }
            ScheduledPaymentSchedulerEventType.ReconcileNotFoundUnspent -> {
                json.requireNonNegativeLong("chainTime")
                require(json.requireNonNegativeLong("nextCheckAtMillis") >=
                    json.requireNonNegativeLong("observedAtMillis"))
            }
            // A retry may be scheduled at the same instant as the observation but not before it.
            ScheduledPaymentSchedulerEventType.Offline -> require(
                json.requireNonNegativeLong("retryAtMillis") >=
                    json.requireNonNegativeLong("observedAtMillis"),
            )
            // The next check may not come before nowMillis, and equal values pass.
            ScheduledPaymentSchedulerEventType.LeaseExpired -> require(
                json.requireNonNegativeLong("nextCheckAtMillis") >=
                    json.requireNonNegativeLong("nowMillis"),
            )
            ScheduledPaymentSchedulerEventType.Spent -> {
                // kind must match one of these four lowercase strings exactly, so a different case
                // or any other value fails.
                require(requiredString(json, "kind") in setOf(
                    "expected_execute",
                    "external_execute",
                    "owner_cancel",
                    "other",
                ))
                json.requireHash("transactionId")
                json.requireHash("blockHash")
                json.requireNonNegativeLong("observedAtMillis")
            }
        }
    }

    /**
     * Checks the timestamp order before building so the caller fails early; the leaseId and
     * transactionId formats are checked only by the validate call at the end.
     */
    fun submissionUnknownJson(
        leaseId: String,
        transactionId: String,
        observedAtMillis: Long,
        retryAtMillis: Long,
    ): String {
        require(observedAtMillis >= 0L)
        require(retryAtMillis >= observedAtMillis)
        return JSONObject()
            .put("type", ScheduledPaymentSchedulerEventType.SubmissionUnknown.persistedValue)
            .put("leaseId", leaseId)
            .put("transactionId", transactionId)
            .put("observedAtMillis", observedAtMillis)
            .put("retryAtMillis", retryAtMillis)
            .toString().also {
                validate(it, ScheduledPaymentSchedulerEventType.SubmissionUnknown)
            }
    }

    /**
     * Uses get, so a missing key throws instead of yielding a default, and a JSON null or a number
     * fails the String check.
     */
    private fun requiredString(json: JSONObject, key: String): String {
        val value = json.get(key)
        require(value is String)
        return value
    }

    /**
     * Only Int or Long values from the parser are accepted, so 5 passes while -1, 1.5 or a quoted
     * "5" fails.
     */
    private fun JSONObject.requireNonNegativeLong(key: String): Long {
        val value = get(key)
        require(value is Int || value is Long)
        return (value as Number).toLong().also { require(it >= 0L) }
    }

    /**
     * Collects the keys into a set because JSONObject exposes them only through an iterator.
     */
    private fun JSONObject.keysSet(): Set<String> = buildSet {
        val iterator = keys()
        while (iterator.hasNext()) add(iterator.next())
    }

    private fun JSONObject.requireIdentifier(key: String) {
        require(ScheduledPaymentSchedulerState.isIdentifier(requiredString(this, key)))
    }

    private fun JSONObject.requireHash(key: String) {
        val value = requiredString(this, key)
        // Requires exactly 64 lowercase hex digits, so uppercase A to F, a 0x prefix or 63
        // characters all fail.
        require(value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' })
    }

    /**
     * Every key listed, including type, must be present. Register has no entry, so it has to stay
     * rejected before getValue runs, or getValue would throw.
     */
    private val requiredKeys = mapOf(
        ScheduledPaymentSchedulerEventType.ObserveUnspent to setOf("type", "chainTime", "observedAtMillis", "nextCheckAtMillis"),
        ScheduledPaymentSchedulerEventType.Claim to setOf("type", "leaseId", "leaseExpiresAtMillis", "nowMillis"),
        ScheduledPaymentSchedulerEventType.Prepare to setOf("type", "leaseId", "transactionId", "nowMillis"),
        ScheduledPaymentSchedulerEventType.SubmissionUnknown to setOf("type", "leaseId", "transactionId", "observedAtMillis", "retryAtMillis"),
        ScheduledPaymentSchedulerEventType.Accepted to setOf("type", "transactionId", "observedAtMillis", "nextCheckAtMillis"),
        ScheduledPaymentSchedulerEventType.Confirmed to setOf("type", "transactionId", "blockHash", "observedAtMillis"),
        ScheduledPaymentSchedulerEventType.ReconcileNotFoundUnspent to setOf("type", "chainTime", "observedAtMillis", "nextCheckAtMillis"),
        ScheduledPaymentSchedulerEventType.Offline to setOf("type", "observedAtMillis", "retryAtMillis"),
        ScheduledPaymentSchedulerEventType.LeaseExpired to setOf("type", "nowMillis", "nextCheckAtMillis"),
        ScheduledPaymentSchedulerEventType.Spent to setOf("type", "kind", "transactionId", "blockHash", "observedAtMillis"),
    )
    /**
     * Only Accepted has an optional key; every other type gets an empty set through orEmpty.
     */
    private val optionalKeys = mapOf(ScheduledPaymentSchedulerEventType.Accepted to setOf("leaseId"))
}
