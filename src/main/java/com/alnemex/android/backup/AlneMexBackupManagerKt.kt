/*
 * Provides helpers for backup and restore: writing restored preference values, clearing leftover
 * scratch entries from the cache directory, copying streams, and decrypting AES-GCM backup
 * streams. Scratch entries from other processes are found by name prefix, snapshotted by file
 * attributes, and deleted only if that snapshot still matches just before deletion. The copy and
 * decrypt loops read fixed-size chunks and check for coroutine cancellation before each read and
 * again before the final flush. Decryption holds its cipher and buffers locally and wipes them on
 * every exit path, whether it succeeds, fails or is cancelled.
 */
package com.alnemex.android.backup

import android.content.SharedPreferences
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.UUID
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.modes.GCMBlockCipher
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only cache entries whose names start with one of these prefixes are scanned for orphan cleanup;
 * all other entries are ignored.
 */
internal val ORPHANED_BACKUP_RESTORE_TEMP_PREFIXES =
    listOf(
        "alnemex-encrypted-import-",
        "alnemex-plain-import-",
        "alnemex-restore-",
        "alnemex-encrypted-device-import-",
        "alnemex-plain-device-import-",
        "alnemex-device-restore-",
    )

/**
 * Identifies this process's backup/restore scratch entries so orphan cleanup
 * leaves them in place.
 */
internal val BACKUP_RESTORE_PROCESS_TOKEN = UUID.randomUUID().toString()

internal const val AUTOMATIC_BACKUP_VERIFY_TEMP_PREFIX = "alnemex-automatic-verify-"
internal const val PORTABLE_BACKUP_STREAMING_CHUNK_BYTES = 64 * 1024
internal const val AUTOMATIC_BACKUP_VERIFY_STALE_AFTER_MILLIS = 30L * 60L * 1000L
/**
 * Keys in the chat wallpaper preferences that must be stored as Long even when the JSON parser
 * yields an Int.
 */
private val CHAT_WALLPAPER_LONG_BACKED_PREFERENCE_KEYS = setOf(
    "mutation_revision",
    "mutation_updated_at_millis",
)

/**
 * Writes one JSON-decoded value into the editor by matching its runtime type; the caller owns
 * commit or apply.
 */
internal fun putRestoredSafePreferenceValue(
    editor: SharedPreferences.Editor,
    preferenceName: String,
    key: String,
    value: Any?,
) {
    when (value) {
        // An explicit JSON null removes the key rather than storing anything.
        JSONObject.NULL -> editor.remove(key)
        is String -> editor.putString(key, value)
        is Int -> {
            // Small numbers such as a revision of 7 parse as Int, so these keys are widened to
            // Long and later getLong reads do not fail with a ClassCastException.
            if (
                preferenceName == "alnemex_chat_wallpaper_settings" &&
                key in CHAT_WALLPAPER_LONG_BACKED_PREFERENCE_KEYS
            ) {
                editor.putLong(key, value.toLong())
            } else {
                editor.putInt(key, value)
            }
        }
        is Long -> editor.putLong(key, value)
        is Double -> editor.putFloat(key, value.toFloat())
        is Boolean -> editor.putBoolean(key, value)
        is JSONArray -> {
            // Blank entries are dropped and duplicates collapse, because the result is a set.
            val values = buildSet {
                for (index in 0 until value.length()) {
                    value.optString(index).takeIf(String::isNotBlank)?.let(::add)
                }
            }
            editor.putStringSet(key, values)
        }
        // Any other value type is skipped.
        else -> Unit
    }
}

/**
 * Returns counts, for example a cache holding "alnemex-restore-<token>-a" and another process's
 * "alnemex-plain-import-x" gives scanned 2, activeLeaseRetained 1, and removed 1 once the second
 * is deleted.
 */
internal fun cleanupOrphanedBackupRestoreTemps(
    cacheDir: File,
    currentProcessToken: String = BACKUP_RESTORE_PROCESS_TOKEN,
    deleteTree: (Path, Path, BackupRestoreTempIdentity) -> BackupRestoreTempDeleteResult =
        ::deleteBackupRestoreTempTreeNoFollow,
): BackupRestoreTempCleanupResult {
    // The token is spliced into a file name prefix, so it must not contain separators.
    require(currentProcessToken.isNotBlank() && currentProcessToken.none { it == '/' || it == '\\' }) {
        "Backup restore process token must be a non-empty path component."
    }
    // Normalized once so that parent comparisons below are exact path equality.
    val normalizedCacheRoot = cacheDir.toPath().toAbsolutePath().normalize()
    var discovered = 0
    var removed = 0
    var retained = 0
    var activeLeaseRetained = 0
    // listFiles returns null when the directory cannot be listed; that case scans nothing.
    cacheDir.listFiles()
        .orEmpty()
        .forEach { file ->
            val prefix = ORPHANED_BACKUP_RESTORE_TEMP_PREFIXES
                .firstOrNull { candidatePrefix -> file.name.startsWith(candidatePrefix) }
                ?: return@forEach
            discovered += 1
            // Entries named with this process's token, such as "alnemex-restore-<token>-...", belong
            // to work still running here and are counted as active leases, never deleted.
            if (file.name.startsWith("$prefix$currentProcessToken-")) {
                activeLeaseRetained += 1
                return@forEach
            }
            val candidate = file.toPath().toAbsolutePath().normalize()
            // Anything that does not resolve directly inside the cache root is left alone and
            // counted as retained.
            if (candidate.parent != normalizedCacheRoot) {
                retained += 1
                return@forEach
            }
            // Attributes are read without following links; this snapshot is re-checked inside
            // deleteTree before anything is removed.
            val expectedIdentity = readBackupRestoreTempIdentity(candidate)
            if (expectedIdentity == null) {
                // An unreadable entry is counted as retained only if it still exists; one that
                // vanished meanwhile is not counted.
                if (Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)) retained += 1
                return@forEach
            }
            // Injectable so tests can observe or simulate deletion outcomes.
            val result = deleteTree(normalizedCacheRoot, candidate, expectedIdentity)
            // The removed and failed flags are counted independently.
            if (result.removed) removed += 1
            if (result.failed) retained += 1
        }
    return BackupRestoreTempCleanupResult(
        scanned = discovered,
        removed = removed,
        retained = retained,
        activeLeaseRetained = activeLeaseRetained,
    )
}

internal fun deleteBackupRestoreTempTreeNoFollow(
    normalizedCacheRoot: Path,
    candidatePath: Path,
    expectedIdentity: BackupRestoreTempIdentity,
): BackupRestoreTempDeleteResult {
    // The parent check is repeated because the path may be called with inputs other than those
    // from the scan.
    if (candidatePath.parent != normalizedCacheRoot) return BackupRestoreTempDeleteResult(false, true)
    val currentIdentity = readBackupRestoreTempIdentity(candidatePath)
    // If the entry disappeared since the scan, it is reported as removed.
    if (currentIdentity == null) {
        val remaining = Files.exists(candidatePath, LinkOption.NOFOLLOW_LINKS)
        return BackupRestoreTempDeleteResult(removed = !remaining, failed = remaining)
    }
    // A path whose identity changed since it was scanned is left untouched, so
    // swapping a file for a symlink makes this a no-op rather than redirected IO.
    if (currentIdentity != expectedIdentity) return BackupRestoreTempDeleteResult(false, true)
    val walkFailed = runCatching {
        // walkFileTree does not follow symbolic links by default, so a link is visited as a file
        // and only the link itself is deleted.
        Files.walkFileTree(
            candidatePath,
            object : SimpleFileVisitor<Path>() {
                override fun visitFile(file: Path, attributes: BasicFileAttributes): FileVisitResult {
                    Files.deleteIfExists(file)
                    return FileVisitResult.CONTINUE
                }

                // Rethrowing aborts the walk, and runCatching records it as a failure.
                override fun visitFileFailed(file: Path, error: IOException): FileVisitResult {
                    throw error
                }

                // Runs after all children are deleted, so the directory is empty when removed.
                override fun postVisitDirectory(directory: Path, error: IOException?): FileVisitResult {
                    if (error != null) throw error
                    Files.deleteIfExists(directory)
                    return FileVisitResult.CONTINUE
                }
            },
        )
    }.isFailure
    // Whether the path is still there decides the outcome, whatever the walk reported.
    val remaining = Files.exists(candidatePath, LinkOption.NOFOLLOW_LINKS)
    return BackupRestoreTempDeleteResult(removed = !remaining, failed = walkFailed || remaining)
}

/**
 * Combines fileKey, which may be null where unsupported, with times, size and type; any IO error
 * yields null.
 */
private fun readBackupRestoreTempIdentity(path: Path): BackupRestoreTempIdentity? =
    runCatching {
        val attributes = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        BackupRestoreTempIdentity(
            fileKey = attributes.fileKey(),
            creationTimeMillis = attributes.creationTime().toMillis(),
            lastModifiedTimeMillis = attributes.lastModifiedTime().toMillis(),
            size = attributes.size(),
            isDirectory = attributes.isDirectory,
            isRegularFile = attributes.isRegularFile,
            isSymbolicLink = Files.isSymbolicLink(path),
        )
    }.getOrNull()

/**
 * Removes automatic verification scratch entries from the cache directory.
 * Only entries older than the staleness window are eligible.
 */
internal fun cleanupStaleAutomaticBackupVerificationTemps(
    cacheDir: File,
    nowMillis: Long = System.currentTimeMillis(),
    staleAfterMillis: Long = AUTOMATIC_BACKUP_VERIFY_STALE_AFTER_MILLIS,
): Int {
    require(staleAfterMillis >= 0L) { "Automatic backup verification staleness must not be negative." }
    // With now 10_000_000 and staleness 1_800_000 the cutoff is 8_200_000: a file modified at
    // 8_000_000 is deleted, one at 9_000_000 is kept.
    val deleteOlderThan = nowMillis - staleAfterMillis
    return cacheDir.listFiles()
        .orEmpty()
        .asSequence()
        .filter { file ->
            file.name.startsWith(AUTOMATIC_BACKUP_VERIFY_TEMP_PREFIX) &&
                file.lastModified() in 1..deleteOlderThan
        }
        .count { file ->
            runCatching {
                // Only entries where deletion returned true are counted; exceptions count as not
                // deleted.
                if (file.isDirectory) file.deleteRecursively() else file.delete()
            }.getOrDefault(false)
        }
}

/** Copies in fixed-size chunks, checking for cancellation between reads. */
internal suspend fun copyBackupStreamCooperatively(
    source: InputStream,
    target: OutputStream,
): Long {
    val buffer = ByteArray(PORTABLE_BACKUP_STREAMING_CHUNK_BYTES)
    var copied = 0L
    while (true) {
        // Cancellation is checked before each blocking read, so at most one chunk is written after
        // cancel.
        currentCoroutineContext().ensureActive()
        val read = source.read(buffer)
        if (read < 0) break
        // A zero-length read is retried instead of being treated as end of stream.
        if (read == 0) continue
        target.write(buffer, 0, read)
        copied += read.toLong()
    }
    // A cancel that arrives after the last read still prevents the flush and the returned count.
    currentCoroutineContext().ensureActive()
    target.flush()
    return copied
}

/**
 * Authenticates and decrypts a portable-backup stream in bounded chunks. The
 * local GCM cipher and buffers are always reset before leaving scope; callers
 * remain responsible for zeroing the supplied key material.
 */
internal suspend fun decryptPortableAesGcmStream(
    source: InputStream,
    target: OutputStream,
    keyBytes: ByteArray,
    iv: ByteArray,
    tagBits: Int,
): Long {
    require(keyBytes.isNotEmpty()) { "AES key must not be empty." }
    require(iv.isNotEmpty()) { "AES-GCM IV must not be empty." }
    require(tagBits > 0 && tagBits % Byte.SIZE_BITS == 0) { "AES-GCM tag size must be byte aligned." }
    val cipher = GCMBlockCipher.newInstance(AESEngine.newInstance())
    cipher.init(
        /* forEncryption = */ false,
        AEADParameters(KeyParameter(keyBytes), tagBits, iv),
    )
    val inputBuffer = ByteArray(PORTABLE_BACKUP_STREAMING_CHUNK_BYTES)
    // Room for a chunk plus the tag plus 16 spare bytes; with 128-bit tags that is 65536 + 16 + 16
    // = 65568.
    val outputBuffer = ByteArray(inputBuffer.size + tagBits / Byte.SIZE_BITS + Byte.SIZE_BYTES * 16)
    var plaintextBytes = 0L
    return try {
        while (true) {
            currentCoroutineContext().ensureActive()
            val read = source.read(inputBuffer)
            if (read < 0) break
            if (read == 0) continue
            // Decryption holds back the trailing tag bytes, so update output can exceed the bytes
            // read in this call.
            check(cipher.getUpdateOutputSize(read) <= outputBuffer.size) {
                "AES-GCM streaming output exceeded the bounded buffer."
            }
            // Plaintext written here is not yet authenticated; the tag is verified only in
            // doFinal.
            val written = cipher.processBytes(inputBuffer, 0, read, outputBuffer, 0)
            if (written > 0) {
                target.write(outputBuffer, 0, written)
                plaintextBytes += written.toLong()
            }
        }
        currentCoroutineContext().ensureActive()
        check(cipher.getOutputSize(0) <= outputBuffer.size) {
            "AES-GCM final output exceeded the bounded buffer."
        }
        // Verifies the tag and emits the held-back plaintext; a mismatch throws and skips the
        // flush.
        val written = cipher.doFinal(outputBuffer, 0)
        if (written > 0) {
            target.write(outputBuffer, 0, written)
            plaintextBytes += written.toLong()
        }
        target.flush()
        plaintextBytes
    } finally {
        inputBuffer.fill(0)
        outputBuffer.fill(0)
        cipher.reset()
    }
}

/** Prepared-transaction fields of a contact invite chain. */
private val contactInviteChainPreparedRestoreFields = listOf(
    "preparedTransactionHex",
    "preparedPayloadHex",
    "preparedTotalInputSompi",
    "preparedFeeSompi",
    "preparedOutputAmountSompi",
    "preparedAllowOrphan",
    "preparedTransactionModelJson",
    "preparedTxId",
    "preparedUtxoCount",
    "preparedSenderAddress",
    "preparedSenderScriptPublicKeyHex",
)
