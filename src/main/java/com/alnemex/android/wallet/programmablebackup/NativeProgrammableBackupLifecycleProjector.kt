/*
 * Checks a batch of programmable-backup contract materials and turns each contract's stored
 * lifecycle JSON into a typed projection. preflightAndProject runs batch-wide checks and material
 * validation, then calls project for each contract. project requires the stored bytes to already
 * be canonical, then parses the envelope against exact key sets. It verifies the digests of the
 * current and previous state, cross-checks the envelope against the contract material, and hands
 * the state to typedLifecycle for template-specific decoding. Back in preflightAndProject,
 * projections are checked for repeated outpoints and covenants per network and then sorted. Every
 * rejection goes through fail with a ProgrammableBackupLifecycleProjectionFailure code.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.wallet.inactivity.InactivityLifecycleCoordinatorJson
import com.alnemex.android.wallet.scheduled.ScheduledPaymentSchedulerStateCodec
import com.alnemex.android.wallet.vault.VaultLifecycleStateCodec

import java.nio.charset.StandardCharsets

import org.json.JSONArray
import org.json.JSONObject

/**
 * The canonicalizer is used only in project, to re-render each contract's lifecycle bytes; tests
 * or callers may pass another implementation in place of the native default.
 */
class NativeProgrammableBackupLifecycleProjector(
    private val canonicalizer: ProgrammableBackupLifecycleCanonicalizer =
        NativeProgrammableBackupLifecycleCanonicalizer
) {
    /**
     * Checks run in a fixed order: an empty batch gives INVALID_RECORD, more than 512 contracts
     * gives LIMIT_EXCEEDED, a repeated contractId gives DUPLICATE_CONTRACT, then full material
     * validation runs. Only after that is any contract projected, and the first failing contract
     * aborts the whole batch.
     */
    fun preflightAndProject(
        batch: ProgrammableBackupMaterialBatch
    ): List<ProgrammableBackupLifecycleProjection> {
        if (batch.contracts.isEmpty()) {
            fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
        }
        if (batch.contracts.size > 512) {
            fail(ProgrammableBackupLifecycleProjectionFailure.LIMIT_EXCEEDED)
        }
        // Set size against list size detects repeats, e.g. ids a, b, a give a set of 2 against a
        // list of 3, so the batch fails.
        if (batch.contracts.map(ProgrammableBackupContractMaterial::contractId).toSet().size
            != batch.contracts.size
        ) {
            fail(ProgrammableBackupLifecycleProjectionFailure.DUPLICATE_CONTRACT)
        }
        // Validation errors are rewrapped as INVALID_RECORD with the original exception kept as
        // the cause.
        try {
            ProgrammableBackupMaterialValidation.validateComplete(batch)
        } catch (error: ProgrammableBackupMaterialValidationException) {
            throw ProgrammableBackupLifecycleProjectionException(
                ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD,
                error
            )
        }

        // Both keys include the network wire value, so the same outpoint or covenant id on two
        // different networks is not a duplicate.
        val seenOutpoints = mutableSetOf<OutpointKey>()
        val seenCovenants = mutableSetOf<CovenantKey>()
        // Duplicate checks run right after each projection, so the second contract that maps to an
        // already seen outpoint or covenant fails the batch.
        return batch.contracts.map { contract ->
            project(batch, contract).also { projection ->
                if (!seenOutpoints.add(
                        OutpointKey(
                            network = projection.network.wireValue,
                            transactionId = projection.currentOutpoint.transactionId,
                            index = projection.currentOutpoint.index
                        )
                    )
                ) {
                    fail(ProgrammableBackupLifecycleProjectionFailure.DUPLICATE_OUTPOINT)
                }
                if (!seenCovenants.add(
                        CovenantKey(
                            network = projection.network.wireValue,
                            covenantId = projection.covenantId
                        )
                    )
                ) {
                    fail(ProgrammableBackupLifecycleProjectionFailure.DUPLICATE_COVENANT)
                }
            }
        }.sortedWith(
            compareBy<ProgrammableBackupLifecycleProjection> { it.template.wireValue }
                .thenBy { it.instanceId }
                .thenBy { it.contractId }
        )
    }

    /**
     * Builds one projection, rejecting the record unless its envelope, state digests and typed
     * state all agree with each other and with the batch and contract material.
     */
    internal fun project(
        batch: ProgrammableBackupMaterialBatch,
        contract: ProgrammableBackupContractMaterial
    ): ProgrammableBackupLifecycleProjection {
        // Any exception from the canonicalizer is reported as NATIVE_PREFLIGHT_REJECTED, not
        // INVALID_RECORD.
        val canonical = try {
            canonicalizer.canonicalize(contract.lifecycleStateCanonicalJson)
        } catch (error: Exception) {
            throw ProgrammableBackupLifecycleProjectionException(
                ProgrammableBackupLifecycleProjectionFailure.NATIVE_PREFLIGHT_REJECTED,
                error
            )
        }
        // The stored bytes must equal the canonical rendering byte for byte. Input that differs
        // only in key order or whitespace is rejected here rather than normalized.
        if (!canonical.toByteArray(StandardCharsets.UTF_8)
                .contentEquals(contract.lifecycleStateCanonicalJson)
        ) {
            fail(ProgrammableBackupLifecycleProjectionFailure.NATIVE_PREFLIGHT_REJECTED)
        }
        val root = try {
            JSONObject(canonical)
        } catch (error: Exception) {
            throw ProgrammableBackupLifecycleProjectionException(
                ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD,
                error
            )
        }
        // The envelope must carry exactly the listed keys, with none extra and none missing. It
        // must also declare schemaVersion 1 and the v1 type string.
        if (root.keysSet() != EnvelopeKeys ||
            root.requiredLong("schemaVersion") != 1L ||
            root.requiredString("type") != "alnemex_programmable_backup_lifecycle_v1"
        ) {
            fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
        }
        val walletRootId = root.requiredString("walletRootId")
        // Unknown network or template wire values yield null from fromWireValue and become
        // INVALID_RECORD.
        val network = ProgrammableBackupMaterialNetwork.fromWireValue(root.requiredString("network"))
            ?: fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
        val template = ProgrammableBackupMaterialTemplate.fromWireValue(root.requiredString("templateId"))
            ?: fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
        val instanceId = root.requiredString("instanceId")
        val outpointObject = root.requiredObject("currentOutpoint")
        if (outpointObject.keysSet() != OutpointKeys) {
            fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
        }
        val outpointIndex = outpointObject.requiredLong("index")
        // requiredLong already rejects negatives, so the index must lie in 0..4294967295, the
        // unsigned 32-bit range.
        if (outpointIndex > 0xffff_ffffL) {
            fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
        }
        val currentOutpoint = ProgrammableBackupLifecycleOutpoint(
            transactionId = outpointObject.requiredString("transactionId"),
            index = outpointIndex
        )
        val covenantId = root.requiredString("covenantId")
        val contractValueSompi = root.requiredLong("contractValueSompi")
        val status = root.requiredString("status")
        val revision = root.requiredLong("revision")
        val updatedAtMillis = root.requiredLong("updatedAtMillis")
        // The key must be present, but it may hold JSON null, which yields a null
        // expectedTransactionId.
        val expectedTransactionId = root.optionalString("expectedTransactionId")
        val stateSha256 = root.requiredString("stateSha256")
        // The state is re-rendered with the local canonicalJson and its hex digest is compared as
        // a string to stateSha256. The digest must match the helper's output exactly.
        val stateCanonicalJson = canonicalObject(root.get("state"))
        if (programmableBackupSha256Hex(stateCanonicalJson.toByteArray(StandardCharsets.UTF_8)) != stateSha256) {
            fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
        }
        // Returns nulls when there is no previous state, otherwise the verified digest and
        // canonical JSON.
        val previous = root.previousState()

        // Envelope fields must match the batch and contract material exactly. covenantId and
        // stateSha256 are not compared here, because the material fields checked here do not
        // include them.
        if (walletRootId != batch.walletRootId ||
            network != batch.network ||
            template != contract.template ||
            instanceId != contract.instanceId ||
            currentOutpoint.transactionId != contract.currentOutpoint.transactionId ||
            currentOutpoint.index != contract.currentOutpoint.index ||
            contractValueSompi != contract.contractValueSompi ||
            status != contract.status ||
            revision != contract.revision ||
            updatedAtMillis != contract.updatedAtMillis ||
            expectedTransactionId != contract.expectedTransactionId
        ) {
            fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
        }

        // Decodes the canonical state with the codec for the template and repeats the field
        // cross-check against the decoded state.
        val typed = typedLifecycle(
            template = template,
            stateJson = stateCanonicalJson,
            previousStateJson = previous.json,
            walletRootId = walletRootId,
            network = network,
            instanceId = instanceId,
            currentOutpoint = currentOutpoint,
            covenantId = covenantId,
            contractValueSompi = contractValueSompi,
            status = status,
            revision = revision,
            updatedAtMillis = updatedAtMillis,
            expectedTransactionId = expectedTransactionId
        )
        // Carries both the canonical JSON strings with their digests and the typed lifecycle, so
        // consumers can use either form.
        return ProgrammableBackupLifecycleProjection(
            contractId = contract.contractId,
            walletRootId = walletRootId,
            network = network,
            template = template,
            instanceId = instanceId,
            currentOutpoint = currentOutpoint,
            covenantId = covenantId,
            contractValueSompi = contractValueSompi,
            status = status,
            revision = revision,
            updatedAtMillis = updatedAtMillis,
            expectedTransactionId = expectedTransactionId,
            stateSha256 = stateSha256,
            stateCanonicalJson = stateCanonicalJson,
            previousStateSha256 = previous.digest,
            previousStateCanonicalJson = previous.json,
            lifecycle = typed
        )
    }

    /**
     * Codec errors, JSON errors and any other non-projection exception become INVALID_RECORD with
     * the cause attached. Projection exceptions raised by fail inside pass through unchanged,
     * keeping their own failure code.
     */
    private fun typedLifecycle(
        template: ProgrammableBackupMaterialTemplate,
        stateJson: String,
        previousStateJson: String?,
        walletRootId: String,
        network: ProgrammableBackupMaterialNetwork,
        instanceId: String,
        currentOutpoint: ProgrammableBackupLifecycleOutpoint,
        covenantId: String,
        contractValueSompi: Long,
        status: String,
        revision: Long,
        updatedAtMillis: Long,
        expectedTransactionId: String?
    ): ProgrammableBackupTypedLifecycle = try {
        when (template) {
            // Both vault templates share one codec. An envelope expectedTransactionId must be null
            // for them, since the vault state is not compared against one.
            ProgrammableBackupMaterialTemplate.ALLOWLIST_VAULT,
            ProgrammableBackupMaterialTemplate.SAVINGS_TIMELOCK -> {
                val current = VaultLifecycleStateCodec.decode(stateJson).state
                val previous = previousStateJson?.let {
                    VaultLifecycleStateCodec.decode(it).state
                }
                if (current.vaultId != instanceId ||
                    current.walletRootId != walletRootId ||
                    current.network != network.wireValue ||
                    current.templateId != template.wireValue ||
                    current.contractOutpoint.transactionId != currentOutpoint.transactionId ||
                    current.contractOutpoint.index != currentOutpoint.index ||
                    current.covenantId != covenantId ||
                    current.contractValue != contractValueSompi ||
                    current.status.persistedValue != status ||
                    current.revision != revision ||
                    current.updatedAtMillis != updatedAtMillis ||
                    expectedTransactionId != null
                ) {
                    fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
                }
                ProgrammableBackupTypedLifecycle.Vault(current, previous)
            }
            // The previous state, when present, is decoded with the same decoder.
            // expectedTransactionId is not checked for this template.
            ProgrammableBackupMaterialTemplate.INACTIVITY_VAULT -> {
                val current = InactivityLifecycleCoordinatorJson.decodeState(stateJson)
                val previous = previousStateJson?.let(InactivityLifecycleCoordinatorJson::decodeState)
                val state = current.state
                if (state.vaultId != instanceId ||
                    state.walletRootId != walletRootId ||
                    state.network != network.wireValue ||
                    state.templateId != template.wireValue ||
                    state.contractOutpoint.transactionId != currentOutpoint.transactionId ||
                    state.contractOutpoint.index != currentOutpoint.index ||
                    state.covenantId != covenantId ||
                    state.contractValue != contractValueSompi ||
                    state.status.persistedValue != status ||
                    state.revision != revision ||
                    state.updatedAtMillis != updatedAtMillis
                ) {
                    fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
                }
                ProgrammableBackupTypedLifecycle.InactivityVault(current, previous)
            }
            // A previous state is not allowed for this template. expectedExecuteTransactionId must
            // equal the envelope value, and the two are equal when both are null.
            ProgrammableBackupMaterialTemplate.SCHEDULED_PAYMENT -> {
                if (previousStateJson != null) {
                    fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
                }
                val state = ScheduledPaymentSchedulerStateCodec.decode(stateJson)
                if (state.jobId != instanceId ||
                    state.walletRootId != walletRootId ||
                    state.network != network.wireValue ||
                    state.templateId != template.wireValue ||
                    state.contractOutpoint.transactionId != currentOutpoint.transactionId ||
                    state.contractOutpoint.index != currentOutpoint.index ||
                    state.covenantId != covenantId ||
                    state.contractValue != contractValueSompi ||
                    state.status.persistedValue != status ||
                    state.revision != revision ||
                    state.updatedAtMillis != updatedAtMillis ||
                    state.expectedExecuteTransactionId != expectedTransactionId
                ) {
                    fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
                }
                ProgrammableBackupTypedLifecycle.ScheduledPayment(state)
            }
            // This template has no codec, so the state is read by hand with exact key sets for the
            // state and its outpoint. A previous state is rejected.
            ProgrammableBackupMaterialTemplate.RECIPIENT_LOCKED_PAYMENT -> {
                if (previousStateJson != null) {
                    fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
                }
                val raw = JSONObject(stateJson)
                if (raw.keysSet() != RecipientStateKeys) {
                    fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
                }
                val outpoint = raw.requiredObject("contractOutpoint")
                if (outpoint.keysSet() != OutpointKeys) {
                    fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
                }
                // A schemaVersion that does not fit in an Int fails in toIntExact and ends as
                // INVALID_RECORD through the outer catch. An unknown status becomes INVALID_RECORD
                // right away.
                val state = ProgrammableBackupRecipientLockedPaymentState(
                    schemaVersion = raw.requiredLong("schemaVersion").toIntExact(),
                    templateId = raw.requiredString("templateId"),
                    instanceId = raw.requiredString("instanceId"),
                    walletRootId = raw.requiredString("walletRootId"),
                    network = raw.requiredString("network"),
                    artifactProfile = raw.requiredString("artifactProfile"),
                    status = ProgrammableBackupRecipientLockedPaymentStatus.fromWireValue(
                        raw.requiredString("status")
                    ) ?: fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD),
                    contractOutpoint = ProgrammableBackupLifecycleOutpoint(
                        transactionId = outpoint.requiredString("transactionId"),
                        index = outpoint.requiredLong("index")
                    ),
                    covenantId = raw.requiredString("covenantId"),
                    contractValue = raw.requiredLong("contractValue"),
                    expectedTransactionId = raw.optionalString("expectedTransactionId"),
                    terminalTransactionId = raw.optionalString("terminalTransactionId"),
                    revision = raw.requiredLong("revision"),
                    updatedAtMillis = raw.requiredLong("updatedAtMillis")
                )
                // artifactProfile and terminalTransactionId are read but not cross-checked against
                // the envelope.
                if (state.schemaVersion != 1 ||
                    state.templateId != template.wireValue ||
                    state.instanceId != instanceId ||
                    state.walletRootId != walletRootId ||
                    state.network != network.wireValue ||
                    state.status.wireValue != status ||
                    state.contractOutpoint != currentOutpoint ||
                    state.covenantId != covenantId ||
                    state.contractValue != contractValueSompi ||
                    state.expectedTransactionId != expectedTransactionId ||
                    state.revision != revision ||
                    state.updatedAtMillis != updatedAtMillis
                ) {
                    fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
                }
                ProgrammableBackupTypedLifecycle.RecipientLockedPayment(state)
            }
        }
    } catch (error: ProgrammableBackupLifecycleProjectionException) {
        throw error
    } catch (error: Exception) {
        throw ProgrammableBackupLifecycleProjectionException(
            ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD,
            error
        )
    }

    /**
     * Called after the envelope key check, so both keys exist. Either both are JSON null, meaning
     * no previous state, or both are set, with the digest a string and the state an object. A
     * mixed pair fails.
     */
    private fun JSONObject.previousState(): PreviousState {
        val digest = get("previousStateSha256")
        val state = get("previousState")
        if (digest == JSONObject.NULL && state == JSONObject.NULL) {
            return PreviousState(digest = null, json = null)
        }
        if (digest !is String || state !is JSONObject) {
            fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
        }
        val json = canonicalObject(state)
        // As with the current state, the digest is taken over the locally re-rendered canonical
        // text.
        if (programmableBackupSha256Hex(json.toByteArray(StandardCharsets.UTF_8)) != digest) {
            fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
        }
        return PreviousState(digest, json)
    }

    /**
     * Requires a JSON object. Its canonical UTF-8 form may be at most 32768 bytes, otherwise
     * LIMIT_EXCEEDED.
     */
    private fun canonicalObject(value: Any?): String {
        if (value !is JSONObject) {
            fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
        }
        return canonicalJson(value).also { canonical ->
            val size = canonical.toByteArray(StandardCharsets.UTF_8).size
            if (size <= 0 || size > 32768) {
                fail(ProgrammableBackupLifecycleProjectionFailure.LIMIT_EXCEEDED)
            }
        }
    }

    /**
     * Renders JSON deterministically. Object keys are sorted in natural String order, array items
     * stay in order, and strings are quoted with JSONObject.quote. Integral numbers use toString.
     * For example, {"b":1,"a":[true,null]} becomes {"a":[true,null],"b":1}. Any other value, such
     * as a Double like 1.5, makes the record INVALID_RECORD.
     */
    private fun canonicalJson(value: Any?): String = when (value) {
        JSONObject.NULL -> "null"
        is JSONObject -> value.keysSet().sorted().joinToString(separator = ",", prefix = "{", postfix = "}") { key ->
            JSONObject.quote(key) + ":" + canonicalJson(value.get(key))
        }
        is JSONArray -> (0 until value.length()).joinToString(separator = ",", prefix = "[", postfix = "]") { index ->
            canonicalJson(value.get(index))
        }
        is String -> JSONObject.quote(value)
        is Boolean -> value.toString()
        is Byte, is Short, is Int, is Long -> value.toString()
        else -> fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
    }

    /**
     * Both fields are null together, or both are set after the digest has been checked.
     */
    private data class PreviousState(val digest: String?, val json: String?)

    /**
     * Identity of a current outpoint within one network, used only for the duplicate check in
     * preflightAndProject.
     */
    private data class OutpointKey(
        val network: String,
        val transactionId: String,
        val index: Long
    )

    /**
     * Identity of a covenant within one network, used only for the duplicate check in
     * preflightAndProject.
     */
    private data class CovenantKey(
        val network: String,
        val covenantId: String
    )

    /**
     * The key sets are compared by set equality with keysSet(), so key order in the JSON does not
     * matter.
     */
    private companion object {
        val EnvelopeKeys = setOf(
            "schemaVersion",
            "type",
            "walletRootId",
            "network",
            "templateId",
            "instanceId",
            "currentOutpoint",
            "covenantId",
            "contractValueSompi",
            "status",
            "revision",
            "updatedAtMillis",
            "expectedTransactionId",
            "stateSha256",
            "state",
            "previousStateSha256",
            "previousState"
        )
        val OutpointKeys = setOf("transactionId", "index")
        val RecipientStateKeys = setOf(
            "schemaVersion",
            "templateId",
            "instanceId",
            "walletRootId",
            "network",
            "artifactProfile",
            "status",
            "contractOutpoint",
            "covenantId",
            "contractValue",
            "expectedTransactionId",
            "terminalTransactionId",
            "revision",
            "updatedAtMillis"
        )
    }
}

/**
 * A missing key or a non-object value, including JSON null, gives INVALID_RECORD.
 */
private fun JSONObject.requiredObject(key: String): JSONObject {
    if (!has(key)) fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
    return get(key) as? JSONObject ?: fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
}

/**
 * Only a non-empty JSON string is accepted. Numbers are not coerced, and "" and JSON null give
 * INVALID_RECORD.
 */
private fun JSONObject.requiredString(key: String): String {
    if (!has(key)) fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
    return (get(key) as? String)?.takeIf { it.isNotEmpty() }
        ?: fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
}

/**
 * The key must exist. JSON null maps to null, but an empty or non-string value still fails.
 */
private fun JSONObject.optionalString(key: String): String? {
    if (!has(key)) fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
    val value = get(key)
    if (value === JSONObject.NULL) return null
    return (value as? String)?.takeIf { it.isNotEmpty() }
        ?: fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
}

/**
 * Only integral boxed values are accepted, and they must not be negative. For example, 7 gives 7L,
 * while -1, 1.0 and "1" all give INVALID_RECORD.
 */
private fun JSONObject.requiredLong(key: String): Long {
    if (!has(key)) fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
    val value = get(key)
    if (value !is Byte && value !is Short && value !is Int && value !is Long) fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
    return (value as Number).toLong().takeIf { it >= 0L }
        ?: fail(ProgrammableBackupLifecycleProjectionFailure.INVALID_RECORD)
}
