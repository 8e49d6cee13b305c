/*
 * Validates a material snapshot in stages: the Kotlin completeness check, encoding to native JSON,
 * native canonicalization, and a check of the native preflight report against the snapshot.
 * Exceptions from the native calls become ProgrammableBackupMaterialValidationException. Size and
 * report mismatches go through invalidProgrammableBackupMaterial.
 */
package com.alnemex.android.wallet.programmablebackup

import com.alnemex.android.core.NativeAlneMexCore
import org.json.JSONObject

internal object NativeProgrammableBackupMaterialSnapshotPreflight :
    ProgrammableBackupMaterialSnapshotPreflight {

    override fun validate(snapshot: ProgrammableBackupMaterialBatch) {
        ProgrammableBackupMaterialValidation.validateComplete(snapshot)
        val encoded = ProgrammableBackupMaterialNativeJson.encode(snapshot)
        if (encoded.size > MaximumEncodedBytes) {
            invalidProgrammableBackupMaterial("Encoded programmable backup exceeds its limit")
        }
        // The encoded bytes need not already be canonical here; only the canonical output is
        // measured and preflighted.
        val canonical = try {
            NativeAlneMexCore.canonicalizeProgrammableBackupV1(encoded)
        } catch (error: Exception) {
            throw ProgrammableBackupMaterialValidationException(cause = error)
        }.toByteArray(Charsets.UTF_8)
        if (canonical.isEmpty() || canonical.size > MaximumEncodedBytes) {
            invalidProgrammableBackupMaterial("Native canonical output exceeds its limit")
        }
        val preflight = try {
            JSONObject(NativeAlneMexCore.preflightProgrammableBackupV1(canonical))
        } catch (error: Exception) {
            throw ProgrammableBackupMaterialValidationException(cause = error)
        }
        // The opt defaults make a missing key fail: -1 never matches a count or length, false
        // fails the attestations, and true fails mainnetAllowed. Unlike the export finalizer, this
        // check does not require an exact key set and does not compare recovery-export or
        // watchtower counts. The backupId must equal this fixed literal.
        if (preflight.optInt("schemaVersion", -1) != 1 ||
            preflight.optString("type") != "alnemex_programmable_backup_preflight_v1" ||
            preflight.optString("backupId") != "00000000-0000-4000-8000-000000000029" ||
            preflight.optString("walletRootId") != snapshot.walletRootId ||
            preflight.optString("network") != snapshot.network.wireValue ||
            preflight.optInt("artifactCount", -1) != snapshot.artifacts.size ||
            preflight.optInt("contractCount", -1) != snapshot.contracts.size ||
            !preflight.optBoolean("allBindingsVerified", false) ||
            !preflight.optBoolean("transientServiceStateAbsent", false) ||
            preflight.optBoolean("mainnetAllowed", true) ||
            preflight.optInt("canonicalByteLength", -1) != canonical.size ||
            preflight.optString("payloadSha256") != programmableBackupSha256Hex(canonical)
        ) {
            invalidProgrammableBackupMaterial("Native preflight did not attest every binding")
        }
    }

    private const val MaximumEncodedBytes = 1024 * 1024
}
