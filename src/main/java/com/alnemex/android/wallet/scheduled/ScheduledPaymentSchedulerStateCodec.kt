/*
 * Converts ScheduledPaymentSchedulerState to and from JSON text capped at 32768 UTF-8 bytes.
 * decode parses with org.json and demands that the root, contractOutpoint and any non-null lease
 * hold exactly their fixed key sets. It reads each value through typed helpers that reject wrong
 * JSON types, then runs validate on the built state. encode runs validate first and writes every
 * key, null ones as JSON null, so its output passes decode's key and size checks. Violations
 * surface as exceptions, never as partial records.
 */
package com.alnemex.android.wallet.scheduled

import org.json.JSONObject

internal object ScheduledPaymentSchedulerStateCodec {
    /**
     * The exact 23 keys a root object must have. decode compares with set equality, so a missing,
     * extra or renamed key fails, and nullable fields must still appear with a JSON null value.
     */
    private val topLevelKeys = setOf(
        "schemaVersion",
        "templateId",
        "jobId",
        "walletRootId",
        "network",
        "variant",
        "artifactProfile",
        "contractOutpoint",
        "covenantId",
        "contractValue",
        "executeAfter",
        "executorPublicKeyHex",
        "executorBounty",
        "status",
        "revision",
        "attemptCount",
        "nextCheckAtMillis",
        "lastObservedChainTime",
        "lease",
        "expectedExecuteTransactionId",
        "confirmedBlockHash",
        "terminalTransactionId",
        "updatedAtMillis",
    )
    private val outpointKeys = setOf("transactionId", "index")
    private val leaseKeys = setOf("leaseId", "expiresAtMillis")

    fun decode(json: String): ScheduledPaymentSchedulerState {
        require(json.isNotEmpty())
        // The limit counts UTF-8 bytes, not characters: 20000 characters of a two-byte script
        // measure 40000 bytes and are rejected.
        require(json.toByteArray(Charsets.UTF_8).size <= 32768)
        val root = JSONObject(json)
        // Records must carry exactly the expected keys, no more and no fewer.
        require(root.keysSet() == topLevelKeys)
        // getJSONObject throws if contractOutpoint is JSON null or not an object, so a decoded
        // state always has an outpoint.
        val outpointJson = root.getJSONObject("contractOutpoint")
        require(outpointJson.keysSet() == outpointKeys)
        // The key check above already proved lease is present, so isNull here is true only for an
        // explicit JSON null.
        val lease = if (root.isNull("lease")) {
            null
        } else {
            val leaseJson = root.getJSONObject("lease")
            require(leaseJson.keysSet() == leaseKeys)
            ScheduledPaymentSchedulerLease(
                leaseId = leaseJson.requiredString("leaseId"),
                expiresAtMillis = leaseJson.requiredLong("expiresAtMillis"),
            )
        }
        // Type and shape are checked field by field here; rules across fields are left to
        // validate, which runs on the finished object before it is returned.
        return ScheduledPaymentSchedulerState(
            schemaVersion = root.requiredInt("schemaVersion"),
            templateId = root.requiredString("templateId"),
            jobId = root.requiredString("jobId"),
            walletRootId = root.requiredString("walletRootId"),
            network = root.requiredString("network"),
            variant = root.requiredString("variant"),
            artifactProfile = root.requiredString("artifactProfile"),
            contractOutpoint = ScheduledPaymentSchedulerOutpoint(
                transactionId = outpointJson.requiredString("transactionId"),
                index = outpointJson.requiredLong("index"),
            ),
            covenantId = root.requiredString("covenantId"),
            contractValue = root.requiredLong("contractValue"),
            executeAfter = root.requiredLong("executeAfter"),
            executorPublicKeyHex = root.requiredString("executorPublicKeyHex"),
            executorBounty = root.requiredLong("executorBounty"),
            status = ScheduledPaymentSchedulerStatus.fromPersisted(root.requiredString("status")),
            revision = root.requiredLong("revision"),
            attemptCount = root.requiredLong("attemptCount"),
            nextCheckAtMillis = root.requiredLong("nextCheckAtMillis"),
            lastObservedChainTime = root.optionalLong("lastObservedChainTime"),
            lease = lease,
            expectedExecuteTransactionId = root.optionalString("expectedExecuteTransactionId"),
            confirmedBlockHash = root.optionalString("confirmedBlockHash"),
            terminalTransactionId = root.optionalString("terminalTransactionId"),
            updatedAtMillis = root.requiredLong("updatedAtMillis"),
        ).also(ScheduledPaymentSchedulerState::validate)
    }

    fun encode(state: ScheduledPaymentSchedulerState): String {
        // Validating first keeps a state that decode would reject from being written at all.
        state.validate()
        // Null fields are put as JSONObject.NULL because put with a plain null removes the key,
        // which would break decode's exact key match.
        val json = JSONObject()
            .put("schemaVersion", state.schemaVersion)
            .put("templateId", state.templateId)
            .put("jobId", state.jobId)
            .put("walletRootId", state.walletRootId)
            .put("network", state.network)
            .put("variant", state.variant)
            .put("artifactProfile", state.artifactProfile)
            .put(
                "contractOutpoint",
                JSONObject()
                    .put("transactionId", state.contractOutpoint.transactionId)
                    .put("index", state.contractOutpoint.index),
            )
            .put("covenantId", state.covenantId)
            .put("contractValue", state.contractValue)
            .put("executeAfter", state.executeAfter)
            .put("executorPublicKeyHex", state.executorPublicKeyHex)
            .put("executorBounty", state.executorBounty)
            .put("status", state.status.persistedValue)
            .put("revision", state.revision)
            .put("attemptCount", state.attemptCount)
            .put("nextCheckAtMillis", state.nextCheckAtMillis)
            .put("lastObservedChainTime", state.lastObservedChainTime ?: JSONObject.NULL)
            .put(
                "lease",
                state.lease?.let { lease ->
                    JSONObject()
                        .put("leaseId", lease.leaseId)
                        .put("expiresAtMillis", lease.expiresAtMillis)
                } ?: JSONObject.NULL,
            )
            .put(
                "expectedExecuteTransactionId",
                state.expectedExecuteTransactionId ?: JSONObject.NULL,
            )
            .put("confirmedBlockHash", state.confirmedBlockHash ?: JSONObject.NULL)
            .put("terminalTransactionId", state.terminalTransactionId ?: JSONObject.NULL)
            .put("updatedAtMillis", state.updatedAtMillis)
            .toString()
        require(json.toByteArray(Charsets.UTF_8).size <= 32768)
        return json
    }

    /**
     * org.json yields Int for integers that fit in 32 bits and Long for larger ones, so both pass;
     * 5.0, "5" or JSON null fail with IllegalArgumentException, and a missing key makes get throw
     * JSONException.
     */
    private fun JSONObject.requiredLong(key: String): Long {
        val value = get(key)
        require(value is Int || value is Long)
        return (value as Number).toLong()
    }

    /**
     * Only Int passes, so a schemaVersion beyond the 32-bit range fails even though requiredLong
     * would accept it.
     */
    private fun JSONObject.requiredInt(key: String): Int {
        val value = get(key)
        require(value is Int)
        return (value as Number).toInt()
    }

    /**
     * Unlike getString, numbers and booleans are not coerced, so 42 in a string field is rejected.
     */
    private fun JSONObject.requiredString(key: String): String {
        val value = get(key)
        require(value is String)
        return value
    }

    private fun JSONObject.optionalLong(key: String): Long? {
        return if (isNull(key)) {
            null
        } else {
            requiredLong(key)
        }
    }

    private fun JSONObject.optionalString(key: String): String? {
        return if (isNull(key)) {
            null
        } else {
            requiredString(key)
        }
    }

    /**
     * Collects the iterator from keys() into a set so key sets can be compared by equality,
     * ignoring order.
     */
    private fun JSONObject.keysSet(): Set<String> {
        return buildSet {
            val iterator = keys()
            while (iterator.hasNext()) {
                add(iterator.next())
            }
        }
    }
}
