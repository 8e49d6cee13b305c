/*
 * Wraps three injected native functions, a state reducer and two hashers, in strict checks on the
 * JSON passed to them and, for the reducer, on the JSON it returns. reduce runs in a fixed order:
 * feature gate, parse and validate the input state, scan the event and tie its binding to that
 * state, call the reducer, then validate the result as a state, confirm its policy fields match
 * the input and check how revision and contract fields moved for the event type. The hash methods
 * run the gate and input checks, then require the native output to be 64 lowercase hex characters.
 * A failed check throws from require or check, and field reads go through JSONObject.get, which
 * throws on a missing key.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.NativeAlneMexCore
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Android lifecycle boundary for the inactivity-vault template.
 *
 * The adapter binds the native reducer to closed-schema JSON, validates the input
 * state and event, validates every native result, and runs only when the feature
 * configuration enables it.
 */
class InactivityVaultLifecycleNativeAdapter(
    private val reducer: (String, String) -> String = NativeAlneMexCore::reduceInactivityVaultLifecycleV1,
    private val stateHasher: (String) -> String = NativeAlneMexCore::inactivityVaultLifecycleStateHashV1,
    private val eventHasher: (String) -> String = NativeAlneMexCore::inactivityVaultLifecycleEventHashV1,
) {
    /**
     * Returns the reducer's text exactly as produced, not a reserialized copy, and only after the
     * result passes every post-call check; the eventId taken from the input event must reappear as
     * the result's lastEventId.
     */
    fun reduce(
        stateJson: String,
        eventJson: String,
        configuration: WalletV2FeatureConfiguration,
    ): String {
        requireEnabled(configuration)
        val state = parseObject(stateJson)
        validateState(state)
        val event = parseObject(eventJson)
        // The event has no closed schema of its own, so it is scanned here; the state gets the
        // same scan at the end of validateState.
        require(!containsForbiddenMaterial(event))
        val binding = validateEventBinding(event, state)

        // The original strings, not the parsed objects, go to the native side, so it sees the same
        // bytes that were validated.
        val resultJson = reducer(stateJson, eventJson)
        val result = parseObject(resultJson)
        // Passing the event id makes the result's lastEventId equal that id and requires a
        // well-formed lastEventHash.
        validateState(result, binding.eventId)
        validateImmutablePolicy(result, state)
        validateEventEffect(result, state, binding)
        return resultJson
    }

    fun stateHash(
        stateJson: String,
        configuration: WalletV2FeatureConfiguration,
    ): String {
        requireEnabled(configuration)
        validateState(parseObject(stateJson))
        // Throws IllegalArgumentException if the native output is not a lowercase 64-character hex
        // string.
        return stateHasher(stateJson).also(::requireHash)
    }

    fun eventHash(
        eventJson: String,
        configuration: WalletV2FeatureConfiguration,
    ): String {
        requireEnabled(configuration)
        // Only size, object shape and forbidden material are checked here; the event's binding is
        // not compared with any state.
        require(!containsForbiddenMaterial(parseObject(eventJson)))
        return eventHasher(eventJson).also(::requireHash)
    }

    /**
     * Uses check, not require, so a disabled feature raises IllegalStateException while bad input
     * raises IllegalArgumentException. Three feature flags must be on and the mainnet transactions
     * flag must be off.
     */
    private fun requireEnabled(configuration: WalletV2FeatureConfiguration) =
        check(
            configuration.foundationEnabled &&
                configuration.toccataContractExecutionEnabled &&
                configuration.inactivityVaultEnabled &&
                !configuration.mainnetTransactionsEnabled,
        )

    private fun parseObject(json: String): JSONObject {
        // The limit counts UTF-8 bytes, 1 to 32768, so an empty string fails before parsing; text
        // that is not a JSON object makes the JSONObject constructor throw JSONException.
        require(json.toByteArray(Charsets.UTF_8).size in 1..MAX_JSON_BYTES)
        return JSONObject(json)
    }

    /**
     * Ties the event to the input state by vault id and revision; expectedStateHash is only
     * checked for hash shape, not compared with a computed hash.
     */
    private fun validateEventBinding(
        event: JSONObject,
        input: JSONObject,
    ): EventBinding {
        val type = requireString(event, "type")
        require(type in EVENT_TYPES)
        val operation =
            if (type == "transition_observed") {
                // An operation is read only for transition_observed; for the other types the
                // binding carries null and any operation field goes unread.
                requireString(event, "operation").also { require(it in OPERATIONS) }
            } else {
                null
            }
        val binding = requireObject(event, "binding")
        // The binding object's keys must match the four expected names exactly, so an extra or
        // missing key fails.
        require(binding.keySet() == EVENT_BINDING_KEYS)
        val eventId = requireString(binding, "eventId").also(::requireHash)
        require(requireString(binding, "vaultId") == requireString(input, "vaultId"))
        require(requireInteger(binding, "expectedRevision") == requireInteger(input, "revision"))
        requireHash(binding.get("expectedStateHash"))
        return EventBinding(eventId, type, operation)
    }

    /**
     * Validates a full state against the closed schema; expectedEventId is non-null only for a
     * reducer result.
     */
    private fun validateState(
        state: JSONObject,
        expectedEventId: String? = null,
    ) {
        // Because the key set must match exactly, nullable fields must still be present, as JSON
        // null.
        require(state.keySet() == STATE_KEYS)
        require(requireInteger(state, "schemaVersion") == SCHEMA_VERSION)
        require(requireString(state, "templateId") == TEMPLATE_ID)
        requireIdentifier(requireString(state, "vaultId"))
        requireIdentifier(requireString(state, "walletRootId"))
        val network = requireString(state, "network")
        val profile = requireString(state, "artifactProfile")
        // An unknown network maps to null, which never equals the non-empty profile string, so it
        // fails here.
        require(NETWORK_PROFILES[network] == profile)
        val status = requireString(state, "status")
        require(status in STATUSES)

        requireOutpoint(requireObject(state, "contractOutpoint"))
        requireHash(state.get("contractBlockHash"))
        requireHash(state.get("covenantId"))
        requireHash(state.get("contractScriptHash"))
        requirePublicKey(requireString(state, "ownerPublicKeyHex"))

        val delay = requireInteger(state, "inactivityDelayDaa")
        require(delay in 1..MAX_RELATIVE_DAA)
        val heartbeat = requireInteger(state, "heartbeatCounter")
        val minerFee = requireInteger(state, "minerFee")
        val executorBounty = requireInteger(state, "maxExecutorBounty")
        val beneficiaries = readBeneficiaries(requireArray(state, "beneficiaries"))
        // Contract value needed so the smallest share still reaches the minimum output.
        val maximumBeneficiaryOutput =
            beneficiaries.maxOf { (it.bps + MINIMUM_BENEFICIARY_OUTPUT * BPS_DENOMINATOR - 1) / it.bps }
        // Worked number: with bps 2500 the ceiling of 60000 * 10000 / 2500 is 240000, and with bps
        // 1 it is 600000000; the smallest share gives the largest figure. addExact throws
        // ArithmeticException if the sum overflows.
        val worstCaseExactTotal =
            Math.addExact(
                Math.addExact(minerFee, executorBounty),
                maximumBeneficiaryOutput,
            )
        val contractValue = requireInteger(state, "contractValue")
        require(worstCaseExactTotal <= contractValue)
        require(contractValue in 1..MAX_CONTRACT_VALUE)

        val contractBlockDaa = requireInteger(state, "contractBlockDaaScore")
        val readyDaa = requireInteger(state, "readyDaaScore")
        // The ready score must equal block score plus delay exactly; for example 1000 + 500 gives
        // 1500.
        require(readyDaa == Math.addExact(contractBlockDaa, delay))
        val observedDaa = optionalInteger(state, "lastObservedDaaScore")
        // A null observed score means nothing has been observed yet; otherwise it may not precede
        // the contract's block.
        require(observedDaa == null || observedDaa >= contractBlockDaa)
        require(requireInteger(state, "revision") > 0)
        val nextCheckAt = requireInteger(state, "nextCheckAtMillis")
        val updatedAt = requireInteger(state, "updatedAtMillis")

        // Each listed field must be present and be either JSON null or a 64-character lowercase
        // hex hash.
        OPTIONAL_HASH_FIELDS.forEach { requireOptionalHash(state, it) }
        val lastOperation = optionalString(state, "lastTransitionOperation")
            ?.also { require(it in OPERATIONS) }
        val lastDaa = optionalInteger(state, "lastTransitionDaaScore")
        val terminalExecutorBounty = optionalInteger(state, "terminalExecutorBounty")
        val lineage = LINEAGE_FIELDS.map { state.optionalPresent(it) }
        // The five lineage fields are all set or all null together; for example a
        // previousStateHash with a null lastTransitionDaaScore fails.
        require(lineage.all { it == lineage.first() })
        if (lineage.first()) {
            requireNotNull(lastOperation)
            requireNotNull(lastDaa)
            // Once a transition is recorded, an observed score must exist and be no lower than the
            // transition's score.
            require(observedDaa != null && observedDaa >= lastDaa)
        }
        // lastEventId and lastEventHash are set or null as a pair.
        require(state.optionalPresent("lastEventId") == state.optionalPresent("lastEventHash"))
        if (expectedEventId != null) {
            require(state.get("lastEventId") == expectedEventId)
            requireHash(state.get("lastEventHash"))
        }

        // With ready score 1500, an observed score of 1499 fits armed and 1500 fits
        // recovery_ready. Terminal statuses require the matching last operation; the two live
        // statuses allow only no operation or refresh.
        when (status) {
            "armed" -> {
                require(observedDaa == null || observedDaa < readyDaa)
                require(lastOperation == null || lastOperation == "refresh")
            }
            "recovery_ready" -> {
                require(observedDaa != null && observedDaa >= readyDaa)
                require(lastOperation == null || lastOperation == "refresh")
            }
            "cancelled" -> require(lastOperation == "cancel")
            "recovered" -> require(lastOperation == "recovery")
            "spent_externally" -> require(lastOperation == "external_spend")
        }

        // The terminal transaction id and block hash are present or absent as a pair.
        val terminalTx = state.optionalPresent("terminalTransactionId")
        require(terminalTx == state.optionalPresent("terminalBlockHash"))
        if (status in TERMINAL_STATUSES) {
            // A terminal state must have both terminal fields, a zero next-check time, and
            // terminal ids that repeat the last transition's ids.
            require(terminalTx && nextCheckAt == 0L)
            require(state.get("terminalTransactionId") == state.get("lastTransitionTransactionId"))
            require(state.get("terminalBlockHash") == state.get("lastTransitionBlockHash"))
            if (status == "recovered") {
                // Only a recovered vault records an executor bounty, and it may not exceed the
                // state's maxExecutorBounty.
                require(terminalExecutorBounty != null && terminalExecutorBounty <= executorBounty)
            } else {
                require(terminalExecutorBounty == null)
            }
        } else {
            require(!terminalTx && terminalExecutorBounty == null)
            // A live state has no terminal data and must schedule its next check no earlier than
            // its last update.
            require(nextCheckAt >= updatedAt)
        }
        require(!containsForbiddenMaterial(state))
    }

    /**
     * Policy fields are compared with plain equals, while beneficiaries are compared structurally
     * with jsonValuesEqual.
     */
    private fun validateImmutablePolicy(
        output: JSONObject,
        input: JSONObject,
    ) {
        IMMUTABLE_FIELDS.forEach { require(output.get(it) == input.get(it)) }
        require(output.getJSONArray("beneficiaries").jsonValuesEqual(input.getJSONArray("beneficiaries")))
    }

    /**
     * Every event must raise the revision by exactly one; a reorg permits any other change, and
     * non-transition events keep the contract fields unchanged.
     */
    private fun validateEventEffect(
        output: JSONObject,
        input: JSONObject,
        binding: EventBinding,
    ) {
        val inputRevision = requireInteger(input, "revision")
        // Guards the increment below so inputRevision + 1 cannot overflow.
        require(inputRevision < Long.MAX_VALUE)
        require(requireInteger(output, "revision") == inputRevision + 1)
        if (binding.type == "reorg") {
            return
        }

        val unchanged =
            listOf(
                "contractOutpoint",
                "contractBlockHash",
                "contractBlockDaaScore",
                "contractValue",
                "contractScriptHash",
                "heartbeatCounter",
                "readyDaaScore",
            )
        if (binding.type != "transition_observed") {
            unchanged.forEach { require(output.get(it).jsonValuesEqual(input.get(it))) }
            return
        }

        // A refresh moves the contract to output 0 of the transition transaction in the
        // transition's block, with a new script hash, a value reduced by the miner fee and the
        // heartbeat raised by one. Example: value 1000000 and fee 2000 give 998000.
        when (binding.operation) {
            "refresh" -> {
                val txId = requireString(output, "lastTransitionTransactionId")
                val outpoint = requireObject(output, "contractOutpoint")
                require(requireString(outpoint, "transactionId") == txId)
                require(requireInteger(outpoint, "index") == 0L)
                require(
                    requireString(output, "contractBlockHash") ==
                        requireString(output, "lastTransitionBlockHash"),
                )
                require(output.get("contractScriptHash") != input.get("contractScriptHash"))
                require(
                    requireInteger(output, "contractValue") ==
                        requireInteger(input, "contractValue") -
                        requireInteger(input, "minerFee"),
                )
                require(
                    requireInteger(output, "heartbeatCounter") ==
                        Math.addExact(
                            requireInteger(input, "heartbeatCounter"),
                            1L,
                        ),
                )
                require(
                    requireInteger(output, "contractBlockDaaScore") <=
                        requireInteger(output, "lastTransitionDaaScore"),
                )
            }
            "cancel", "recovery", "external_spend" -> {
                // A cancel, recovery or external spend records the transition in lineage fields
                // but leaves the contract fields as they were.
                unchanged.forEach { require(output.get(it).jsonValuesEqual(input.get(it))) }
            }
            else -> {
                // Closed enum validation has already rejected an unknown operation.
            }
        }
    }

    /**
     * Requires exactly four beneficiaries whose slot equals their position, with distinct public
     * keys and shares summing to 10000 basis points, for example 2500 each.
     */
    private fun readBeneficiaries(values: JSONArray): List<Beneficiary> {
        require(values.length() == BENEFICIARY_COUNT)
        val beneficiaries =
            List(values.length()) { index ->
                val value = values.get(index)
                require(value is JSONObject && value.keySet() == BENEFICIARY_KEYS)
                require(requireInteger(value, "slot") == index.toLong())
                val publicKey = requireString(value, "publicKeyHex").also(::requirePublicKey)
                val bps = requireInteger(value, "bps")
                require(bps in 1..BPS_DENOMINATOR)
                Beneficiary(publicKey, bps)
            }
        require(beneficiaries.map(Beneficiary::publicKey).toSet().size == BENEFICIARY_COUNT)
        require(beneficiaries.sumOf(Beneficiary::bps) == BPS_DENOMINATOR)
        return beneficiaries
    }

    private fun requireOutpoint(value: JSONObject) {
        require(value.keySet() == OUTPOINT_KEYS)
        requireHash(value.get("transactionId"))
        // The index must fit an unsigned 32-bit value.
        require(requireInteger(value, "index") in 0..0xffff_ffffL)
    }

    private fun requireObject(
        value: JSONObject,
        field: String,
    ): JSONObject =
        value.get(field).let { nested ->
            require(nested is JSONObject)
            nested
        }

    private fun requireArray(
        value: JSONObject,
        field: String,
    ): JSONArray =
        value.get(field).let { nested ->
            require(nested is JSONArray)
            nested
        }

    /**
     * JSON null is JSONObject.NULL, not a String, so it fails here just as an empty string does.
     */
    private fun requireString(
        value: JSONObject,
        field: String,
    ): String =
        value.get(field).let { nested ->
            require(nested is String && nested.isNotEmpty())
            nested
        }

    /**
     * Only boxed integral types pass, so a non-integral number such as a Double fails, and
     * negative values are rejected; every integer field read this way is therefore non-negative.
     */
    private fun requireInteger(
        value: JSONObject,
        field: String,
    ): Long {
        val number = value.get(field)
        require(
            number is Byte ||
                number is Short ||
                number is Int ||
                number is Long,
        )
        return (number as Number).toLong().also { require(it >= 0) }
    }

    /**
     * The key must exist; JSON null yields null and any other value must pass requireInteger.
     */
    private fun optionalInteger(
        value: JSONObject,
        field: String,
    ): Long? {
        require(value.has(field))
        return value.get(field).let {
            if (it == JSONObject.NULL) {
                null
            } else {
                requireInteger(value, field)
            }
        }
    }

    private fun optionalString(
        value: JSONObject,
        field: String,
    ): String? {
        require(value.has(field))
        return value.get(field).let {
            if (it == JSONObject.NULL) {
                null
            } else {
                require(it is String && it.isNotEmpty())
                it
            }
        }
    }

    private fun requireOptionalHash(
        value: JSONObject,
        field: String,
    ) {
        require(value.has(field))
        if (value.get(field) != JSONObject.NULL) {
            requireHash(value.get(field))
        }
    }

    /**
     * False both when the key is missing and when its value is JSON null.
     */
    private fun JSONObject.optionalPresent(field: String): Boolean =
        has(field) && get(field) != JSONObject.NULL

    private fun requireHash(value: Any?) {
        require(value is String && HASH_REGEX.matches(value))
    }

    private fun requirePublicKey(value: String) {
        require(PUBLIC_KEY_REGEX.matches(value))
    }

    /**
     * Allows 1 to 128 bytes of ASCII letters, digits and the four listed punctuation marks; since
     * all allowed characters are ASCII, bytes equal characters.
     */
    private fun requireIdentifier(value: String) {
        require(value.toByteArray(Charsets.UTF_8).size in 1..MAX_IDENTIFIER_BYTES)
        require(
            value.all {
                it.isAsciiLetterOrDigit() ||
                    it in setOf('-', '_', '.', ':')
            },
        )
    }

    /**
     * Collects the keys() iterator into a Set so key sets can be compared with ==.
     */
    private fun JSONObject.keySet(): Set<String> {
        val keys = keys()
        return buildSet { while (keys.hasNext()) add(keys.next()) }
    }

    /**
     * Compares JSON values structurally; numbers are compared after toLong, so a boxed Int 5
     * matches a Long 5.
     */
    private fun Any?.jsonValuesEqual(other: Any?): Boolean =
        when {
            this == JSONObject.NULL && other == JSONObject.NULL -> true
            this is JSONObject && other is JSONObject -> {
                val keys = keySet()
                keys == other.keySet() &&
                    keys.all { this.get(it).jsonValuesEqual(other.get(it)) }
            }
            this is JSONArray && other is JSONArray -> {
                length() == other.length() &&
                    (0 until length()).all { get(it).jsonValuesEqual(other.get(it)) }
            }
            this is Number && other is Number -> toLong() == other.toLong()
            else -> this == other
        }

    /**
     * Walks objects and arrays recursively, testing each key and each string value, and returns
     * true at the first hit.
     */
    private fun containsForbiddenMaterial(value: Any?): Boolean {
        return when (value) {
            is JSONObject -> {
                val keys = value.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    if (isForbiddenKey(key) || containsForbiddenMaterial(value.get(key))) {
                        return true
                    }
                }
                false
            }
            is JSONArray ->
                (0 until value.length()).any { containsForbiddenMaterial(value.get(it)) }
            is String -> isObviousKeyMaterial(value)
            else -> false
        }
    }

    /**
     * Lowercases the key and drops non-alphanumeric characters before a substring test, so
     * "Seed_Phrase" becomes "seedphrase" and matches "seed".
     */
    private fun isForbiddenKey(key: String): Boolean {
        val normalized =
            key
                .lowercase(Locale.ROOT)
                .filter(Char::isLetterOrDigit)
        return FORBIDDEN_KEY_FRAGMENTS.any(normalized::contains)
    }

    /**
     * A value starting with one of the four prefixes after trimming and lowercasing counts as key
     * material; a lowercase hex hash cannot start with x or t, so it never matches there.
     */
    private fun isObviousKeyMaterial(value: String): Boolean {
        val trimmed = value.trim()
        val normalized = trimmed.lowercase(Locale.ROOT)
        if (FORBIDDEN_VALUE_PREFIXES.any(normalized::startsWith)) {
            return true
        }
        // Trimming first keeps leading spaces from producing an empty first word; twelve to
        // twenty-four lowercase alphabetic words in one of the listed counts are treated as a
        // mnemonic.
        val words = trimmed.split(WHITESPACE_REGEX)
        return words.size in MNEMONIC_WORD_COUNTS &&
            words.all { it.matches(MNEMONIC_WORD_REGEX) }
    }

    private fun Char.isAsciiLetterOrDigit(): Boolean =
        this in '0'..'9' || this in 'A'..'Z' || this in 'a'..'z'

    /**
     * Carries what reduce needs from the event binding to the checks run after the reducer
     * returns.
     */
    private data class EventBinding(
        val eventId: String,
        val type: String,
        val operation: String?,
    )

    /**
     * Only the key and share are kept, for the distinctness, sum and minimum-output checks.
     */
    private data class Beneficiary(
        val publicKey: String,
        val bps: Long,
    )

    private companion object {
        const val MAX_JSON_BYTES = 32 * 1024
        const val SCHEMA_VERSION = 1L
        const val TEMPLATE_ID = "inactivity_vault_v1"
        const val BENEFICIARY_COUNT = 4
        const val BPS_DENOMINATOR = 10_000L
        const val MINIMUM_BENEFICIARY_OUTPUT = 60_000L
        /**
         * The same upper bound as an unsigned 32-bit value, applied to the inactivity delay.
         */
        const val MAX_RELATIVE_DAA = 0xffff_ffffL
        const val MAX_CONTRACT_VALUE = 1_000_000_000L
        const val MAX_IDENTIFIER_BYTES = 128
        val HASH_REGEX = Regex("^[0-9a-f]{64}$")
        /**
         * Public keys must take the same 64 lowercase hex character form as hashes.
         */
        val PUBLIC_KEY_REGEX = HASH_REGEX
        val WHITESPACE_REGEX = Regex("\\s+")
        val MNEMONIC_WORD_REGEX = Regex("^[a-z]+$")
        val MNEMONIC_WORD_COUNTS = setOf(12, 15, 18, 21, 24)
        val NETWORK_PROFILES =
            mapOf(
                "devnet" to "local-devnet",
                "testnet-10" to "testnet-10",
            )
        val STATUSES =
            setOf(
                "armed",
                "recovery_ready",
                "cancelled",
                "recovered",
                "spent_externally",
            )
        /**
         * States in this set may take no further transition checks as live states: no next check
         * and fixed terminal ids.
         */
        val TERMINAL_STATUSES = setOf("cancelled", "recovered", "spent_externally")
        val EVENT_TYPES = setOf("observe_unspent", "reschedule", "transition_observed", "reorg")
        val OPERATIONS = setOf("refresh", "cancel", "recovery", "external_spend")
        val EVENT_BINDING_KEYS =
            setOf(
                "eventId",
                "vaultId",
                "expectedRevision",
                "expectedStateHash",
            )
        val OUTPOINT_KEYS = setOf("transactionId", "index")
        val BENEFICIARY_KEYS = setOf("slot", "publicKeyHex", "bps")
        val STATE_KEYS =
            setOf(
                "schemaVersion",
                "vaultId",
                "walletRootId",
                "templateId",
                "network",
                "artifactProfile",
                "status",
                "contractOutpoint",
                "contractBlockHash",
                "contractBlockDaaScore",
                "covenantId",
                "contractValue",
                "contractScriptHash",
                "ownerPublicKeyHex",
                "inactivityDelayDaa",
                "heartbeatCounter",
                "minerFee",
                "maxExecutorBounty",
                "beneficiaries",
                "readyDaaScore",
                "lastObservedDaaScore",
                "revision",
                "nextCheckAtMillis",
                "previousStateHash",
                "lastTransitionTransactionId",
                "lastTransitionBlockHash",
                "lastTransitionOperation",
                "lastTransitionDaaScore",
                "terminalTransactionId",
                "terminalBlockHash",
                "terminalExecutorBounty",
                "lastEventId",
                "lastEventHash",
                "updatedAtMillis",
            )
        /**
         * Fields the reducer may never change; beneficiaries are checked separately because arrays
         * need structural comparison.
         */
        val IMMUTABLE_FIELDS =
            listOf(
                "schemaVersion",
                "vaultId",
                "walletRootId",
                "templateId",
                "network",
                "artifactProfile",
                "covenantId",
                "ownerPublicKeyHex",
                "inactivityDelayDaa",
                "minerFee",
                "maxExecutorBounty",
            )
        /**
         * Fields that must be all set or all null together, marking whether any transition has
         * been recorded.
         */
        val LINEAGE_FIELDS =
            listOf(
                "previousStateHash",
                "lastTransitionTransactionId",
                "lastTransitionBlockHash",
                "lastTransitionOperation",
                "lastTransitionDaaScore",
            )
        val OPTIONAL_HASH_FIELDS =
            listOf(
                "previousStateHash",
                "lastTransitionTransactionId",
                "lastTransitionBlockHash",
                "terminalTransactionId",
                "terminalBlockHash",
                "lastEventId",
                "lastEventHash",
            )
        /**
         * Matched as substrings of normalized keys, so any key containing one of these fragments
         * is rejected, including keys such as "signatureHash".
         */
        val FORBIDDEN_KEY_FRAGMENTS =
            setOf(
                "privatekey",
                "secretkey",
                "signingkey",
                "masterkey",
                "seed",
                "mnemonic",
                "recoveryphrase",
                "passphrase",
                "entropy",
                "xprv",
                "xpub",
                "extendedprivatekey",
                "extendedpublickey",
                "keymaterial",
                "keystore",
                "signature",
                "rawtransaction",
                "transactionhex",
                "transactionbytes",
            )
        /**
         * Checked against the start of trimmed, lowercased string values, not keys.
         */
        val FORBIDDEN_VALUE_PREFIXES = setOf("xprv", "xpub", "tprv", "tpub")
    }
}
