/*
 * Guards a native vault-lifecycle reducer by checking both JSON inputs before the call and the
 * returned state after it. reduce is the only entry point: it enforces size limits, feature flags
 * for the vault's template and the event's binding to the current vault and revision, then passes
 * the untouched strings to the reducer. The result is accepted only if it has exactly the expected
 * keys, matches the input's identity fields, advances the revision by one, keeps lineage and
 * terminal fields consistent, fits the template's status rules and carries no forbidden key. Every
 * check throws rather than returning false, so a caller sees either a fully validated output
 * string or an exception.
 */
package com.alnemex.android.wallet

import com.alnemex.android.core.NativeAlneMexCore
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * The reducer takes the state JSON and the event JSON and returns the new state JSON; it defaults
 * to the native core, and a different function can be passed in its place.
 */
class VaultLifecycleNativeAdapter(
    private val reducer: (String, String) -> String = NativeAlneMexCore::reduceVaultLifecycleV1,
) {
    /**
     * Throws IllegalArgumentException from require and IllegalStateException from check; returns
     * the reducer's string as received, not a re-serialized copy of the parsed object.
     */
    fun reduce(stateJson: String, eventJson: String, configuration: WalletV2FeatureConfiguration): String {
        // Size is checked before any parsing, so oversized or empty input never reaches JSONObject
        // or the reducer.
        requireJsonSize(stateJson)
        requireJsonSize(eventJson)
        val input = JSONObject(stateJson)
        val templateId = requireString(input, "templateId")
        // An unknown template is rejected here, before any flag is read.
        val templateEnabled = when (templateId) {
            SAVINGS_TEMPLATE -> configuration.savingsTimelockEnabled
            ALLOWLIST_TEMPLATE -> configuration.allowlistVaultEnabled
            else -> throw IllegalArgumentException("Unsupported vault lifecycle template")
        }
        // The foundation flag, the contract-execution flag and the template's own flag must all be
        // on, or the reducer is never called.
        check(configuration.foundationEnabled && configuration.toccataContractExecutionEnabled && templateEnabled)
        // The event is checked against the input state before the reducer runs; the returned
        // eventId must later reappear as the output's lastEventId.
        val eventId = validateEventBinding(JSONObject(eventJson), input)
        val outputJson = reducer(stateJson, eventJson)
        requireJsonSize(outputJson)
        val output = JSONObject(outputJson)
        validateOutput(output, input, eventId)
        require(!containsForbiddenMaterial(output))
        return outputJson
    }

    private fun validateEventBinding(event: JSONObject, input: JSONObject): String {
        val binding = requireObject(event, "binding")
        // Exact key-set equality rejects both missing and extra keys, and it also guarantees that
        // the get call for expectedStateHash below cannot miss.
        require(keysOf(binding) == EVENT_BINDING_KEYS)
        val eventId = requireString(binding, "eventId")
        requireHash(eventId)
        require(requireString(binding, "vaultId") == requireString(input, "vaultId"))
        // The event must target the state's current revision; for example, an event with
        // expectedRevision 3 is rejected against a state at revision 4.
        require(requireInteger(binding, "expectedRevision") == requireInteger(input, "revision"))
        requireHash(binding.get("expectedStateHash"))
        return eventId
    }

    private fun validateOutput(output: JSONObject, input: JSONObject, eventId: String) {
        // Exact equality means the output can neither drop nor add a top-level field.
        require(keysOf(output) == TOP_LEVEL_KEYS)
        require(requireInteger(output, "schemaVersion") == SCHEMA_VERSION.toLong())
        val vaultId = requireString(output, "vaultId")
        val walletRootId = requireString(output, "walletRootId")
        val templateId = requireString(output, "templateId")
        val network = requireString(output, "network")
        val variant = requireString(output, "variant")
        val artifactProfile = requireString(output, "artifactProfile")
        val status = requireString(output, "status")
        // Identity fields must be copied unchanged from input to output.
        require(vaultId == requireString(input, "vaultId"))
        require(walletRootId == requireString(input, "walletRootId"))
        require(templateId == requireString(input, "templateId"))
        require(network == requireString(input, "network"))
        require(variant == requireString(input, "variant"))
        require(artifactProfile == requireString(input, "artifactProfile"))
        require(isIdentifier(vaultId) && isIdentifier(walletRootId))
        // Only two pairings are valid, devnet with local-devnet or a listed testnet with testnet,
        // so a later null unlock score from expectedSavingsUnlockDaa cannot occur.
        require(
            (network == "devnet" && artifactProfile == "local-devnet") ||
                (network in TESTNETS && artifactProfile == "testnet"),
        )
        val outpoint = requireObject(output, "contractOutpoint")
        require(keysOf(outpoint) == OUTPOINT_KEYS)
        requireHash(outpoint.get("transactionId"))
        // 0xffff_ffff is the largest unsigned 32-bit value, so the index must fit in 32 bits.
        require(requireInteger(outpoint, "index") <= 0xffff_ffffL)
        requireHash(output.get("covenantId"))
        requireHash(output.get("contractScriptHash"))
        val contractValue = requireInteger(output, "contractValue")
        require(contractValue in MIN_PERSISTED_CONTRACT_VALUE..MAX_CONTRACT_VALUE)
        val revision = requireInteger(output, "revision")
        require(revision > 0)
        val inputRevision = requireInteger(input, "revision")
        // Checking for Long.MAX_VALUE first keeps inputRevision + 1 from overflowing; input
        // revision 4 requires output revision 5.
        require(inputRevision < Long.MAX_VALUE && revision == inputRevision + 1)
        val nextCheckAtMillis = requireInteger(output, "nextCheckAtMillis")
        requireInteger(output, "updatedAtMillis")
        val readyDaaScore = optionalInteger(output, "readyDaaScore")
        val lastObservedDaaScore = optionalInteger(output, "lastObservedDaaScore")
        val lastTransitionDaaScore = optionalInteger(output, "lastTransitionDaaScore")
        val lastTransitionOperation = optionalString(output, "lastTransitionOperation")
        OPTIONAL_HASH_FIELDS.forEach { requireOptionalHash(output, it) }
        // Both event fields must be non-null, and lastEventId must equal the bound event's id.
        require(optionalPresent(output, "lastEventId"))
        require(optionalPresent(output, "lastEventHash"))
        require(output.getString("lastEventId") == eventId)
        // The lineage, terminal and template checks below rely on the fields already read and
        // type-checked above.
        require(lastTransitionOperation == null || lastTransitionOperation in TRANSITION_OPERATIONS)
        validateLineage(output)
        validateTerminalShape(output, status, nextCheckAtMillis)
        validateTemplateStatus(
            templateId,
            network,
            artifactProfile,
            variant,
            status,
            readyDaaScore,
            lastObservedDaaScore,
            lastTransitionDaaScore,
            lastTransitionOperation,
        )
    }

    private fun validateTemplateStatus(
        templateId: String,
        network: String,
        artifactProfile: String,
        variant: String,
        status: String,
        readyDaaScore: Long?,
        observedDaaScore: Long?,
        transitionDaaScore: Long?,
        transitionOperation: String?,
    ) {
        // Within each template the status set is checked first, so the inner when covers every
        // allowed status and needs no else branch.
        when (templateId) {
            ALLOWLIST_TEMPLATE -> {
                require(variant == "allowlist" && status in ALLOWLIST_STATUSES)
                when (status) {
                    "active" -> require(
                        readyDaaScore == null &&
                            (
                                transitionOperation == null ||
                                    transitionOperation == "allowlist_spend" ||
                                    transitionOperation == "allowlist_activate" ||
                                    transitionOperation == "allowlist_cancel"
                            ),
                    )
                    "recovered" -> require(transitionOperation == "allowlist_recovery")
                    "spent_externally" -> require(transitionOperation == "external_spend")
                    "update_pending" -> require(
                        transitionOperation == "allowlist_propose" &&
                            validAllowlistReadyDaa(readyDaaScore, transitionDaaScore, network, artifactProfile) &&
                            (observedDaaScore == null || observedDaaScore < readyDaaScore!!),
                    )
                    "update_ready" -> require(
                        transitionOperation == "allowlist_propose" &&
                            validAllowlistReadyDaa(readyDaaScore, transitionDaaScore, network, artifactProfile) &&
                            observedDaaScore != null && observedDaaScore >= readyDaaScore!!,
                    )
                }
            }
            SAVINGS_TEMPLATE -> {
                // Comparing readyDaaScore with the expected unlock score also forces it to be
                // non-null, because validateOutput already pinned network and profile to a pairing
                // that yields a value.
                require(
                    variant in SAVINGS_VARIANTS &&
                        status in SAVINGS_STATUSES &&
                        readyDaaScore == expectedSavingsUnlockDaa(network, artifactProfile),
                )
                val unlockDaaScore = requireNotNull(readyDaaScore)
                // The boundary is inclusive for locked: on testnet an observed score of 1,000,000
                // stays locked and 1,000,001 is mature_ready.
                when (status) {
                    "locked" -> require(
                        transitionOperation == null &&
                            (observedDaaScore == null || observedDaaScore <= unlockDaaScore),
                    )
                    "mature_ready" -> require(
                        transitionOperation == null &&
                            observedDaaScore != null && observedDaaScore > unlockDaaScore,
                    )
                    "matured" -> require(transitionOperation == "savings_mature")
                    "recovered" -> require(transitionOperation == "savings_recovery")
                    "spent_externally" -> require(transitionOperation == "external_spend")
                }
            }
            else -> throw IllegalArgumentException("Unsupported vault lifecycle template")
        }
    }

    /**
     * The five lineage fields are all null or all present; when present, the observed score must
     * have reached the transition score.
     */
    private fun validateLineage(output: JSONObject) {
        val fields = LINEAGE_FIELDS.map { output.get(it) !== JSONObject.NULL }
        require(fields.all { it == fields.first() })
        if (!fields.first()) return
        val transitionDaaScore = requireInteger(output, "lastTransitionDaaScore")
        val observedDaaScore = optionalInteger(output, "lastObservedDaaScore")
        require(observedDaaScore != null && observedDaaScore >= transitionDaaScore)
        // For the listed successor operations, the contract outpoint must be the output created by
        // the last transition's transaction.
        if (optionalString(output, "lastTransitionOperation") in SUCCESSOR_OPERATIONS) {
            require(
                requireObject(output, "contractOutpoint").getString("transactionId") ==
                    output.getString("lastTransitionTransactionId"),
            )
        }
    }

    /**
     * The two terminal fields are set together, only for terminal statuses, and must mirror the
     * last transition, with nextCheckAtMillis forced to 0.
     */
    private fun validateTerminalShape(output: JSONObject, status: String, nextCheckAtMillis: Long) {
        val terminalTransactionPresent = output.get("terminalTransactionId") !== JSONObject.NULL
        val terminalBlockPresent = output.get("terminalBlockHash") !== JSONObject.NULL
        require(terminalTransactionPresent == terminalBlockPresent)
        if (status in TERMINAL_STATUSES) {
            require(terminalTransactionPresent)
            require(nextCheckAtMillis == 0L)
            require(output.getString("terminalTransactionId") == output.getString("lastTransitionTransactionId"))
            require(output.getString("terminalBlockHash") == output.getString("lastTransitionBlockHash"))
        } else {
            require(!terminalTransactionPresent)
        }
    }

    /**
     * Walks objects and arrays recursively and tests only keys, never values; scalars end the
     * recursion with false.
     */
    private fun containsForbiddenMaterial(value: Any?): Boolean {
        return when (value) {
            is JSONObject -> value.keys().asSequence().any { key ->
                normalizeKey(key) in FORBIDDEN_KEYS || containsForbiddenMaterial(value.get(key))
            }
            is JSONArray -> (0 until value.length()).any { containsForbiddenMaterial(value.get(it)) }
            else -> false
        }
    }

    private fun requireOptionalHash(output: JSONObject, field: String) {
        require(output.has(field))
        val value = output.get(field)
        if (value !== JSONObject.NULL) requireHash(value)
    }

    private fun requireHash(value: Any?) {
        require(value is String && HASH_REGEX.matches(value))
    }

    /**
     * The field must exist even when null, so an absent key is rejected rather than read as null.
     */
    private fun optionalInteger(output: JSONObject, field: String): Long? {
        require(output.has(field))
        return if (output.get(field) === JSONObject.NULL) null else requireInteger(output, field)
    }

    private fun optionalString(output: JSONObject, field: String): String? {
        require(output.has(field))
        val value = output.get(field)
        if (value === JSONObject.NULL) return null
        require(value is String && value.isNotEmpty())
        return value
    }

    private fun optionalPresent(output: JSONObject, field: String): Boolean {
        require(output.has(field))
        return output.get(field) !== JSONObject.NULL
    }

    /**
     * Returns false instead of throwing so that the status rules can combine it with other
     * conditions.
     */
    private fun validAllowlistReadyDaa(
        readyDaaScore: Long?,
        transitionDaaScore: Long?,
        network: String,
        artifactProfile: String,
    ): Boolean {
        if (readyDaaScore == null || transitionDaaScore == null) return false
        // On devnet the delay is 2 and on testnet it is 864,000; for example, a devnet transition
        // at 100 requires readyDaaScore 102.
        val delay = when {
            network == "devnet" && artifactProfile == "local-devnet" -> 2L
            network in TESTNETS && artifactProfile == "testnet" -> 24L * 60L * 60L * 10L
            else -> return false
        }
        // The subtraction guard keeps transitionDaaScore + delay from overflowing.
        return transitionDaaScore <= Long.MAX_VALUE - delay && readyDaaScore == transitionDaaScore + delay
    }

    /**
     * Returns a fixed unlock score per network pairing rather than one derived from the
     * transition.
     */
    private fun expectedSavingsUnlockDaa(network: String, artifactProfile: String): Long? {
        return when {
            network == "devnet" && artifactProfile == "local-devnet" -> 2L
            network in TESTNETS && artifactProfile == "testnet" -> 1_000_000L
            else -> null
        }
    }

    private fun requireString(value: JSONObject, field: String): String {
        require(value.has(field))
        val string = value.get(field)
        require(string is String && string.isNotEmpty())
        return string
    }

    private fun requireObject(value: JSONObject, field: String): JSONObject {
        require(value.has(field))
        val nested = value.get(field)
        require(nested is JSONObject)
        return nested
    }

    /**
     * Only integral boxed types are accepted, so numbers parsed as Double or any other Number type
     * fail, as do negative values.
     */
    private fun requireInteger(value: JSONObject, field: String): Long {
        require(value.has(field))
        val number = value.get(field)
        require(number is Byte || number is Short || number is Int || number is Long)
        val integer = (number as Number).toLong()
        require(integer >= 0)
        return integer
    }

    private fun requireJsonSize(value: String) {
        // The limit counts UTF-8 bytes rather than chars, so multibyte text reaches the cap
        // sooner.
        require(value.isNotEmpty() && value.toByteArray(Charsets.UTF_8).size <= MAX_JSON_BYTES)
    }

    /**
     * Each UTF-8 byte, masked to 0..255, must be an ASCII digit, an upper or lower ASCII letter,
     * or one of the four listed codes; any non-ASCII byte fails.
     */
    private fun isIdentifier(value: String): Boolean {
        val bytes = value.toByteArray(Charsets.UTF_8)
        return bytes.isNotEmpty() && bytes.size <= MAX_IDENTIFIER_BYTES &&
            bytes.all { it.toInt() and 0xff in 48..57 || it.toInt() and 0xff in 65..90 ||
                it.toInt() and 0xff in 97..122 || it.toInt() and 0xff in setOf(45, 46, 58, 95) }
    }

    private fun keysOf(value: JSONObject): Set<String> = value.keys().asSequence().toSet()

    /**
     * Lowercasing and dropping non-alphanumerics makes "Private_Key" and "private-key" both
     * normalize to privatekey.
     */
    private fun normalizeKey(value: String): String =
        value.lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)

    private companion object {
        const val SCHEMA_VERSION = 1
        const val SAVINGS_TEMPLATE = "savings_timelock_v1"
        const val ALLOWLIST_TEMPLATE = "allowlist_vault_v1"
        const val MAX_IDENTIFIER_BYTES = 128
        // Applied to the state, event and output strings alike.
        const val MAX_JSON_BYTES = 32_768
        const val MAX_CONTRACT_VALUE = 1_000_000_000L
        // Together with MAX_CONTRACT_VALUE, this sets the inclusive range for contractValue:
        // 250,001 to 1,000,000,000.
        const val MIN_PERSISTED_CONTRACT_VALUE = 250_001L
        val TOP_LEVEL_KEYS = setOf(
            "schemaVersion", "vaultId", "walletRootId", "templateId", "network",
            "variant", "artifactProfile", "status", "contractOutpoint", "covenantId",
            "contractValue", "contractScriptHash", "readyDaaScore",
            "lastObservedDaaScore", "revision", "nextCheckAtMillis", "previousStateHash",
            "lastTransitionTransactionId", "lastTransitionBlockHash",
            "lastTransitionOperation", "lastTransitionDaaScore",
            "terminalTransactionId", "terminalBlockHash", "lastEventId", "lastEventHash",
            "updatedAtMillis",
        )
        val OUTPOINT_KEYS = setOf("transactionId", "index")
        val EVENT_BINDING_KEYS = setOf("eventId", "vaultId", "expectedRevision", "expectedStateHash")
        val TESTNETS = setOf("testnet-10", "testnet-11")
        val SAVINGS_VARIANTS = setOf(
            "owner-strict", "owner-recoverable", "fixed-recipient-strict",
            "fixed-recipient-recoverable",
        )
        val SAVINGS_STATUSES = setOf("locked", "mature_ready", "matured", "recovered", "spent_externally")
        val ALLOWLIST_STATUSES = setOf("active", "update_pending", "update_ready", "recovered", "spent_externally")
        val TERMINAL_STATUSES = setOf("matured", "recovered", "spent_externally")
        // Order does not matter to validateLineage, which only compares presence across these
        // fields.
        val LINEAGE_FIELDS = listOf(
            "previousStateHash", "lastTransitionTransactionId",
            "lastTransitionBlockHash", "lastTransitionOperation", "lastTransitionDaaScore",
        )
        // Each of these fields must exist and is either null or a 64-character lowercase hex
        // string.
        val OPTIONAL_HASH_FIELDS = setOf(
            "previousStateHash", "lastTransitionTransactionId", "lastTransitionBlockHash",
            "terminalTransactionId", "terminalBlockHash", "lastEventId", "lastEventHash",
        )
        val TRANSITION_OPERATIONS = setOf(
            "allowlist_spend", "allowlist_propose", "allowlist_activate",
            "allowlist_cancel", "allowlist_recovery", "savings_mature", "savings_recovery",
            "external_spend",
        )
        // Only these operations tie the contract outpoint to the last transition transaction.
        val SUCCESSOR_OPERATIONS = setOf(
            "allowlist_spend", "allowlist_propose", "allowlist_activate", "allowlist_cancel",
        )
        // Entries are stored already normalized, matching the output of normalizeKey.
        val FORBIDDEN_KEYS = setOf(
            "seed", "mnemonic", "privatekey", "privatekeyhex", "xprv", "xpub",
            "signature", "signaturehex", "signed", "broadcastready", "transactionhex",
            "transactionbytes", "rawtransaction", "transactionmodeljson",
        )
        // Uppercase hex is rejected.
        val HASH_REGEX = Regex("^[0-9a-f]{64}$")
    }
}
