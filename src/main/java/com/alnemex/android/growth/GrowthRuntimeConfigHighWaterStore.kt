/*
 * Keeps, per evaluation scope, the highest accepted config revision and its 32-byte envelope hash
 * in a small binary file, so that a lower revision, or a different envelope at the same revision,
 * can be refused. The scope fields are hashed into the file name. Both read and advance lock on
 * the file's canonical path, which keeps the read-compare-write in advance whole within this
 * process. A corrupt file is reported and never overwritten.
 */
package com.alnemex.android.growth

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

internal class GrowthRuntimeConfigHighWaterStore(
    private val directory: File
) {
    fun read(context: GrowthRuntimeEvaluationContext): GrowthRuntimeConfigHighWaterRead {
        val file = fileFor(context)
        return synchronized(lockFor(file)) {
            readUnlocked(file)
        }
    }

    fun advance(
        context: GrowthRuntimeEvaluationContext,
        candidate: GrowthRuntimeConfigHighWaterMark
    ): GrowthRuntimeConfigHighWaterAdvance {
        // A non-positive revision, or a hash other than 32 bytes, is refused before any disk
        // access.
        if (candidate.revision <= 0L || candidate.envelopeSha256.size != sha256Bytes) {
            return GrowthRuntimeConfigHighWaterAdvance.PersistenceFailed
        }
        val file = fileFor(context)
        return synchronized(lockFor(file)) {
            when (val current = readUnlocked(file)) {
                // While the file stays corrupt, every advance on this scope returns Corrupt.
                GrowthRuntimeConfigHighWaterRead.Corrupt ->
                    GrowthRuntimeConfigHighWaterAdvance.Corrupt
                GrowthRuntimeConfigHighWaterRead.Missing ->
                    if (writeAtomicallyUnlocked(file, candidate)) {
                        GrowthRuntimeConfigHighWaterAdvance.Accepted
                    } else {
                        GrowthRuntimeConfigHighWaterAdvance.PersistenceFailed
                    }
                is GrowthRuntimeConfigHighWaterRead.Valid ->
                    when {
                        candidate.revision < current.mark.revision ->
                            GrowthRuntimeConfigHighWaterAdvance.Rollback
                        candidate.revision == current.mark.revision &&
                            !candidate.envelopeSha256.contentEquals(current.mark.envelopeSha256) ->
                            GrowthRuntimeConfigHighWaterAdvance.Conflict
                        candidate.revision == current.mark.revision ->
                            GrowthRuntimeConfigHighWaterAdvance.Accepted
                        writeAtomicallyUnlocked(file, candidate) ->
                            GrowthRuntimeConfigHighWaterAdvance.Accepted
                        else -> GrowthRuntimeConfigHighWaterAdvance.PersistenceFailed
                    }
            }
        }
    }

    /**
     * The caller must hold the lock. The layout is a 4-byte header value, a 4-byte format version,
     * an 8-byte revision and a 32-byte hash, 48 bytes in total.
     */
    private fun readUnlocked(file: File): GrowthRuntimeConfigHighWaterRead {
        if (!file.exists()) {
            return GrowthRuntimeConfigHighWaterRead.Missing
        }
        if (!file.isFile) {
            return GrowthRuntimeConfigHighWaterRead.Corrupt
        }
        // Any I/O error, such as a file too short to hold every field, becomes Corrupt.
        return runCatching {
            DataInputStream(BufferedInputStream(FileInputStream(file))).use { input ->
                if (input.readInt() != highWaterMagic || input.readInt() != highWaterFormatVersion) {
                    return GrowthRuntimeConfigHighWaterRead.Corrupt
                }
                val revision = input.readLong()
                if (revision <= 0L) {
                    return GrowthRuntimeConfigHighWaterRead.Corrupt
                }
                val envelopeSha256 = ByteArray(sha256Bytes).also(input::readFully)
                // A trailing byte past the expected 48 also counts as Corrupt.
                if (input.read() != -1) {
                    return GrowthRuntimeConfigHighWaterRead.Corrupt
                }
                GrowthRuntimeConfigHighWaterRead.Valid(
                    GrowthRuntimeConfigHighWaterMark(revision, envelopeSha256)
                )
            }
        }.getOrElse { GrowthRuntimeConfigHighWaterRead.Corrupt }
    }

    private fun writeAtomicallyUnlocked(
        file: File,
        mark: GrowthRuntimeConfigHighWaterMark
    ): Boolean {
        val parent = file.absoluteFile.parentFile ?: return false
        if (!parent.exists() && !parent.mkdirs()) {
            return false
        }
        // The temporary file is created beside the target so the move stays on one file system and
        // can be atomic; a stale leftover is removed first.
        val temporary = File(parent, ".${file.name}.tmp")
        if (temporary.exists() && !temporary.delete()) {
            return false
        }
        val written = runCatching {
            FileOutputStream(temporary).use { output ->
                DataOutputStream(BufferedOutputStream(output)).use { data ->
                    data.writeInt(highWaterMagic)
                    data.writeInt(highWaterFormatVersion)
                    data.writeLong(mark.revision)
                    data.write(mark.envelopeSha256)
                    // Buffered bytes are flushed before syncing, or the sync could persist a
                    // partial record.
                    data.flush()
                    output.fd.sync()
                }
            }
            // The target is swapped only after the new bytes are synced, so a crash leaves either
            // the old mark or the new one.
            Files.move(
                temporary.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
            true
        }.getOrDefault(false)
        if (!written) {
            temporary.delete()
        }
        return written
    }

    internal fun fileFor(context: GrowthRuntimeEvaluationContext): File {
        // The scope fields are joined with newlines and hashed, so each scope gets its own file
        // without raw values in the name.
        val digest = GrowthRuntimeHash.sha256(
            listOf(context.audience, context.environment, context.platform, context.channel)
                .joinToString("\n")
                .toByteArray(Charsets.UTF_8)
        )
        val scope = Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
        return directory.resolve("$defaultFilePrefix-$scope.bin")
    }

    companion object {
        const val defaultFilePrefix = "contact-growth-runtime-config-high-water-v1"
        private const val highWaterMagic = 0x4b424748
        private const val highWaterFormatVersion = 1
        private const val sha256Bytes = 32
        /**
         * These locks are shared by all instances in this process; other processes are not
         * covered.
         */
        private val processLocks = ConcurrentHashMap<String, Any>()

        private fun lockFor(file: File): Any {
            // The canonical path lets different File objects for one file share a lock, with the
            // absolute path as the fallback.
            val path = runCatching { file.canonicalPath }.getOrElse { file.absolutePath }
            return processLocks.computeIfAbsent(path) { Any() }
        }
    }
}
