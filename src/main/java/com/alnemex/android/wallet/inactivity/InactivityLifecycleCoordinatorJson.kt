/*
 * Converts inactivity lifecycle state to and from JSON, and parses incoming chain events under a
 * strict schema. Encoding runs the domain validate() checks first and then writes every field,
 * putting JSON null where a value is absent. Decoding caps the input size before parsing and
 * requires exactly the expected key set at every nesting level. Each field is read through typed
 * helpers that reject wrong types and empty strings, and validate() runs on each built object.
 * Events pick their key set and constructor arguments from their "type" string, and a REORG event
 * embeds a full previous state that is decoded through the same state path.
 */
package com.alnemex.android.wallet.inactivity

import org.json.JSONArray
import org.json.JSONObject

internal object InactivityLifecycleCoordinatorJson {
    /**
     * The limit counts UTF-8 bytes, not characters: 32 * 1024 = 32768 bytes for a stored state
     * document.
     */
    private const val MaximumStateJsonBytes = 32 * 1_024
    /**
     * Events are capped at 4096 bytes. A REORG event also carries a whole previous state, so that
     * embedded state must fit within this smaller limit together with the event's other fields.
     */
    const val MaximumEventJsonBytes = 4 * 1_024

    /**
     * Validates the stored wrapper, then delegates to the overload below, which validates the
     * state against the beneficiaries again before writing.
     */
    fun encodeState(value: InactivityStoredState): String {
        value.validate()
        return encodeState(value.state, value.beneficiaries)
    }

    fun encodeState(
        state: InactivityLifecycleState,
        beneficiaries: List<InactivityBeneficiary>,
    ): String {
        // Validating first means an inconsistent state throws here instead of producing JSON that
        // decodeState would later reject.
        state.validate(beneficiaries)
        return stateObject(state, beneficiaries).toString()
    }

    fun decodeState(json: String): InactivityLifecycleDecodedState {
        // The size and emptiness checks run before parsing, so an oversized string is rejected
        // without building a JSONObject.
        requireJson(json, MaximumStateJsonBytes)
        return decodeStateObject(JSONObject(json))
    }

    fun parseEvent(json: String): InactivityLifecycleParsedChainEvent {
        requireJson(json, MaximumEventJsonBytes)
        val root = JSONObject(json)
        // The type is resolved first because the allowed key set depends on it. An unknown type
        // string throws before any other field is read.
        val type = eventType(root.requireString("type"))
        // Set equality rejects both extra and missing keys. For example, a RESCHEDULE event that
        // carries "daaScore" fails here. Keys that may hold null, such as "successor" and
        // "executorBounty", must still be present.
        require(keysOf(root) == eventKeys(type))
        val binding = decodeBinding(root.requireObject("binding"))
        val event = when (type) {
            // This type reads its score from "daaScore", while TRANSITION_OBSERVED and REORG read
            // it from "observedDaaScore".
            InactivityLifecycleEventType.OBSERVE_UNSPENT -> InactivityLifecycleParsedChainEvent(
                type = type,
                binding = binding,
                occurredAtMillis = root.requireLong("observedAtMillis"),
                nextCheckAtMillis = root.requireLong("nextCheckAtMillis"),
                observedDaaScore = root.requireLong("daaScore"),
            )
            // RESCHEDULE carries only the binding and the two timestamps, so every other event
            // field keeps its constructor default.
            InactivityLifecycleEventType.RESCHEDULE -> InactivityLifecycleParsedChainEvent(
                type = type,
                binding = binding,
                occurredAtMillis = root.requireLong("observedAtMillis"),
                nextCheckAtMillis = root.requireLong("nextCheckAtMillis"),
            )
            // The successor and the executor bounty may be JSON null, which yields Kotlin null.
            // Every other field here is required and must be non-empty or an integral number.
            InactivityLifecycleEventType.TRANSITION_OBSERVED -> InactivityLifecycleParsedChainEvent(
                type = type,
                binding = binding,
                occurredAtMillis = root.requireLong("observedAtMillis"),
                nextCheckAtMillis = root.requireLong("nextCheckAtMillis"),
                operation = operation(root.requireString("operation")),
                consumedOutpoint = decodeOutpoint(root.requireObject("consumedOutpoint")),
                transactionId = root.requireString("transactionId"),
                blockHash = root.requireString("blockHash"),
                observedDaaScore = root.requireLong("observedDaaScore"),
                successor = root.optionalObject("successor")?.let(::decodeSuccessor),
                executorBounty = root.optionalLong("executorBounty"),
            )
            // The orphaned transaction id and block hash are stored in the event's transactionId
            // and blockHash fields. previousState must pass the same rules as a top-level state,
            // including exactly four beneficiaries.
            InactivityLifecycleEventType.REORG -> InactivityLifecycleParsedChainEvent(
                type = type,
                binding = binding,
                occurredAtMillis = root.requireLong("observedAtMillis"),
                nextCheckAtMillis = root.requireLong("nextCheckAtMillis"),
                transactionId = root.requireString("orphanedTransactionId"),
                blockHash = root.requireString("orphanedBlockHash"),
                observedDaaScore = root.requireLong("observedDaaScore"),
                previousState = decodeStateObject(root.requireObject("previousState")),
            )
        }
        // Runs validate() on the constructed event after the per-field checks, so a failure there
        // throws from parseEvent.
        event.validate()
        return event
    }

    /**
     * The binding must contain exactly the four BindingKeys. The built object is validated before
     * it is returned, so a bad binding aborts the whole event.
     */
    private fun decodeBinding(value: JSONObject): InactivityLifecycleEventBinding {
        require(keysOf(value) == BindingKeys)
        return InactivityLifecycleEventBinding(
            eventId = value.requireString("eventId"),
            vaultId = value.requireString("vaultId"),
            expectedRevision = value.requireLong("expectedRevision"),
            expectedStateHash = value.requireString("expectedStateHash"),
        ).also(InactivityLifecycleEventBinding::validate)
    }

    /**
     * Reached only when "successor" is a non-null object. Its outpoint is decoded with the same
     * exact-key rules as the contract outpoint.
     */
    private fun decodeSuccessor(value: JSONObject): InactivityLifecycleSuccessor {
        require(keysOf(value) == SuccessorKeys)
        return InactivityLifecycleSuccessor(
            outpoint = decodeOutpoint(value.requireObject("outpoint")),
            covenantId = value.requireString("covenantId"),
            contractValue = value.requireLong("contractValue"),
            contractScriptHash = value.requireString("contractScriptHash"),
            contractBlockDaaScore = value.requireLong("contractBlockDaaScore"),
            readyDaaScore = value.requireLong("readyDaaScore"),
            heartbeatCounter = value.requireLong("heartbeatCounter"),
        ).also(InactivityLifecycleSuccessor::validate)
    }

    /**
     * Shared by decodeState and REORG events. Every nullable field must exist as a key, even when
     * its value is null, because the optional readers require has() to be true.
     */
    private fun decodeStateObject(value: JSONObject): InactivityLifecycleDecodedState {
        require(keysOf(value) == StateKeys)
        // Beneficiaries are decoded and validated as a list before the state object is built.
        val beneficiaries = decodeBeneficiaries(value.requireArray("beneficiaries"))
        val state = InactivityLifecycleState(
            schemaVersion = value.requireInt("schemaVersion"),
            vaultId = value.requireString("vaultId"),
            walletRootId = value.requireString("walletRootId"),
            templateId = value.requireString("templateId"),
            network = value.requireString("network"),
            artifactProfile = value.requireString("artifactProfile"),
            status = lifecycleStatus(value.requireString("status")),
            contractOutpoint = decodeOutpoint(value.requireObject("contractOutpoint")),
            contractBlockHash = value.requireString("contractBlockHash"),
            contractBlockDaaScore = value.requireLong("contractBlockDaaScore"),
            covenantId = value.requireString("covenantId"),
            contractValue = value.requireLong("contractValue"),
            contractScriptHash = value.requireString("contractScriptHash"),
            ownerPublicKeyHex = value.requireString("ownerPublicKeyHex"),
            inactivityDelayDaa = value.requireLong("inactivityDelayDaa"),
            heartbeatCounter = value.requireLong("heartbeatCounter"),
            minerFee = value.requireLong("minerFee"),
            maxExecutorBounty = value.requireLong("maxExecutorBounty"),
            readyDaaScore = value.requireLong("readyDaaScore"),
            lastObservedDaaScore = value.optionalLong("lastObservedDaaScore"),
            revision = value.requireLong("revision"),
            nextCheckAtMillis = value.requireLong("nextCheckAtMillis"),
            previousStateHash = value.optionalString("previousStateHash"),
            lastTransitionTransactionId = value.optionalString("lastTransitionTransactionId"),
            lastTransitionBlockHash = value.optionalString("lastTransitionBlockHash"),
            lastTransitionOperation = value.optionalString("lastTransitionOperation")
                ?.let(::operation),
            lastTransitionDaaScore = value.optionalLong("lastTransitionDaaScore"),
            terminalTransactionId = value.optionalString("terminalTransactionId"),
            terminalBlockHash = value.optionalString("terminalBlockHash"),
            terminalExecutorBounty = value.optionalLong("terminalExecutorBounty"),
            lastEventId = value.optionalString("lastEventId"),
            lastEventHash = value.optionalString("lastEventHash"),
            updatedAtMillis = value.requireLong("updatedAtMillis"),
        )
        // Validates the state and the beneficiaries together, after each has passed its own
        // field-level checks.
        return InactivityLifecycleDecodedState(state, beneficiaries).also(
            InactivityLifecycleDecodedState::validate,
        )
    }

    private fun decodeBeneficiaries(values: JSONArray): List<InactivityBeneficiary> {
        // Exactly four entries are required, so an array of three or five is rejected before any
        // element is read.
        require(values.length() == 4)
        return (0 until values.length()).map { index ->
            val value = values.get(index)
            // Each element must be an object with exactly slot, publicKeyHex and bps. The list
            // keeps the array order, and validateBeneficiaries then checks the whole list.
            require(value is JSONObject && keysOf(value) == BeneficiaryKeys)
            InactivityBeneficiary(
                slot = value.requireInt("slot"),
                publicKeyHex = value.requireString("publicKeyHex"),
                bps = value.requireLong("bps"),
            )
        }.also(::validateBeneficiaries)
    }

    /**
     * The outpoint index goes through requireLong, so a fractional or string index is rejected.
     */
    private fun decodeOutpoint(value: JSONObject): InactivityContractOutpoint {
        require(keysOf(value) == OutpointKeys)
        return InactivityContractOutpoint(
            transactionId = value.requireString("transactionId"),
            index = value.requireLong("index"),
        ).also(InactivityContractOutpoint::validate)
    }

    /**
     * Writes the same keys as StateKeys, so the output can be read back by decodeStateObject.
     * Nullable fields go through putNullable so that their keys stay present.
     */
    private fun stateObject(
        value: InactivityLifecycleState,
        beneficiaries: List<InactivityBeneficiary>,
    ): JSONObject = JSONObject()
        .put("schemaVersion", value.schemaVersion)
        .put("vaultId", value.vaultId)
        .put("walletRootId", value.walletRootId)
        .put("templateId", value.templateId)
        .put("network", value.network)
        .put("artifactProfile", value.artifactProfile)
        .put("status", value.status.persistedValue)
        .put("contractOutpoint", outpointObject(value.contractOutpoint))
        .put("contractBlockHash", value.contractBlockHash)
        .put("contractBlockDaaScore", value.contractBlockDaaScore)
        .put("covenantId", value.covenantId)
        .put("contractValue", value.contractValue)
        .put("contractScriptHash", value.contractScriptHash)
        .put("ownerPublicKeyHex", value.ownerPublicKeyHex)
        .put("inactivityDelayDaa", value.inactivityDelayDaa)
        .put("heartbeatCounter", value.heartbeatCounter)
        .put("minerFee", value.minerFee)
        .put("maxExecutorBounty", value.maxExecutorBounty)
        .put("beneficiaries", JSONArray().apply {
            // Beneficiaries are written in list order, which is the order decodeBeneficiaries
            // reads them back in.
            beneficiaries.forEach { put(JSONObject()
                .put("slot", it.slot)
                .put("publicKeyHex", it.publicKeyHex)
                .put("bps", it.bps)) }
        })
        .put("readyDaaScore", value.readyDaaScore)
        .putNullable("lastObservedDaaScore", value.lastObservedDaaScore)
        .put("revision", value.revision)
        .put("nextCheckAtMillis", value.nextCheckAtMillis)
        .putNullable("previousStateHash", value.previousStateHash)
        .putNullable("lastTransitionTransactionId", value.lastTransitionTransactionId)
        .putNullable("lastTransitionBlockHash", value.lastTransitionBlockHash)
        .putNullable("lastTransitionOperation", value.lastTransitionOperation?.persistedValue)
        .putNullable("lastTransitionDaaScore", value.lastTransitionDaaScore)
        .putNullable("terminalTransactionId", value.terminalTransactionId)
        .putNullable("terminalBlockHash", value.terminalBlockHash)
        .putNullable("terminalExecutorBounty", value.terminalExecutorBounty)
        .putNullable("lastEventId", value.lastEventId)
        .putNullable("lastEventHash", value.lastEventHash)
        .put("updatedAtMillis", value.updatedAtMillis)

    /**
     * Writes exactly the two OutpointKeys, matching decodeOutpoint.
     */
    private fun outpointObject(value: InactivityContractOutpoint): JSONObject =
        JSONObject()
            .put("transactionId", value.transactionId)
            .put("index", value.index)

    /**
     * singleOrNull returns null when no entry matches and also when several entries share a
     * persisted value. In both cases the lookup throws.
     */
    private fun eventType(value: String): InactivityLifecycleEventType =
        InactivityLifecycleEventType.entries.singleOrNull { it.persistedValue == value }
            ?: throw IllegalArgumentException("unknown inactivity event type")

    private fun operation(value: String): InactivityLifecycleOperation =
        InactivityLifecycleOperation.entries.singleOrNull { it.persistedValue == value }
            ?: throw IllegalArgumentException("unknown inactivity operation")

    private fun lifecycleStatus(value: String): InactivityLifecycleStatus =
        InactivityLifecycleStatus.entries.singleOrNull { it.persistedValue == value }
            ?: throw IllegalArgumentException("unknown inactivity status")

    /**
     * Measures the encoded byte length. For example, 4096 ASCII characters pass the event limit,
     * but 2048 characters that take three bytes each (6144 bytes) fail it.
     */
    private fun requireJson(value: String, maximumBytes: Int) {
        require(value.isNotEmpty())
        require(value.toByteArray(Charsets.UTF_8).size <= maximumBytes)
    }

    /**
     * opt returns null for a missing key, so a missing key, a non-string value such as a number,
     * and an empty string all fail the check.
     */
    private fun JSONObject.requireString(field: String): String {
        val value = opt(field)
        require(value is String && value.isNotEmpty())
        return value
    }

    /**
     * The range check works on the Long that requireLong already accepted, so 3000000000 is
     * rejected here instead of wrapping when converted with toInt().
     */
    private fun JSONObject.requireInt(field: String): Int {
        val value = requireLong(field)
        require(value <= Int.MAX_VALUE)
        return value.toInt()
    }

    private fun JSONObject.requireLong(field: String): Long {
        val value = opt(field)
        // Only integral boxed types pass, so a value parsed as a Double, such as 5.0, is rejected
        // even though it is whole. A quoted number such as "5" is rejected too.
        require(value is Byte || value is Short || value is Int || value is Long)
        return (value as Number).toLong().also(::requireNonNegative)
    }

    /**
     * Unlike org.json optLong, the key must exist. An explicit JSON null gives null, and any other
     * value gets the full requireLong checks.
     */
    private fun JSONObject.optionalLong(field: String): Long? {
        require(has(field))
        return if (isNull(field)) null else requireLong(field)
    }

    /**
     * Follows the same present-or-null rule as optionalLong. A non-null value must be a non-empty
     * string.
     */
    private fun JSONObject.optionalString(field: String): String? {
        require(has(field))
        return if (isNull(field)) null else requireString(field)
    }

    private fun JSONObject.requireObject(field: String): JSONObject {
        val value = opt(field)
        require(value is JSONObject)
        return value
    }

    /**
     * A present JSON null gives null, and any other non-object value is rejected.
     */
    private fun JSONObject.optionalObject(field: String): JSONObject? {
        require(has(field))
        return if (isNull(field)) null else requireObject(field)
    }

    private fun JSONObject.requireArray(field: String): JSONArray {
        val value = opt(field)
        require(value is JSONArray)
        return value
    }

    /**
     * Collects the object's top-level keys only, so nested objects need their own keysOf checks.
     */
    private fun keysOf(value: JSONObject): Set<String> = value.keys().asSequence().toSet()

    /**
     * org.json put with a null value removes the key. JSONObject.NULL keeps the key present, which
     * the decoders require.
     */
    private fun JSONObject.putNullable(field: String, value: Any?): JSONObject =
        put(field, value ?: JSONObject.NULL)

    /**
     * Each set must match the fields parseEvent reads for that type, so adding an event field
     * means changing both places.
     */
    private fun eventKeys(type: InactivityLifecycleEventType): Set<String> = when (type) {
        InactivityLifecycleEventType.OBSERVE_UNSPENT ->
            setOf("type", "binding", "daaScore", "observedAtMillis", "nextCheckAtMillis")
        InactivityLifecycleEventType.RESCHEDULE ->
            setOf("type", "binding", "observedAtMillis", "nextCheckAtMillis")
        InactivityLifecycleEventType.TRANSITION_OBSERVED -> setOf(
            "type", "binding", "operation", "consumedOutpoint", "transactionId", "blockHash",
            "observedDaaScore", "observedAtMillis", "nextCheckAtMillis", "successor",
            "executorBounty",
        )
        InactivityLifecycleEventType.REORG -> setOf(
            "type", "binding", "orphanedTransactionId", "orphanedBlockHash", "previousState",
            "observedDaaScore", "observedAtMillis", "nextCheckAtMillis",
        )
    }

    private val BindingKeys = setOf("eventId", "vaultId", "expectedRevision", "expectedStateHash")
    private val OutpointKeys = setOf("transactionId", "index")
    private val BeneficiaryKeys = setOf("slot", "publicKeyHex", "bps")
    private val SuccessorKeys = setOf(
        "outpoint", "covenantId", "contractValue", "contractScriptHash",
        "contractBlockDaaScore", "readyDaaScore", "heartbeatCounter",
    )
    /**
     * Lists all 34 state keys, including the nullable ones. It must stay in step with stateObject
     * and decodeStateObject, or freshly encoded state will fail to decode.
     */
    private val StateKeys = setOf(
        "schemaVersion", "vaultId", "walletRootId", "templateId", "network", "artifactProfile",
        "status", "contractOutpoint", "contractBlockHash", "contractBlockDaaScore", "covenantId",
        "contractValue", "contractScriptHash", "ownerPublicKeyHex", "inactivityDelayDaa",
        "heartbeatCounter", "minerFee", "maxExecutorBounty", "beneficiaries", "readyDaaScore",
        "lastObservedDaaScore", "revision", "nextCheckAtMillis", "previousStateHash",
        "lastTransitionTransactionId", "lastTransitionBlockHash", "lastTransitionOperation",
        "lastTransitionDaaScore", "terminalTransactionId", "terminalBlockHash",
        "terminalExecutorBounty", "lastEventId", "lastEventHash", "updatedAtMillis",
    )
}
