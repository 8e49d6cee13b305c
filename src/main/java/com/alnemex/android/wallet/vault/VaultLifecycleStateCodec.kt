/*
 * Converts vault lifecycle state to and from JSON text and ties stored text to a hash from the
 * native core. decode parses the text, builds the state through decodeObject, hashes the raw input
 * and validates the resulting stored state. encode validates a state before it writes it through
 * encodeObject, and canonicalHash hashes that encoded text. decodeOutpoint and encodeOutpoint
 * handle the nested contractOutpoint object.
 */
package com.alnemex.android.wallet.vault

import com.alnemex.android.core.NativeAlneMexCore
import org.json.JSONObject

internal object VaultLifecycleStateCodec {
    /**
     * decodeObject compares the object's keys with this whole set for equality. Any extra or
     * absent key makes require throw IllegalArgumentException.
     */
    val StateKeys = setOf("schemaVersion", "vaultId", "walletRootId", "templateId", "network", "variant", "artifactProfile", "status", "contractOutpoint", "covenantId", "contractValue", "contractScriptHash", "readyDaaScore", "lastObservedDaaScore", "revision", "nextCheckAtMillis", "previousStateHash", "lastTransitionTransactionId", "lastTransitionBlockHash", "lastTransitionOperation", "lastTransitionDaaScore", "terminalTransactionId", "terminalBlockHash", "lastEventId", "lastEventHash", "updatedAtMillis")
    val OutpointKeys = setOf("transactionId", "index")

    /**
     * decode parses and validates the state before it hashes anything, so malformed input fails
     * before the native call.
     */
    fun decode(json: String): VaultLifecycleStoredState {
        requireJson(json)
        val state = decodeObject(JSONObject(json))
        // The stored hash is computed over the raw input, not a re-encoding.
        val hash = NativeAlneMexCore.vaultLifecycleStateHashV1(json)
        requireVaultHash(hash)
        // The stored state is validated as a whole after the hash is attached, in addition to the
        // state check inside decodeObject.
        return VaultLifecycleStoredState(state, hash).also { it.validate() }
    }

    fun decodeObject(value: JSONObject): VaultLifecycleState {
        // The key check runs before any field is read, so a payload with an unknown key is
        // rejected even when every expected field is well formed.
        require(value.keysOf() == StateKeys)
        // Nullable fields are read with the optional accessors. lastTransitionOperation is mapped
        // through fromPersisted only when a string is present.
        val decoded = VaultLifecycleState(
            schemaVersion = value.requireInt("schemaVersion"),
            vaultId = value.requireString("vaultId"),
            walletRootId = value.requireString("walletRootId"),
            templateId = value.requireString("templateId"),
            network = value.requireString("network"),
            variant = value.requireString("variant"),
            artifactProfile = value.requireString("artifactProfile"),
            status = VaultLifecycleStatus.fromPersisted(value.requireString("status")),
            contractOutpoint = decodeOutpoint(value.requireObject("contractOutpoint")),
            covenantId = value.requireString("covenantId"),
            contractValue = value.requireLong("contractValue"),
            contractScriptHash = value.requireString("contractScriptHash"),
            readyDaaScore = value.optionalLong("readyDaaScore"),
            lastObservedDaaScore = value.optionalLong("lastObservedDaaScore"),
            revision = value.requireLong("revision"),
            nextCheckAtMillis = value.requireLong("nextCheckAtMillis"),
            previousStateHash = value.optionalString("previousStateHash"),
            lastTransitionTransactionId = value.optionalString("lastTransitionTransactionId"),
            lastTransitionBlockHash = value.optionalString("lastTransitionBlockHash"),
            lastTransitionOperation = value.optionalString("lastTransitionOperation")?.let(VaultLifecycleOperation::fromPersisted),
            lastTransitionDaaScore = value.optionalLong("lastTransitionDaaScore"),
            terminalTransactionId = value.optionalString("terminalTransactionId"),
            terminalBlockHash = value.optionalString("terminalBlockHash"),
            lastEventId = value.optionalString("lastEventId"),
            lastEventHash = value.optionalString("lastEventHash"),
            updatedAtMillis = value.requireLong("updatedAtMillis")
        )
        // The typed accessors only check that fields exist and have the right type. Rules between
        // fields are enforced here.
        decoded.validate()
        return decoded
    }

    fun encode(state: VaultLifecycleState): String {
        // An invalid state throws here and is never serialized.
        state.validate()
        return encodeObject(state).toString()
    }
    /**
     * The hash covers encode's exact output text. Any change to encodeObject's keys or values
     * changes the hash of an otherwise equal state.
     */
    fun canonicalHash(state: VaultLifecycleState): String = NativeAlneMexCore.vaultLifecycleStateHashV1(encode(state))
        .also(::requireVaultHash)

    /**
     * The keys written here are the same 26 that StateKeys lists. Adding a field means changing
     * StateKeys, decodeObject and this function together, or decoding fails the key check. Enums
     * are written as persistedValue and read back with fromPersisted.
     */
    fun encodeObject(state: VaultLifecycleState): JSONObject = JSONObject()
        .put("schemaVersion", state.schemaVersion)
        .put("vaultId", state.vaultId)
        .put("walletRootId", state.walletRootId)
        .put("templateId", state.templateId)
        .put("network", state.network)
        .put("variant", state.variant)
        .put("artifactProfile", state.artifactProfile)
        .put("status", state.status.persistedValue)
        .put("contractOutpoint", encodeOutpoint(state.contractOutpoint))
        .put("covenantId", state.covenantId)
        .put("contractValue", state.contractValue)
        .put("contractScriptHash", state.contractScriptHash)
        .putNullable("readyDaaScore", state.readyDaaScore)
        .putNullable("lastObservedDaaScore", state.lastObservedDaaScore)
        .put("revision", state.revision)
        .put("nextCheckAtMillis", state.nextCheckAtMillis)
        .putNullable("previousStateHash", state.previousStateHash)
        .putNullable("lastTransitionTransactionId", state.lastTransitionTransactionId)
        .putNullable("lastTransitionBlockHash", state.lastTransitionBlockHash)
        .putNullable("lastTransitionOperation", state.lastTransitionOperation?.persistedValue)
        .putNullable("lastTransitionDaaScore", state.lastTransitionDaaScore)
        .putNullable("terminalTransactionId", state.terminalTransactionId)
        .putNullable("terminalBlockHash", state.terminalBlockHash)
        .putNullable("lastEventId", state.lastEventId)
        .putNullable("lastEventHash", state.lastEventHash)
        .put("updatedAtMillis", state.updatedAtMillis)

    /**
     * The nested outpoint must carry exactly transactionId and index, and it is validated on its
     * own as soon as it is built.
     */
    fun decodeOutpoint(value: JSONObject): VaultLifecycleOutpoint {
        require(value.keysOf() == OutpointKeys)
        return VaultLifecycleOutpoint(value.requireString("transactionId"), value.requireLong("index")).also { it.validate() }
    }
    /**
     * encodeOutpoint does no validation of its own. Through encode, the outpoint is only reached
     * after state.validate has run.
     */
    fun encodeOutpoint(value: VaultLifecycleOutpoint): JSONObject =
        JSONObject().put("transactionId", value.transactionId).put("index", value.index)
}
