/*
 * Checks that a candidate export bundle is already in the native core's canonical form, and that
 * the native preflight report agrees with the in-memory snapshot; it then returns the canonical
 * bytes. The JSON extension helpers read report values with exact types. Every rejection goes
 * through exportFailure, which throws ProgrammableBackupExportException.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.core.NativeAlneMexCore
import org.json.JSONObject

internal object NativeProgrammableBackupExportBundleFinalizer :
    ProgrammableBackupExportBundleFinalizer {

    override fun canonicalizeAndPreflight(
        candidate: ByteArray,
        backupId: String,
        snapshot: ProgrammableBackupMaterialBatch
    ): ByteArray {
        // Bundles must be between 1 byte and 1 MiB (1,048,576 bytes). An empty or larger candidate
        // fails with LIMIT_EXCEEDED before any native call is made.
        if (candidate.isEmpty() || candidate.size > 1024 * 1024) {
            exportFailure(ProgrammableBackupExportFailure.LIMIT_EXCEEDED)
        }
        val canonical = NativeAlneMexCore.canonicalizeProgrammableBackupV1(candidate)
            .toByteArray(Charsets.UTF_8)
        // Canonicalization must leave the bytes unchanged. If the native output differs by any
        // byte, the input was not canonical and the bundle is rejected.
        if (!canonical.contentEquals(candidate)) {
            exportFailure(ProgrammableBackupExportFailure.NATIVE_PREFLIGHT_REJECTED)
        }
        val preflight = JSONObject(NativeAlneMexCore.preflightProgrammableBackupV1(canonical))
        val recoveryExports =
            snapshot.contracts.count { it.recoveryExportCanonicalJson != null }
        val watchtowerRegistrations =
            snapshot.contracts.count { it.watchtowerRegistrationCanonicalJson != null }
        // The key-set comparison runs first and short-circuits, so the strict getters never see a
        // missing key. The report must carry exactly these fourteen keys, and mainnetAllowed must
        // be false. Both the byte length and the SHA-256 hex must match the canonical bytes.
        if (preflight.namesSet() != PreflightKeys ||
            preflight.strictInt("schemaVersion") != 1 ||
            preflight.strictString("type") !=
            "alnemex_programmable_backup_preflight_v1" ||
            preflight.strictString("backupId") != backupId ||
            preflight.strictString("walletRootId") != snapshot.walletRootId ||
            preflight.strictString("network") != snapshot.network.wireValue ||
            preflight.strictInt("artifactCount") != snapshot.artifacts.size ||
            preflight.strictInt("contractCount") != snapshot.contracts.size ||
            preflight.strictInt("recoveryExportCount") != recoveryExports ||
            preflight.strictInt("watchtowerRegistrationCount") !=
            watchtowerRegistrations ||
            !preflight.strictBoolean("allBindingsVerified") ||
            !preflight.strictBoolean("transientServiceStateAbsent") ||
            preflight.strictBoolean("mainnetAllowed") ||
            preflight.strictInt("canonicalByteLength") != canonical.size ||
            preflight.strictString("payloadSha256") !=
            programmableBackupSha256Hex(canonical)
        ) {
            exportFailure(ProgrammableBackupExportFailure.NATIVE_PREFLIGHT_REJECTED)
        }
        return canonical
    }

    private val PreflightKeys = setOf(
        "schemaVersion",
        "type",
        "backupId",
        "walletRootId",
        "network",
        "artifactCount",
        "contractCount",
        "recoveryExportCount",
        "watchtowerRegistrationCount",
        "allBindingsVerified",
        "transientServiceStateAbsent",
        "mainnetAllowed",
        "payloadSha256",
        "canonicalByteLength"
    )
}

internal fun JSONObject.namesSet(): Set<String> = buildSet {
    val iterator = keys()
    while (iterator.hasNext()) add(iterator.next())
}

internal fun JSONObject.strictString(key: String): String {
    return get(key) as? String ?: exportFailure(ProgrammableBackupExportFailure.NATIVE_PREFLIGHT_REJECTED)
}

internal fun JSONObject.strictInt(key: String): Int {
    // The cast accepts only a boxed Int, so a value parsed as a Long, Double or String, such as
    // 1.0, rejects the report instead of being coerced.
    return get(key) as? Int ?: exportFailure(ProgrammableBackupExportFailure.NATIVE_PREFLIGHT_REJECTED)
}

internal fun JSONObject.strictBoolean(key: String): Boolean {
    return get(key) as? Boolean ?: exportFailure(ProgrammableBackupExportFailure.NATIVE_PREFLIGHT_REJECTED)
}

internal fun exportFailure(failure: ProgrammableBackupExportFailure): Nothing {
    throw ProgrammableBackupExportException(failure)
}
