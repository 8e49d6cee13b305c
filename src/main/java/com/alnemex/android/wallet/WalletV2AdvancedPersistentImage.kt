/*
 * Captures each database named by the persistence gate as one encoded package, restores such
 * packages onto disk, and checks that the files on disk match them. captureRawPreimage builds one
 * participant per name, in DatabaseNames order. restoreAndVerify writes or deletes each
 * participant's files and then calls requireExact, which decodes every package again and compares
 * the lengths and SHA-256 digests of the database and WAL files. Copies taken from bytes() are
 * zeroed after use, and decoded packages are cleared in finally blocks.
 */
package com.alnemex.android.wallet

import android.content.Context
import java.io.File

data class WalletV2AdvancedPersistentImage(val participants: List<WalletV2AdvancedPersistentParticipantImage>) {
    init {
        // Names must equal the gate's list exactly, with the same order and no duplicates or gaps.
        require(participants.map { it.databaseName } == DatabaseNames)
        // Absent participants count as 0 bytes; summing as Long avoids Int overflow. For example,
        // packages of 20 MiB and 10 MiB pass the per-participant cap but total 30 MiB, so the
        // check below rejects them.
        val total = participants.sumOf { it.bytes()?.size?.toLong() ?: 0L }
        require(total <= MaximumTotalBytes)
    }

    fun sha256ByDatabase(): Map<String, String?> = participants.associate { it.databaseName to it.bytes()?.let(::advancedImageSha256) }

    fun clear() = participants.forEach { it.clear() }

    companion object {
        val DatabaseNames: List<String> = WalletV2AdvancedPersistenceGate.DatabaseNames
        const val MaximumDatabaseBytes: Int = 16 * 1024 * 1024
        const val MaximumParticipantBytes: Int = 28 * 1024 * 1024
        const val MaximumTotalBytes: Long = 28L * 1024 * 1024

        fun captureRawPreimage(context: Context): WalletV2AdvancedPersistentImage {
            val appContext = context.applicationContext
            return WalletV2AdvancedPersistentImage(DatabaseNames.map { name ->
                val data = captureStableAdvancedPersistentPackage(appContext.getDatabasePath(name))
                WalletV2AdvancedPersistentParticipantImage(name, data != null, data)
            })
        }

        fun restoreAndVerify(context: Context, image: WalletV2AdvancedPersistentImage) {
            val appContext = context.applicationContext
            image.participants.forEach { part ->
                val database = appContext.getDatabasePath(part.databaseName)
                val wal = File("${database.path}-wal")
                val shm = File("${database.path}-shm")
                val exact = part.bytes()
                if (exact == null) {
                    // A participant with no captured data must end with no WAL, shm or database
                    // file. Each check passes if the delete worked or the file was already gone.
                    listOf(wal, shm, database).forEach { file -> check(file.delete() || !file.exists()) { "wallet_v2_advanced_image_delete_failed" } }
                } else {
                    // exact is a fresh copy from bytes(), so it is zeroed whether decoding
                    // succeeds or throws, and the stored package is left intact.
                    val decoded = try { decodeAdvancedPersistentPackage(exact) } finally { exact.fill(0) }
                    database.parentFile?.let { parent -> require(parent.mkdirs() || parent.isDirectory) }
                    try {
                        // Both sidecars are deleted before the main file is written, so no
                        // leftover WAL or shm from the current files is paired with the restored
                        // database.
                        listOf(shm, wal).forEach { sidecar -> check(sidecar.delete() || !sidecar.exists()) { "wallet_v2_advanced_image_sidecar_delete_failed" } }
                        atomicRestoreAdvancedFile(database, decoded.database)
                        decoded.wal?.let { atomicRestoreAdvancedFile(wal, it) }
                    } finally {
                        decoded.clear()
                    }
                }
                // The parent directory is synced for deleted and restored participants alike.
                syncAdvancedImageDirectory(requireNotNull(database.parentFile))
            }
            // The files are checked against the image only after every participant has been
            // restored.
            requireExact(context, image)
        }

        fun requireExact(context: Context, image: WalletV2AdvancedPersistentImage) {
            val appContext = context.applicationContext
            image.participants.forEach { participant ->
                val database = appContext.getDatabasePath(participant.databaseName)
                val wal = File("${database.path}-wal")
                val shm = File("${database.path}-shm")
                val exact = participant.bytes()
                try {
                    if (exact == null) {
                        require(!database.exists())
                        require(!wal.exists())
                        require(!shm.exists())
                    } else {
                        val decoded = decodeAdvancedPersistentPackage(exact)
                        try {
                            require(database.isFile)
                            require(database.length() == decoded.database.size.toLong())
                            require(advancedImageSha256(database.readBytes()) == advancedImageSha256(decoded.database))
                            val expectedWal = decoded.wal
                            if (expectedWal == null) {
                                // When the package has no WAL, a missing WAL file and a
                                // zero-length one are both accepted.
                                require(!wal.exists() || wal.length() == 0L)
                            } else {
                                require(wal.isFile)
                                require(wal.length() == expectedWal.size.toLong())
                                require(advancedImageSha256(wal.readBytes()) == advancedImageSha256(expectedWal))
                            }
                        } finally {
                            decoded.clear()
                        }
                    }
                } finally {
                    exact?.fill(0)
                }
            }
        }
    }
}
