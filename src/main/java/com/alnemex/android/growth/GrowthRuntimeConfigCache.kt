/*
 * Stores one envelope and its ETag as a small binary file and reads it back. Both directions check
 * the same limits, so a file this class writes can always be read back. The write path builds a
 * temporary sibling file, syncs it and then swaps it into place. A reader therefore sees either
 * the previous file or the complete new one. Any corrupt, truncated or out-of-range file reads as
 * null instead of throwing.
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

internal class GrowthRuntimeConfigCache(
    private val file: File
) {
    /**
     * Returns null when the file is missing, fails any header or length check, or ends early. An
     * early end makes readFully throw EOFException, which runCatching turns into null. The null
     * returns inside use still close the stream, because use and runCatching are inline.
     */
    fun read(): GrowthRuntimeCachedEnvelope? {
        if (!file.isFile) return null
        return runCatching {
            DataInputStream(BufferedInputStream(FileInputStream(file))).use { input ->
                if (input.readInt() != cacheMagic) return null
                if (input.readInt() != cacheFormatVersion) return null
                val etagLength = input.readInt()
                // The length is checked before it is allocated, so a corrupt length such as
                // 2,000,000,000 is rejected and no huge array is created.
                if (etagLength !in 1..maximumEtagBytes) return null
                val etag = ByteArray(etagLength).also(input::readFully).toString(Charsets.UTF_8)
                if (GrowthRuntimeEtag.canonicalOrNull(etag) == null) return null
                val envelopeLength = input.readInt()
                if (envelopeLength !in 1..maximumEnvelopeBytes) return null
                val envelope = ByteArray(envelopeLength).also(input::readFully)
                // Extra bytes after the envelope mean the layout does not match, so the whole file
                // is rejected.
                if (input.read() != -1) return null
                GrowthRuntimeCachedEnvelope(envelope, etag)
            }
        }.getOrNull()
    }

    /**
     * Returns false, and leaves the existing file untouched, when validation, directory creation,
     * writing or the move fails.
     */
    fun writeAtomically(value: GrowthRuntimeCachedEnvelope): Boolean {
        if (value.envelopeBytes.isEmpty() || value.envelopeBytes.size > maximumEnvelopeBytes) {
            return false
        }
        if (GrowthRuntimeEtag.canonicalOrNull(value.etag) == null) return false
        val etagBytes = value.etag.toByteArray(Charsets.UTF_8)
        if (etagBytes.size > maximumEtagBytes) return false
        val parent = file.absoluteFile.parentFile ?: return false
        if (!parent.exists() && !parent.mkdirs()) return false
        // The temporary file sits in the same directory as the target, so the atomic move stays
        // within one file store.
        val temporary = File(parent, ".${file.name}.tmp")
        if (temporary.exists() && !temporary.delete()) return false
        val written = runCatching {
            FileOutputStream(temporary).use { output ->
                DataOutputStream(BufferedOutputStream(output)).use { encoded ->
                    encoded.writeInt(cacheMagic)
                    encoded.writeInt(cacheFormatVersion)
                    encoded.writeInt(etagBytes.size)
                    encoded.write(etagBytes)
                    encoded.writeInt(value.envelopeBytes.size)
                    encoded.write(value.envelopeBytes)
                    encoded.flush()
                    // Syncing before the move makes the bytes durable before the rename exposes
                    // them under the real name.
                    output.fd.sync()
                }
            }
            // If the file system cannot move atomically, this throws and the write reports false.
            Files.move(
                temporary.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
            true
        }.getOrDefault(false)
        // On failure the partial temporary file is removed so it cannot be mistaken for valid
        // data.
        if (!written) temporary.delete()
        return written
    }

    /**
     * Returns true when no file remains, whether it was absent already or has just been deleted.
     */
    fun clear(): Boolean = !file.exists() || file.delete()

    companion object {
        // File layout: magic, format version, etag length + bytes, envelope length + bytes.
        private const val cacheMagic = 0x4B424752
        private const val cacheFormatVersion = 1
        private const val maximumEtagBytes = 52
        private const val maximumEnvelopeBytes = 64 * 1024

        const val defaultFileName = "contact-growth-runtime-config-lkg-v1.bin"
    }
}
