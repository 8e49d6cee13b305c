/*
 * Holds the wallet identity that a restore crash journal is bound to and round-trips it through
 * JSON. fromJson accepts exactly four keys and then runs validated, which throws
 * AlneMexBackupException("backup_restore_journal_corrupt") on any mismatch. toJson writes those
 * same four keys back.
 */
package com.alnemex.android.backup

import java.util.Locale
import java.util.UUID
import org.json.JSONObject

data class AlneMexRestoreCrashWalletBinding(
    val ownerAddress: String,
    val walletRootId: String,
    val network: String,
    val walletRevision: Long,
) {
    fun validated(): AlneMexRestoreCrashWalletBinding {
        // The address must already equal its canonicalJournalValue form, because the check below
        // compares the two; a value that canonicalizes differently is rejected.
        val address = ownerAddress.canonicalJournalValue()
        // Parsing and re-printing the UUID gives its lowercase form, so an uppercase walletRootId
        // parses but then fails the equality check below; an unparsable one is thrown as corrupt
        // here.
        val root = runCatching { UUID.fromString(walletRootId).toString().lowercase(Locale.US) }
            .getOrElse { throw AlneMexBackupException("backup_restore_journal_corrupt", it) }
        if (address.isEmpty() ||
            address != ownerAddress ||
            address.length > 160 ||
            root != walletRootId ||
            network !in setOf("mainnet", "testnet") ||
            walletRevision <= 0L
        ) {
            throw AlneMexBackupException("backup_restore_journal_corrupt")
        }
        return this
    }

    fun toJson(): JSONObject = JSONObject()
        .put("ownerAddress", ownerAddress)
        .put("walletRootId", walletRootId)
        .put("network", network)
        .put("walletRevision", walletRevision)

    companion object {
        fun fromJson(raw: JSONObject): AlneMexRestoreCrashWalletBinding {
            // The key set must match exactly, so a journal with a missing or extra key is rejected
            // before any field is read.
            if (raw.keys().asSequence().toSet() != setOf("ownerAddress", "walletRootId", "network", "walletRevision")) {
                throw AlneMexBackupException("backup_restore_journal_corrupt")
            }
            return AlneMexRestoreCrashWalletBinding(
                ownerAddress = raw.optString("ownerAddress"),
                walletRootId = raw.optString("walletRootId"),
                network = raw.optString("network"),
                walletRevision = raw.optLong("walletRevision", -1L),
            ).validated()
        }
    }
}
