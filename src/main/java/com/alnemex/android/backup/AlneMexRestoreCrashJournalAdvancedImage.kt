package com.alnemex.android.backup

import com.alnemex.android.wallet.WalletV2AdvancedPersistentImage
import com.alnemex.android.wallet.WalletV2AdvancedPersistentParticipantImage
import org.json.JSONArray
import org.json.JSONObject

internal fun WalletV2AdvancedPersistentImage.toRestoreJournalJson(): JSONObject =
    JSONObject()
        .put("schemaVersion", 1)
        .put(
            "participants",
            JSONArray().apply {
                this@toRestoreJournalJson.participants.forEach { participant ->
                    val bytes = participant.bytes()
                    try {
                        put(
                            JSONObject()
                                .put("databaseName", participant.databaseName)
                                .put("existedBeforeRestore", participant.existedBeforeRestore)
                                .put("sizeBytes", bytes?.size ?: 0)
                                .put("sha256", bytes?.let(::journalSha256) ?: JSONObject.NULL)
                                .put("data", bytes?.toJournalBase64() ?: JSONObject.NULL),
                        )
                    } finally {
                        // The array from bytes() is wiped after it is encoded, even if building
                        // the entry throws.
                        bytes?.fill(0)
                    }
                }
            },
        )

internal fun JSONObject.toWalletV2AdvancedPersistentImage(): WalletV2AdvancedPersistentImage {
    val keys = keys().asSequence().toSet()
    // Only these exact two keys are accepted, so extra or missing keys count as corruption.
    if (keys != setOf("schemaVersion", "participants") || optInt("schemaVersion", -1) != 1) {
        throw AlneMexBackupException("backup_restore_journal_corrupt")
    }
    val participants = optJSONArray("participants")
        ?: throw AlneMexBackupException("backup_restore_journal_corrupt")
    val participantImages = buildList(participants.length()) {
        for (index in 0 until participants.length()) {
            val item = participants.optJSONObject(index)
                ?: throw AlneMexBackupException("backup_restore_journal_corrupt")
            val itemKeys = item.keys().asSequence().toSet()
            if (
                itemKeys != setOf(
                    "databaseName",
                    "existedBeforeRestore",
                    "sizeBytes",
                    "sha256",
                    "data",
                )
            ) {
                throw AlneMexBackupException("backup_restore_journal_corrupt")
            }
            // A string such as "true" is rejected, because only a real JSON boolean passes.
            val existed = item.opt("existedBeforeRestore") as? Boolean
                ?: throw AlneMexBackupException("backup_restore_journal_corrupt")
            // When the value is absent or not numeric this gives -1, which never equals a decoded
            // size.
            val sizeBytes = item.optInt("sizeBytes", -1)
            val bytes = if (existed) {
                val encoded = item.opt("data") as? String
                    ?: throw AlneMexBackupException("backup_restore_journal_corrupt")
                val decoded = encoded.fromJournalBase64(29360128)
                val expectedSha = item.opt("sha256") as? String
                    ?: throw AlneMexBackupException("backup_restore_journal_corrupt")
                // Size and hash must both match the decoded data, and the buffer is wiped before
                // the throw.
                if (
                    decoded.size != sizeBytes ||
                    journalSha256(decoded) != expectedSha
                ) {
                    decoded.fill(0)
                    throw AlneMexBackupException("backup_restore_journal_corrupt")
                }
                decoded
            } else {
                // A participant that did not exist must have size 0 and JSON null for sha256 and
                // data.
                if (
                    sizeBytes != 0 ||
                    !item.isNull("sha256") ||
                    !item.isNull("data")
                ) {
                    throw AlneMexBackupException("backup_restore_journal_corrupt")
                }
                null
            }
            add(
                WalletV2AdvancedPersistentParticipantImage(
                    item.optString("databaseName"),
                    existed,
                    bytes,
                ),
            )
        }
    }
    // Constructor failures are reported as journal corruption, with the cause kept.
    return runCatching { WalletV2AdvancedPersistentImage(participantImages) }
        .getOrElse { throw AlneMexBackupException("backup_restore_journal_corrupt", it) }
}
