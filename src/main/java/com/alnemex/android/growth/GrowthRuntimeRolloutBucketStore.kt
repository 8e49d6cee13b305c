/*
 * Stores one rollout bucket in 0..9999 in a small binary file and keeps it in memory for the life
 * of the instance. bucket() first checks the cached value. If it is not set, it takes a lock
 * shared by every instance in the process that uses the same file path. Under that lock it reads
 * the file, or draws a random value and writes it through a temp file and an atomic rename. If the
 * random draw or the write fails, it returns safeFailBucket. The file holds exactly three ints:
 * magic, version and bucket.
 */
package com.alnemex.android.growth

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

class GrowthRuntimeRolloutBucketStore(
    directory: File,
    private val random: GrowthRuntimeBucketRandom = GrowthRuntimeBucketRandom(SecureRandom()::nextInt),
) {
    private val file = directory.resolve(defaultFileName)
    @Volatile
    private var memoryBucket: Int? = null

    fun bucket(): Int {
        // Lock-free fast path; @Volatile makes a value cached by another thread visible here.
        memoryBucket?.let { return it }
        return synchronized(lockFor(file)) {
            // Checks again under the lock, because another thread may have filled the cache while
            // this one waited.
            memoryBucket?.let { return@synchronized it }
            val existing = readBucket()
            if (existing != null) return@synchronized existing.also { memoryBucket = it }
            // An exception or an out-of-range draw, such as 10000 or -1, falls back to
            // safeFailBucket.
            val generated = runCatching { random.nextInt(10000) }
                .getOrNull()
                ?.takeIf { it in 0 until 10000 }
                ?: safeFailBucket
            // A value that could not be saved is replaced by safeFailBucket, and that value is
            // cached for this instance.
            val selected = generated.takeIf(::writeAtomically) ?: safeFailBucket
            selected.also { memoryBucket = it }
        }
    }

    private fun readBucket(): Int? {
        if (!file.isFile) return null
        return runCatching {
            DataInputStream(BufferedInputStream(file.inputStream())).use { input ->
                if (input.readInt() != fileMagic) return null
                if (input.readInt() != fileVersion) return null
                val bucket = input.readInt()
                // Trailing bytes after the third int make the file invalid.
                if (bucket !in 0 until 10000 || input.read() != -1) return null
                bucket
            }
        }.getOrNull()
    }

    private fun writeAtomically(bucket: Int): Boolean {
        val parent = file.absoluteFile.parentFile ?: return false
        if (!parent.exists() && !parent.mkdirs()) return false
        // The temp file sits in the same directory so the rename stays on one filesystem.
        val temporary = File(parent, ".${file.name}.tmp")
        if (temporary.exists() && !temporary.delete()) return false
        val written = runCatching {
            temporary.outputStream().use { stream ->
                DataOutputStream(BufferedOutputStream(stream)).use { output ->
                    output.writeInt(fileMagic)
                    output.writeInt(fileVersion)
                    output.writeInt(bucket)
                    output.flush()
                    // Forces the bytes to disk before the rename makes the file visible.
                    stream.fd.sync()
                }
            }
            // If the atomic move is unsupported or fails, the exception is caught and the result
            // is false.
            Files.move(
                temporary.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
            true
        }.getOrDefault(false)
        if (!written) temporary.delete()
        return written
    }

    companion object {
        const val defaultFileName = "contact-growth-runtime-rollout-bucket-v1.bin"
        const val safeFailBucket = 9999
        private const val fileMagic = 0x4B424742
        private const val fileVersion = 1
        /**
         * One lock object per path; it serialises instances within this process only, not across
         * processes.
         */
        private val processLocks = ConcurrentHashMap<String, Any>()

        private fun lockFor(file: File): Any {
            // Uses the absolute path if canonicalisation throws.
            val key = runCatching { file.canonicalPath }.getOrElse { file.absolutePath }
            return processLocks.computeIfAbsent(key) { Any() }
        }
    }
}
