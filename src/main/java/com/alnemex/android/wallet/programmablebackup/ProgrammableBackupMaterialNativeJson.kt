/*
 * Converts a ProgrammableBackupMaterialBatch to and from a single canonical JSON byte form. encode
 * validates the batch and sorts artifacts and contracts by id. It writes each byte field as
 * unpadded Base64URL or lowercase hex, next to its SHA-256 hex digest. It then renders everything
 * through canonicalProgrammableBackupJson, with sorted keys and no whitespace. decode parses
 * strictly and demands exact key sets, counts and field sizes. It rebuilds and validates the
 * batch, then re-encodes it and accepts the input only if the bytes match exactly. That final
 * comparison is what checks the digest fields, key order and formatting, none of which decode
 * reads itself.
 */
package com.alnemex.android.wallet.programmablebackup

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Renders a parsed JSON value in canonical form: object keys sorted, no whitespace, strings quoted
 * by JSONObject.quote, and recursion into arrays and objects. Only JSON null, objects, arrays,
 * strings, booleans and Int, Long, Short or Byte numbers are allowed. Doubles, floats and any
 * other type throw the validation exception, so fractional numbers never appear in a bundle.
 * Example: {"b":1,"a":[true,"x"]} becomes {"a":[true,"x"],"b":1}.
 */
fun canonicalProgrammableBackupJson(value: Any?): String = when (value) {
    JSONObject.NULL -> "null"
    is JSONObject -> value.keysSet()
        .sorted()
        .joinToString(separator = ",", prefix = "{", postfix = "}") { key ->
            "${JSONObject.quote(key)}:${canonicalProgrammableBackupJson(value.get(key))}"
        }

    is JSONArray -> (0 until value.length())
        .joinToString(separator = ",", prefix = "[", postfix = "]") { index ->
            canonicalProgrammableBackupJson(value.get(index))
        }

    is String -> JSONObject.quote(value)
    is Boolean -> value.toString()
    is Int, is Long, is Short, is Byte -> value.toString()
    else -> invalidProgrammableBackupMaterial("Unsupported programmable backup JSON value")
}

/**
 * Copies the key iterator into a set. Callers either sort it or compare it with an exact expected
 * set, so iteration order does not matter.
 */
internal fun JSONObject.keysSet(): Set<String> = buildSet {
    val iterator = keys()
    while (iterator.hasNext()) add(iterator.next())
}

/**
 * get throws a JSONException for a missing key, so callers check the key set first. A present
 * value that is not a String, or is empty, is rejected.
 */
private fun JSONObject.requiredString(key: String): String =
    (get(key) as? String)?.takeIf { it.isNotEmpty() }
        ?: invalidProgrammableBackupMaterial("Invalid programmable backup string field")

/**
 * Accepts only a value the parser produced as Int. A Long, a double or a numeric string is
 * rejected rather than converted.
 */
private fun JSONObject.requiredInt(key: String): Int =
    get(key) as? Int ?: invalidProgrammableBackupMaterial("Invalid programmable backup integer field")

/**
 * Accepts Int or Long and widens Int, because the parser stores small numbers as Int. For example,
 * an index of 0 arrives as Int and becomes 0L.
 */
private fun JSONObject.requiredLong(key: String): Long =
    when (val value = get(key)) {
        is Int -> value.toLong()
        is Long -> value
        else -> invalidProgrammableBackupMaterial("Invalid programmable backup long field")
    }

/**
 * isNull is true both for JSON null and for a missing key, so both yield null. Any other value
 * must be a non-empty string.
 */
private fun JSONObject.optionalString(key: String): String? =
    if (isNull(key)) null else requiredString(key)

private fun JSONObject.requiredObject(key: String): JSONObject =
    get(key) as? JSONObject ?: invalidProgrammableBackupMaterial("Invalid programmable backup object field")

internal fun JSONObject.requiredArray(key: String): JSONArray =
    get(key) as? JSONArray ?: invalidProgrammableBackupMaterial("Invalid programmable backup array field")

private fun JSONArray.requiredObject(index: Int): JSONObject =
    get(index) as? JSONObject ?: invalidProgrammableBackupMaterial("Invalid programmable backup array entry")

object ProgrammableBackupMaterialNativeJson {
    const val Type: String = "alnemex_programmable_backup_v1"
    const val SchemaVersion: Int = 1
    // Default backupId that encode uses when the caller supplies none; it must still pass the same
    // id check as any other backupId.
    const val PreflightId: String = "00000000-0000-4000-8000-000000000029"

    fun encode(
        snapshot: ProgrammableBackupMaterialBatch,
        backupId: String = PreflightId,
        exportedAtMillis: Long = 1,
    ): ByteArray {
        // Validation runs before anything is written, so an incomplete batch never produces bytes.
        // backupId goes through the wallet-root id check, and the time must be positive, which the
        // default of 1 satisfies.
        ProgrammableBackupMaterialValidation.validateComplete(snapshot)
        requireCanonicalUuid(backupId)
        if (exportedAtMillis <= 0) invalidProgrammableBackupMaterial("Invalid programmable backup export time")

        val artifacts = JSONArray()
        // Sorting by artifactId makes the array order independent of the batch's list order, which
        // decode's byte-for-byte comparison depends on. Each byte field appears twice, as a
        // SHA-256 hex digest and as its encoding. decode reads only the encoding and relies on
        // re-encoding to check the digest.
        snapshot.artifacts.sortedBy { it.artifactId }.forEach { artifact ->
            artifacts.put(JSONObject()
                .put("artifactId", artifact.artifactId)
                .put("templateId", artifact.template.wireValue)
                .put("artifactProfile", artifact.artifactProfile)
                .put("variant", artifact.variant)
                .put("templateHash", artifact.templateHash)
                .put("manifestSha256", programmableBackupSha256Hex(artifact.manifestCanonicalJson))
                .put("manifestCanonicalJsonBase64Url", artifact.manifestCanonicalJson.base64Url())
                .put("contractPreimageSha256", programmableBackupSha256Hex(artifact.contractPreimageCanonicalJson))
                .put("contractPreimageCanonicalJsonBase64Url", artifact.contractPreimageCanonicalJson.base64Url())
                .put("redeemScriptSha256", programmableBackupSha256Hex(artifact.redeemScript))
                .put("redeemScriptHex", artifact.redeemScript.programmableBackupLowerHex())
                .put("contractScriptPublicKeyVersion", artifact.contractScriptPublicKeyVersion)
                .put("contractScriptPublicKeySha256", programmableBackupSha256Hex(artifact.contractScriptPublicKey))
                .put("contractScriptPublicKeyHex", artifact.contractScriptPublicKey.programmableBackupLowerHex()))
        }
        val contracts = JSONArray()
        // Contracts are likewise sorted by contractId. Absent optional values are written as
        // JSONObject.NULL rather than Kotlin null, because JSONObject.put with null removes the
        // key, and decode requires every key in ContractKeys to be present.
        snapshot.contracts.sortedBy { it.contractId }.forEach { contract ->
            contracts.put(JSONObject()
                .put("contractId", contract.contractId)
                .put("instanceId", contract.instanceId)
                .put("templateId", contract.template.wireValue)
                .put("artifactId", contract.artifactId)
                .put("currentOutpoint", JSONObject()
                    .put("transactionId", contract.currentOutpoint.transactionId)
                    .put("index", contract.currentOutpoint.index))
                .put("contractAddress", contract.contractAddress)
                .put("contractValueSompi", contract.contractValueSompi)
                .put("status", contract.status)
                .put("revision", contract.revision)
                .put("updatedAtMillis", contract.updatedAtMillis)
                .put("lifecycleStateSha256", programmableBackupSha256Hex(contract.lifecycleStateCanonicalJson))
                .put(
                    "lifecycleStateCanonicalJsonBase64Url",
                    contract.lifecycleStateCanonicalJson.base64Url(),
                )
                .put("expectedTransactionId", contract.expectedTransactionId ?: JSONObject.NULL)
                .put("recovery", contract.recoveryExportCanonicalJson?.let { recovery ->
                    JSONObject()
                        .put("type", "alnemex_inactivity_recovery_export_v2")
                        .put("exportSha256", programmableBackupSha256Hex(recovery))
                        .put("exportCanonicalJsonBase64Url", recovery.base64Url())
                } ?: JSONObject.NULL)
                .put("watchtowerRegistration", contract.watchtowerRegistrationCanonicalJson?.let { registration ->
                    val object_ = JSONObject(strictProgrammableBackupUtf8(registration))
                    // The registration is embedded as a JSON object rather than as encoded bytes,
                    // so the stored bytes must already be canonical. They are decoded as strict
                    // UTF-8, parsed, re-rendered and compared. Any difference, such as a space
                    // after a colon or unsorted keys, throws.
                    if (!(canonicalProgrammableBackupJson(object_).toByteArray() contentEquals registration)) {
                        invalidProgrammableBackupMaterial("Watchtower registration is not canonical")
                    }
                    object_
                } ?: JSONObject.NULL))
        }
        // The root goes through the same canonical renderer, so keys are sorted at every nesting
        // level, and the text is written as UTF-8.
        val encoded = canonicalProgrammableBackupJson(JSONObject()
            .put("schemaVersion", SchemaVersion)
            .put("type", Type)
            .put("backupId", backupId)
            .put("walletRootId", snapshot.walletRootId)
            .put("network", snapshot.network.wireValue)
            .put("exportedAtMillis", exportedAtMillis)
            .put("artifacts", artifacts)
            .put("contracts", contracts))
            .toByteArray(Charsets.UTF_8)
        // The 1,048,576-byte (1 MiB) cap equals the size limit decode enforces, so every encoded
        // bundle passes decode's size check.
        if (encoded.size > 1_048_576) invalidProgrammableBackupMaterial("Encoded programmable backup exceeds its limit")
        return encoded
    }

    fun decode(canonicalBundle: ByteArray): ProgrammableBackupMaterialNativeBundle {
        if (canonicalBundle.isEmpty() || canonicalBundle.size > 1_048_576) {
            invalidProgrammableBackupMaterial("Invalid programmable backup bundle size")
        }
        // Validation exceptions from strict UTF-8 decoding pass through unchanged. Any other parse
        // failure, such as a JSONException for malformed JSON, is wrapped, so callers see one
        // exception type.
        val root = try {
            JSONObject(strictProgrammableBackupUtf8(canonicalBundle))
        } catch (error: ProgrammableBackupMaterialValidationException) {
            throw error
        } catch (error: Exception) {
            throw ProgrammableBackupMaterialValidationException(cause = error)
        }
        // The exact key-set check runs first, and && stops at the first failure, so the later get
        // calls never hit a missing key. schemaVersion must parse as Int 1.
        if (!(root.keysSet() == RootKeys &&
            root.requiredInt("schemaVersion") == SchemaVersion &&
            root.requiredString("type") == Type)) invalidProgrammableBackupMaterial("Invalid programmable backup root")
        // backupId and walletRootId pass the same id check. An unknown network wire value maps to
        // null and is rejected.
        val backupId = root.requiredString("backupId").also(::requireCanonicalUuid)
        val walletRootId = root.requiredString("walletRootId").also(ProgrammableBackupMaterialValidation::requireWalletRootId)
        val network = ProgrammableBackupMaterialNetwork.fromWireValue(root.requiredString("network"))
        if (network == null) invalidProgrammableBackupMaterial("Invalid programmable backup network")
        val exportedAtMillis = root.requiredLong("exportedAtMillis")
        if (exportedAtMillis <= 0) invalidProgrammableBackupMaterial("Invalid programmable backup export time")

        val artifactArray = root.requiredArray("artifacts")
        // Between 1 and 64 artifacts are accepted. Each entry must be an object with exactly
        // ArtifactKeys and a known template wire value.
        if (artifactArray.length() !in 1..64) invalidProgrammableBackupMaterial("Invalid programmable backup artifact count")
        val artifacts = (0 until artifactArray.length()).map(artifactArray::requiredObject).map { object_ ->
            if (object_.keysSet() != ArtifactKeys) invalidProgrammableBackupMaterial("Invalid programmable backup artifact fields")
            val template = ProgrammableBackupMaterialTemplate.fromWireValue(object_.requiredString("templateId"))
                ?: invalidProgrammableBackupMaterial("Invalid programmable backup artifact template")
            // Decoded size caps per field are: manifest 128 KiB, contract preimage 64 KiB, and
            // redeem script and script public key 16 KiB each. The digest fields are not read
            // here; the final re-encoding recomputes them, so a wrong digest makes the bytes
            // differ.
            ProgrammableBackupArtifactMaterial(
                artifactId = object_.requiredString("artifactId"),
                template = template,
                artifactProfile = object_.requiredString("artifactProfile"),
                variant = object_.requiredString("variant"),
                templateHash = object_.requiredString("templateHash"),
                contractScriptPublicKeyVersion = object_.requiredInt("contractScriptPublicKeyVersion"),
                manifestCanonicalJson = object_.requiredString("manifestCanonicalJsonBase64Url").decodeBase64Url(128 * 1024),
                contractPreimageCanonicalJson = object_.requiredString("contractPreimageCanonicalJsonBase64Url").decodeBase64Url(64 * 1024),
                redeemScript = object_.requiredString("redeemScriptHex").decodeLowerHex(16 * 1024),
                contractScriptPublicKey = object_.requiredString("contractScriptPublicKeyHex").decodeLowerHex(16 * 1024),
            )
        }
        val contractArray = root.requiredArray("contracts")
        // Between 1 and 512 contracts are accepted, each with exactly ContractKeys and an outpoint
        // with exactly transactionId and index.
        if (contractArray.length() !in 1..512) invalidProgrammableBackupMaterial("Invalid programmable backup contract count")
        val contracts = (0 until contractArray.length()).map(contractArray::requiredObject).map { object_ ->
            if (object_.keysSet() != ContractKeys) invalidProgrammableBackupMaterial("Invalid programmable backup contract fields")
            val template = ProgrammableBackupMaterialTemplate.fromWireValue(object_.requiredString("templateId"))
                ?: invalidProgrammableBackupMaterial("Invalid programmable backup contract template")
            val outpointObject = object_.requiredObject("currentOutpoint")
            if (outpointObject.keysSet() != OutpointKeys) invalidProgrammableBackupMaterial("Invalid programmable backup outpoint fields")
            // recovery is either JSON null or an object with exactly RecoveryKeys and the fixed
            // type tag. The let applies only to the non-null branch and keeps just the export
            // bytes, at most 64 KiB. exportSha256 is checked only through re-encoding.
            val recovery = if (object_.isNull("recovery")) null else object_.requiredObject("recovery").also { recovery ->
                if (!(recovery.keysSet() == RecoveryKeys && recovery.requiredString("type") == "alnemex_inactivity_recovery_export_v2")) {
                    invalidProgrammableBackupMaterial("Invalid programmable backup recovery fields")
                }
            }.let { it.requiredString("exportCanonicalJsonBase64Url").decodeBase64Url(64 * 1024) }
            // The registration object is re-rendered to canonical bytes. If the input's form
            // differed, the final re-encode comparison fails.
            val registration = if (object_.isNull("watchtowerRegistration")) null else canonicalProgrammableBackupJson(
                object_.requiredObject("watchtowerRegistration")
            ).toByteArray()
            ProgrammableBackupContractMaterial(
                contractId = object_.requiredString("contractId"),
                instanceId = object_.requiredString("instanceId"),
                template = template,
                artifactId = object_.requiredString("artifactId"),
                currentOutpoint = ProgrammableBackupOutpoint(
                    outpointObject.requiredString("transactionId"),
                    outpointObject.requiredLong("index"),
                ),
                contractAddress = object_.requiredString("contractAddress"),
                contractValueSompi = object_.requiredLong("contractValueSompi"),
                status = object_.requiredString("status"),
                revision = object_.requiredLong("revision"),
                updatedAtMillis = object_.requiredLong("updatedAtMillis"),
                expectedTransactionId = object_.optionalString("expectedTransactionId"),
                lifecycleStateCanonicalJson = object_
                    .requiredString("lifecycleStateCanonicalJsonBase64Url")
                    .decodeBase64Url(32 * 1024),
                recoveryExportCanonicalJson = recovery,
                watchtowerRegistrationCanonicalJson = registration,
            )
        }
        // Rebuilds the batch and applies the same complete-batch validation that encode uses.
        val batch = ProgrammableBackupMaterialBatch(walletRootId, network, artifacts, contracts)
        ProgrammableBackupMaterialValidation.validateComplete(batch)
        // Re-encoding must reproduce the input byte for byte, so only canonical bundles are accepted.
        if (!(encode(batch, backupId, exportedAtMillis) contentEquals canonicalBundle)) {
            // Consider a bundle identical except for a space after one colon, or with artifacts
            // listed out of artifactId order. It decodes to the same batch but re-encodes to
            // different bytes, and is rejected here.
            invalidProgrammableBackupMaterial("Programmable backup is not canonical")
        }
        return ProgrammableBackupMaterialNativeBundle(backupId, exportedAtMillis, batch)
    }

    // backupId is held to the same rules as walletRootId by delegating to requireWalletRootId.
    private fun requireCanonicalUuid(value: String) = ProgrammableBackupMaterialValidation.requireWalletRootId(value)

    // Uses the URL-safe alphabet with padding stripped; decodeBase64Url compares its input against
    // this output.
    private fun ByteArray.base64Url(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(this)

    // Accepts only non-empty, unpadded URL-safe Base64 whose decoded bytes number 1 to maxBytes
    // and re-encode to exactly the input, so each byte string has one accepted spelling. Example:
    // QQ decodes to the single byte 0x41, which re-encodes to QQ and is accepted. A decoder
    // IllegalArgumentException, such as for a single leftover character, is wrapped as a
    // validation error.
    private fun String.decodeBase64Url(maxBytes: Int): ByteArray {
        if (!(isNotEmpty() && all { it in Base64UrlCharacters } && !contains('='))) {
            invalidProgrammableBackupMaterial("Invalid programmable backup Base64URL")
        }
        val bytes = try {
            Base64.getUrlDecoder().decode(this)
        } catch (error: IllegalArgumentException) {
            throw ProgrammableBackupMaterialValidationException(cause = error)
        }
        if (!(bytes.isNotEmpty() && bytes.size <= maxBytes && bytes.base64Url() == this)) {
            invalidProgrammableBackupMaterial("Invalid programmable backup Base64URL")
        }
        return bytes
    }

    // Requires a non-empty, even-length string of lowercase hex digits that decodes to at most
    // maxBytes. Uppercase is rejected, since programmableBackupLowerHex writes only lowercase and
    // decode must round-trip. Example: 0aff becomes the bytes 0x0a and 0xff, stored as -1.
    private fun String.decodeLowerHex(maxBytes: Int): ByteArray {
        if (!(isNotEmpty() && length % 2 == 0 && length / 2 <= maxBytes && all { it in LowerHexCharacters })) {
            invalidProgrammableBackupMaterial("Invalid programmable backup hexadecimal field")
        }
        return ByteArray(length / 2) { offset -> substring(offset * 2, offset * 2 + 2).toInt(16).toByte() }
    }

    // These are exact key sets. decode rejects an object with any key missing or any extra key,
    // including the digest fields it never reads.
    private val RootKeys = setOf("schemaVersion", "type", "backupId", "walletRootId", "network", "exportedAtMillis", "artifacts", "contracts")
    private val ArtifactKeys = setOf("artifactId", "templateId", "artifactProfile", "variant", "templateHash", "manifestSha256", "manifestCanonicalJsonBase64Url", "contractPreimageSha256", "contractPreimageCanonicalJsonBase64Url", "redeemScriptSha256", "redeemScriptHex", "contractScriptPublicKeyVersion", "contractScriptPublicKeySha256", "contractScriptPublicKeyHex")
    private val ContractKeys = setOf("contractId", "instanceId", "templateId", "artifactId", "currentOutpoint", "contractAddress", "contractValueSompi", "status", "revision", "updatedAtMillis", "lifecycleStateSha256", "lifecycleStateCanonicalJsonBase64Url", "expectedTransactionId", "recovery", "watchtowerRegistration")
    private val OutpointKeys = setOf("transactionId", "index")
    private val RecoveryKeys = setOf("type", "exportSha256", "exportCanonicalJsonBase64Url")
    // The 64 URL-safe Base64 characters; = is excluded.
    private val Base64UrlCharacters = (('A'..'Z') + ('a'..'z') + ('0'..'9') + setOf('-', '_')).toSet()
    private val LowerHexCharacters = (('0'..'9') + ('a'..'f')).toSet()
}
