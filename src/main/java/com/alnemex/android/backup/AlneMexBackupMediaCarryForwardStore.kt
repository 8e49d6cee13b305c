/*
 * Keeps app-private, content-addressed copies of backup media so a later snapshot can reuse an
 * asset once its source file is no longer readable. Each resolveOrCapture call maps a binding
 * (owner, source table, semantic key, role) to a stored file named by its SHA-256 and extension.
 * New bytes are written through a synced staging file and a rename. The entries map is loaded from
 * index.json once, at construction, and every call shares it, while activeKeys records which
 * bindings this instance has touched. finishSnapshot runs after those calls: it prunes this
 * owner's untouched bindings, rewrites the index and deletes unreferenced asset files, with
 * failures raised as AlneMexBackupException carrying a fixed code.
 */
package com.alnemex.android.backup

import android.content.Context
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The two callbacks run right after an asset or the index has been published and do nothing by
 * default; an exception thrown from one propagates out of the publishing method.
 */
internal class AlneMexBackupMediaCarryForwardStore(
    context: Context,
    ownerAddress: String?,
    private val afterAssetPublishForTesting: (File) -> Unit = {},
    private val afterIndexPublishForTesting: (File) -> Unit = {},
) {
    private val root = File(
        context.applicationContext.filesDir,
        rootDirectoryName,
    )
    private val assetsDir = File(root, assetsDirectoryName)
    private val indexFile = File(root, indexFileName)
    // Normalized so differently written addresses share bindings: "  Abc " becomes "abc", and a
    // null or blank address becomes the noOwner sentinel.
    private val owner = ownerAddress
        ?.trim()
        ?.lowercase(Locale.US)
        ?.takeIf(String::isNotEmpty)
        ?: noOwner
    // Loading runs in the constructor, so an unreadable or invalid index makes construction itself
    // throw; entries are keyed by indexKey, one entry per binding.
    private val entries = loadIndex()
        .associateBy(CarryEntry::indexKey)
        .toMutableMap()
    // finishSnapshot never clears this set, so keys from every earlier call on the same instance
    // stay active.
    private val activeKeys = linkedSetOf<String>()

    /**
     * Captures a readable candidate into the content-addressed store (named by its
     * SHA-256) and records it for this binding. Without a readable candidate, the
     * asset previously captured for the binding is verified and returned, or null
     * when none exists.
     */
    fun resolveOrCapture(
        sourceTable: String,
        semanticKey: String,
        role: String,
        expectedIdentity: String,
        candidate: File?,
    ): File? {
        val binding = CarryBinding(
            owner = owner,
            sourceTable = sourceTable,
            semanticKey = semanticKey,
            role = role,
        )
        val key = binding.indexKey()
        // Marked active before any check, so a binding whose call later throws still counts as
        // touched and survives pruning.
        activeKeys += key

        // Missing, non-file, unreadable or zero-length candidates fall through to the previously
        // captured asset.
        val validSource = candidate?.takeIf(::isReadableCarryAsset)
        val existing = entries[key]
        if (validSource != null) {
            val digest = sha256Hex(validSource)
            val sizeBytes = validSource.length()
            // Only an original whose identity is unchanged but whose bytes differ is a conflict;
            // thumbnails, or a binding whose identity changed, are simply recaptured and replace
            // the entry.
            if (
                existing != null &&
                existing.expectedIdentity == expectedIdentity &&
                role == "original" &&
                (
                    !existing.sha256Hex.equals(digest, ignoreCase = true) ||
                        existing.sizeBytes != sizeBytes
                    )
            ) {
                throw AlneMexBackupException("backup_media_carry_forward_binding_conflict")
            }
            // "clip.MP4" gives "mp4"; a name without an extension, or one longer than eight
            // characters such as "webmanifest", gives "bin".
            val extension = validSource.extension
                .trim()
                .lowercase(Locale.US)
                .let { if (validExtension.matches(it)) it else "bin" }
            // Identical bytes with the same extension share one stored file across bindings;
            // identical bytes with different extensions are stored twice.
            val fileName = "$digest.$extension"
            val target = safeAsset(fileName)
            // An existing file is reused only after its size and hash are rechecked; a damaged one
            // is overwritten from the source.
            if (!target.exists()) {
                copyAtomically(validSource, target, sizeBytes, digest)
            } else if (!isValidAsset(target, sizeBytes, digest)) {
                copyAtomically(validSource, target, sizeBytes, digest)
            }
            // The new entry lives only in memory until finishSnapshot writes the index.
            entries[key] = CarryEntry(
                owner = owner,
                sourceTable = sourceTable,
                semanticKey = semanticKey,
                role = role,
                expectedIdentity = expectedIdentity,
                fileName = fileName,
                sizeBytes = sizeBytes,
                sha256Hex = digest,
            )
            return target
        }
        if (existing == null) return null
        // Without a readable source, a changed identity cannot be served from the old asset, so
        // the call throws instead of returning stale content.
        if (existing.expectedIdentity != expectedIdentity) {
            throw AlneMexBackupException("backup_media_carry_forward_identity_conflict")
        }
        val target = safeAsset(existing.fileName)
        // The whole stored file is re-hashed on every fallback, so on-disk damage surfaces as
        // asset_corrupt.
        requireValidAsset(target, existing.sizeBytes, existing.sha256Hex)
        return target
    }

    /**
     * Drops this owner's bindings that were not touched during the snapshot,
     * publishes the index, then deletes asset files no entry references.
     */
    fun finishSnapshot() {
        // Other owners' bindings are always kept, so one store can hold several owners; only this
        // owner's bindings that went unresolved on this instance are dropped.
        entries.entries.removeAll { (key, entry) ->
            entry.owner == owner && key !in activeKeys
        }

        ensureRootDirectory()
        // Sorting by indexKey makes the same set of entries serialize to the same JSON.
        val index = JSONObject()
            .put("version", formatVersion)
            .put("entries", JSONArray(entries.values.sortedBy(CarryEntry::indexKey).map(CarryEntry::toJson)))
        // The staging file sits beside the index so the rename stays on one filesystem; after a
        // successful move the delete in finally finds nothing, and after a failure it removes the
        // partial file.
        val staging = File(root, ".index.json.${UUID.randomUUID()}.tmp")
        try {
            FileOutputStream(staging).use { output ->
                output.write(index.toString().toByteArray(Charsets.UTF_8))
                // Contents are synced before the rename, so a crash cannot publish a truncated
                // index.
                output.fd.sync()
            }
            replaceAtomically(staging, indexFile, "backup_media_carry_forward_index_write_failed")
            afterIndexPublishForTesting(indexFile)
        } finally {
            staging.delete()
        }

        // Cleanup happens only after the index is published, so an interruption leaves extra files
        // rather than an index that points at deleted assets; names referenced by other owners'
        // entries are kept too.
        val referenced = entries.values.mapTo(linkedSetOf(), CarryEntry::fileName)
        var removedAssets = false
        // Leftover staging files from copyAtomically are never referenced, so they are removed
        // here as well.
        assetsDir.listFiles().orEmpty().forEach { asset ->
            // Only plain files are removed; directories are left untouched.
            if (asset.isFile && asset.name !in referenced) {
                // A delete that fails only because the file has already vanished is not treated as
                // an error.
                if (!asset.delete() && asset.exists()) {
                    throw AlneMexBackupException("backup_media_carry_forward_cleanup_failed")
                }
                removedAssets = true
            }
        }
        // Syncs the directory so the deletions are durable; skipped when nothing was removed.
        if (removedAssets) fsyncDirectory(assetsDir)
    }

    // A missing file means an empty store; a wrong version, a missing array, a non-object element,
    // invalid fields, an unsafe file name or duplicate keys all throw index_invalid.
    private fun loadIndex(): List<CarryEntry> {
        if (!indexFile.exists()) return emptyList()
        return try {
            val index = JSONObject(indexFile.readText())
            if (index.optInt("version", -1) != formatVersion) {
                throw AlneMexBackupException("backup_media_carry_forward_index_invalid")
            }
            val array = index.optJSONArray("entries")
                ?: throw AlneMexBackupException("backup_media_carry_forward_index_invalid")
            buildList(array.length()) {
                for (position in 0 until array.length()) {
                    val raw = array.optJSONObject(position)
                        ?: throw AlneMexBackupException("backup_media_carry_forward_index_invalid")
                    val entry = CarryEntry.fromJson(raw)
                    // Called only for its check, which throws when the name would resolve outside
                    // the assets directory.
                    safeAsset(entry.fileName)
                    add(entry)
                }
            }.also { loaded ->
                if (loaded.map(CarryEntry::indexKey).distinct().size != loaded.size) {
                    throw AlneMexBackupException("backup_media_carry_forward_index_invalid")
                }
            }
        } catch (error: AlneMexBackupException) {
            // Rethrown unchanged so its specific code is kept; any other failure, such as a JSON
            // parse error, is wrapped as index_invalid.
            throw error
        } catch (error: Throwable) {
            throw AlneMexBackupException("backup_media_carry_forward_index_invalid", error)
        }
    }

    private fun safeAsset(fileName: String): File {
        if (!validAssetName.matches(fileName)) {
            throw AlneMexBackupException("backup_media_carry_forward_index_invalid")
        }
        // Canonical paths resolve symbolic links, so a link pointing out of the assets directory
        // fails the parent comparison below.
        val resolved = File(assetsDir, fileName).canonicalFile
        if (resolved.parentFile != assetsDir.canonicalFile) {
            throw AlneMexBackupException("backup_media_carry_forward_index_invalid")
        }
        return resolved
    }

    private fun isReadableCarryAsset(file: File): Boolean =
        file.isFile && file.canRead() && file.length() > 0L

    private fun isValidAsset(file: File, sizeBytes: Long, expectedSha256: String): Boolean =
        isReadableCarryAsset(file) &&
            file.length() == sizeBytes &&
            sha256Hex(file).equals(expectedSha256, ignoreCase = true)

    private fun requireValidAsset(file: File, sizeBytes: Long, expectedSha256: String) {
        if (!isValidAsset(file, sizeBytes, expectedSha256)) {
            throw AlneMexBackupException("backup_media_carry_forward_asset_corrupt")
        }
    }

    private fun copyAtomically(
        source: File,
        target: File,
        sizeBytes: Long,
        expectedSha256: String,
    ) {
        ensureAssetsDirectory()
        // The leading dot and .tmp suffix keep the staging name from matching validAssetName.
        val staging = File(assetsDir, ".${target.name}.${UUID.randomUUID()}.tmp")
        try {
            source.inputStream().use { input ->
                staging.outputStream().use { output ->
                    input.copyTo(output)
                    output.fd.sync()
                }
            }
            // Re-verifying the copy against the digest taken earlier means a source that changed
            // between hashing and copying fails as asset_corrupt instead of publishing bytes that
            // don't match their name.
            requireValidAsset(staging, sizeBytes, expectedSha256)
            replaceAtomically(staging, target, "backup_media_carry_forward_write_failed")
            afterAssetPublishForTesting(target)
        } finally {
            staging.delete()
        }
    }

    // Tries an atomic replacing move and, if the filesystem rejects it, a plain replacing move; if
    // both fail it throws failureCode, and otherwise it syncs the file and then its directory so
    // that the rename itself is durable.
    private fun replaceAtomically(staging: File, target: File, failureCode: String) {
        val replaced = runCatching {
            Files.move(
                staging.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
            true
        }.getOrElse {
            runCatching {
                Files.move(
                    staging.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
                true
            }.getOrDefault(false)
        }
        if (!replaced) throw AlneMexBackupException(failureCode)
        fsyncFile(target, failureCode)
        fsyncDirectory(target.parentFile ?: error("Required value was null."), failureCode)
    }

    private fun ensureRootDirectory() {
        // The root's parent is the app's files directory, which is assumed to exist already.
        val files = root.parentFile ?: error("Required value was null.")
        ensureDirectory(root, files)
    }

    private fun ensureAssetsDirectory() {
        ensureRootDirectory()
        ensureDirectory(assetsDir, root)
    }

    // Creates one level with mkdir and fails when a non-directory occupies the path or creation
    // fails; it then syncs the parent so the new directory entry is durable.
    private fun ensureDirectory(directory: File, parent: File) {
        if (directory.isDirectory) return
        if (directory.exists() || !directory.mkdir() || !directory.isDirectory) {
            throw AlneMexBackupException("backup_media_carry_forward_unavailable")
        }
        fsyncDirectory(parent)
    }

    private fun fsyncFile(file: File, failureCode: String) {
        try {
            // Reopens the published file to sync it through a fresh descriptor; any failure is
            // reported under the caller's code.
            RandomAccessFile(file, "rw").use { it.fd.sync() }
        } catch (error: Exception) {
            throw AlneMexBackupException(failureCode, error)
        }
    }

    private fun fsyncDirectory(
        directory: File,
        failureCode: String = "backup_media_carry_forward_fsync_failed",
    ) {
        val descriptor = try {
            // Directories are opened with the platform's Os calls, since java.io streams cannot
            // open a directory for syncing.
            Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
        } catch (error: Exception) {
            throw AlneMexBackupException(failureCode, error)
        }
        try {
            Os.fsync(descriptor)
        } catch (error: Exception) {
            throw AlneMexBackupException(failureCode, error)
        } finally {
            // Closed in finally, so the descriptor is released even when fsync throws.
            Os.close(descriptor)
        }
    }

    // Streams the file in buffer-sized chunks; Java's formatter prints a negative Byte as its
    // unsigned value, so each byte becomes two lowercase hex digits and the result has 64
    // characters.
    private fun sha256Hex(file: File): String {
        val digester = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digester.update(buffer, 0, read)
            }
        }
        return digester.digest().joinToString("") { byte -> "%02x".format(byte) }
    }

    private data class CarryBinding(
        val owner: String,
        val sourceTable: String,
        val semanticKey: String,
        val role: String,
    ) {
        /**
         * Fields are joined with the U+001F unit separator, so ordinary punctuation inside a field
         * cannot make two different bindings produce the same key.
         */
        fun indexKey(): String = listOf(owner, sourceTable, semanticKey, role).joinToString("\u001f")
    }

    private data class CarryEntry(
        val owner: String,
        val sourceTable: String,
        val semanticKey: String,
        val role: String,
        val expectedIdentity: String,
        val fileName: String,
        val sizeBytes: Long,
        val sha256Hex: String,
    ) {
        /**
         * Built through CarryBinding, so keys of entries loaded from disk match keys computed for
         * fresh calls.
         */
        fun indexKey(): String = CarryBinding(owner, sourceTable, semanticKey, role).indexKey()

        fun toJson(): JSONObject = JSONObject()
            .put("owner", owner)
            .put("sourceTable", sourceTable)
            .put("semanticKey", semanticKey)
            .put("role", role)
            .put("expectedIdentity", expectedIdentity)
            .put("fileName", fileName)
            .put("sizeBytes", sizeBytes)
            .put("sha256Hex", sha256Hex)

        companion object {
            // Missing fields read as empty strings or -1 and fail the checks below; the hash is
            // lowercased before matching, but fileName is not, so an uppercase name is rejected.
            fun fromJson(raw: JSONObject): CarryEntry {
                val owner = raw.optString("owner").trim()
                val sourceTable = raw.optString("sourceTable").trim()
                val semanticKey = raw.optString("semanticKey").trim()
                val role = raw.optString("role").trim()
                val expectedIdentity = raw.optString("expectedIdentity").trim()
                val fileName = raw.optString("fileName").trim()
                val sizeBytes = raw.optLong("sizeBytes", -1L)
                val sha256Hex = raw.optString("sha256Hex").trim().lowercase(Locale.US)
                if (
                    owner.isEmpty() ||
                    sourceTable !in validSourceTables ||
                    semanticKey.isEmpty() ||
                    semanticKey.length > maxSemanticKeyLength ||
                    role !in validRoles ||
                    !validExpectedIdentity.matches(expectedIdentity) ||
                    !validAssetName.matches(fileName) ||
                    sizeBytes <= 0L ||
                    !validSha256.matches(sha256Hex)
                ) {
                    throw AlneMexBackupException("backup_media_carry_forward_index_invalid")
                }
                return CarryEntry(
                    owner = owner,
                    sourceTable = sourceTable,
                    semanticKey = semanticKey,
                    role = role,
                    expectedIdentity = expectedIdentity,
                    fileName = fileName,
                    sizeBytes = sizeBytes,
                    sha256Hex = sha256Hex,
                )
            }
        }
    }

    private companion object {
        private const val formatVersion = 1
        private const val rootDirectoryName = "alnemex_backup_media_v1"
        private const val assetsDirectoryName = "assets"
        private const val indexFileName = "index.json"
        /**
         * Sentinel owner used when the constructor receives no usable address.
         */
        private const val noOwner = "__no_owner__"
        private const val maxSemanticKeyLength = 2048
        /**
         * Allowed table and role values are enforced only when an index is loaded.
         */
        private val validSourceTables = setOf("messages", "group_messages", "fast_attachments")
        private val validRoles = setOf("original", "thumbnail")
        private val validExtension = Regex("^[a-z0-9]{1,8}$")
        private val validSha256 = Regex("^[a-f0-9]{64}$")
        /**
         * An identity is a lowercase tag, a colon and 64 hex digits.
         */
        private val validExpectedIdentity = Regex("^[a-z0-9_-]+:[a-f0-9]{64}$")
        private val validAssetName = Regex("^[a-f0-9]{64}\\.[a-z0-9]{1,8}$")
    }
}
