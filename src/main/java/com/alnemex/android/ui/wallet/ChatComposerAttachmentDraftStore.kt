/*
 * Keeps composer attachment drafts in one directory per draft under app files storage, holding the
 * copied source, edited and voice files plus an encrypted manifest. File writes go to a .part
 * file, are fsynced, renamed over the target, and the directory is fsynced, so a crash leaves
 * either the old file or the new one. Every path is resolved canonically and must sit directly
 * inside a draft directory named by a lowercase UUID. persist and delete share one process-wide
 * lock and a bounded set of deleted ids, so a late persist cannot bring back a deleted draft.
 * Restore removes stale directories, then decrypts the manifests, filters them by wallet
 * provenance and rebuilds paths and URIs from the validated files.
 */
package com.alnemex.android.ui.wallet

import android.system.Os
import android.system.OsConstants
import java.io.File
import org.json.JSONObject
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Locale

private const val composerDraftManifestSchema = "alnemex-composer-attachment-draft-v1"

private const val composerDraftManifestVersion = 1

private const val composerDraftManifestName = "manifest.enc"

private const val composerDraftRootName = "alnemex-composer-drafts-v1"

private const val composerDraftCleanupScanLimit = 160

/**
 * 1 shl 20 = 1,048,576 bytes, the same bound atomicReplace puts on sealed manifests.
 */
private const val composerDraftMaxManifestBytes = 1 shl 20

private const val composerDraftCipherSchema = "alnemex-composer-attachment-draft-sealed-v1"

private const val composerDraftKeyAlias = "alnemex_composer_attachment_draft_v1"

private const val composerDraftCipherTransformation = "AES/GCM/NoPadding"

/**
 * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, the age limit cleanupExpired compares against.
 */
private const val composerDraftTtlMillis = 7L * 24L * 60L * 60L * 1_000L

private const val composerDraftMaxRestoredItems = 100

/**
 * 268,435,456 bytes = 256 MiB, the voice source limit in adoptVoiceCopy.
 */
private const val composerDraftMaxVoiceBytes = 268_435_456L

/**
 * 4,294,967,296 bytes = 4 GiB, the per-file limit enforced while copying and when restoring.
 */
private const val composerDraftMaxItemBytes = 4_294_967_296L

/**
 * Only the lowercase hyphenated UUID form matches, so uppercase ids and path-like ids such as
 * "../x" are rejected.
 */
private val composerDraftIdRegex =
    Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

internal val composerDraftKeyLock = Any()

/**
 * Top-level, so it serializes persist and delete across every store instance; callers create a
 * fresh store per call.
 */
private val composerDraftManifestIoLock = Any()

/**
 * Insertion-ordered, so trimming in delete removes the oldest ids first.
 */
private val composerDraftDeletedIds = LinkedHashSet<String>()

private const val composerDraftDeletedIdLimit = 512

/**
 * org.json treats a missing key as null, and optString yields "" for it, so absent, null and blank
 * values all become null.
 */
internal fun JSONObject.optNullableString(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

/**
 * Absent or JSON-null keys give null; any other value goes through optLong.
 */
internal fun JSONObject.optNullableLong(key: String): Long? =
    if (isNull(key)) null else optLong(key)

internal fun JSONObject.optNullableDouble(key: String): Double? =
    if (isNull(key)) null else optDouble(key)

/**
 * Throws IllegalArgumentException, which every public entry point relies on before building a
 * path.
 */
internal fun requireDraftId(value: String) {
    require(composerDraftIdRegex.matches(value))
}

/**
 * Recurses depth-first and ignores failed deletes; the final delete of root fails if any child
 * remained. If canonicalization fails, nothing is removed.
 */
private fun deleteDirectory(directory: File) {
    val root = runCatching { directory.canonicalFile }.getOrNull() ?: return
    root.listFiles().orEmpty().forEach { child ->
        if (child.isDirectory) {
            deleteDirectory(child)
        } else {
            child.delete()
        }
    }
    root.delete()
}

class ChatComposerAttachmentDraftStore(context: Context) {
    private val appContext = context.applicationContext
    private val root: File

    init {
        val directory = File(appContext.filesDir, "alnemex-composer-drafts-v1")
        if (!directory.exists()) directory.mkdirs()
        require(directory.isDirectory)
        // Stored canonical, so the parentFile equality checks elsewhere compare canonical forms.
        root = directory.canonicalFile
    }

    /**
     * seal and open both receive a draft id. Restore passes the directory name, so a manifest is
     * only opened under the id of the directory it sits in.
     */
    private val cipher = ChatComposerDraftManifestCipher()

    fun copySource(
        draftId: String,
        uri: Uri,
        extension: String,
    ): ChatComposerPrivateSource {
        requireDraftId(draftId)
        // Only content: URIs are accepted.
        require(uri.scheme.equals(ContentResolver.SCHEME_CONTENT, ignoreCase = true))
        val directory = draftDirectory(draftId)
        if (!directory.exists()) directory.mkdirs()
        require(directory.isDirectory)
        // Reduced to at most 12 lowercase letters or digits: "JPEG" becomes "jpeg", "tar.gz"
        // becomes "targz", and an empty result becomes "bin".
        val safeExtension = extension.lowercase(Locale.US)
            .filter { it.isLetterOrDigit() }
            .take(12)
            .ifEmpty { "bin" }
        val destination = confinedFile(directory, "source.$safeExtension")
        // No replace flag, so a second copy into a draft that already has this source file fails
        // the require. An unreadable URI throws, and the .part file is removed.
        atomicWrite(destination) { output ->
            appContext.contentResolver.openInputStream(uri)?.use { input ->
                copyBounded(input, output)
            } ?: error("composer_draft_source_unreadable")
        }
        return ChatComposerPrivateSource(destination, contentUri(destination))
    }

    fun adoptEditedCopy(draftId: String, source: File, extension: String): ChatComposerPrivateSource {
        requireDraftId(draftId)
        // Lengths must fall in 1 to 4 GiB, matching copyBounded's limit.
        require(source.isFile && source.length() in 1..4_294_967_296L)
        val directory = draftDirectory(draftId)
        if (!directory.exists()) directory.mkdirs()
        require(directory.isDirectory)
        val safeExtension = extension.lowercase(Locale.US)
            .filter { it.isLetterOrDigit() }
            .take(12)
            .ifEmpty { "bin" }
        val destination = confinedFile(directory, "edited-1.$safeExtension")
        // The new copy replaces any earlier edited copy for this draft only once it is durable.
        atomicWrite(destination, replaceExisting = true) { output -> source.inputStream().use { input -> copyBounded(input, output) } }
        return ChatComposerPrivateSource(destination, contentUri(destination))
    }

    fun adoptVoiceCopy(draftId: String, source: File): ChatComposerPrivateSource {
        requireDraftId(draftId)
        require(
            source.isFile && source.length() in 1..268_435_456L,
        )
        val directory = draftDirectory(draftId)
        if (!directory.exists()) directory.mkdirs()
        require(directory.isDirectory)
        // Fixed name: deleteVoiceCopy only accepts this exact file.
        val destination = confinedFile(directory, "voice-1.m4a")
        atomicWrite(destination, replaceExisting = true) { output -> source.inputStream().use { input -> copyBounded(input, output) } }
        return ChatComposerPrivateSource(destination, contentUri(destination))
    }

    fun persist(draft: ChatComposerAttachmentDraft, dispatchUploadId: String? = draft.dispatchUploadId) {
        requireDraftId(draft.id)
        synchronized(composerDraftManifestIoLock) {
            // A draft deleted meanwhile must not be written back.
            if (draft.id in composerDraftDeletedIds) return
            val directory = draftDirectory(draft.id)
            if (!directory.exists()) directory.mkdirs()
            require(directory.isDirectory)
            val manifest = confinedFile(directory, "manifest.enc")
            // An unreadable or undecodable manifest is treated as absent and gets overwritten.
            val existing = if (manifest.isFile) {
                runCatching {
                    ChatComposerAttachmentDraftManifestCodec.decode(
                        String(cipher.open(draft.id, manifest.readBytes()), Charsets.UTF_8),
                    )
                }.getOrNull()
            } else {
                null
            }
            // Never overwrite a newer revision with an older one.
            if (existing != null && existing.draft.storageRevision > draft.storageRevision) return
            // An explicit id wins. Otherwise the stored id carries over only at equal revisions:
            // stored rev 3 "u1" plus an incoming rev 3 with null keeps "u1", while rev 4 drops it.
            val effectiveDispatchUploadId = dispatchUploadId
                ?: existing
                    ?.takeIf { it.draft.storageRevision == draft.storageRevision }
                    ?.dispatchUploadId
            val encoded = ChatComposerAttachmentDraftManifestCodec.encode(
                draft,
                effectiveDispatchUploadId,
            )
            // atomicReplace throws if the sealed bytes are empty or larger than 1 MiB.
            atomicReplace(manifest, cipher.seal(draft.id, encoded.toByteArray(Charsets.UTF_8)))
        }
    }

    fun restore(
        walletProvenance: ChatWalletProvenance,
        nowMillis: Long = System.currentTimeMillis(),
    ): List<ChatComposerAttachmentDraft> = restoreRecords(walletProvenance, nowMillis)
        .map(ChatComposerAttachmentDraftManifestRecord::draft)

    fun restoreRecords(
        walletProvenance: ChatWalletProvenance,
        nowMillis: Long = System.currentTimeMillis(),
    ): List<ChatComposerAttachmentDraftManifestRecord> {
        // Expired directories are removed before scanning, so they are never restored.
        cleanupExpired(nowMillis)
        return root.listFiles().orEmpty().asSequence()
            .filter { it.isDirectory }
            .filter { composerDraftIdRegex.matches(it.name) }
            .mapNotNull { directory ->
                val manifest = confinedFile(directory, "manifest.enc")
                val encoded = runCatching {
                    String(cipher.open(directory.name, manifest.readBytes()), Charsets.UTF_8)
                }.getOrNull() ?: return@mapNotNull null
                val record = runCatching { ChatComposerAttachmentDraftManifestCodec.decode(encoded) }
                    .getOrNull() ?: return@mapNotNull null
                val draft = record.draft
                // Drafts made under another wallet provenance stay on disk but are not returned.
                if (draft.walletProvenance != walletProvenance) return@mapNotNull null
                val source = validateRestoredPath(directory, draft.sourceFilePath)
                    ?: return@mapNotNull null
                val edited = validateRestoredPath(
                    directory,
                    draft.editedFilePath ?: draft.sourceFilePath,
                ) ?: return@mapNotNull null
                val voice = draft.voiceFilePath?.let { path ->
                    validateRestoredPath(directory, path) ?: return@mapNotNull null
                }
                val sourceUri = contentUri(source)
                val editedUri = contentUri(edited)
                // Rebuild URIs and paths from the validated files instead of trusting the manifest.
                record.copy(
                    draft = draft.copy(
                        sourceUri = sourceUri.toString(),
                        sendUri = editedUri.toString(),
                        sourceFilePath = source.absolutePath,
                        editedFilePath = draft.editedFilePath?.let { edited.absolutePath },
                        voiceFilePath = voice?.absolutePath,
                        dispatchUploadId = null,
                    ),
                )
            }
            .take(composerDraftMaxRestoredItems)
            .sortedBy { it.draft.createdAtMillis }
            .toList()
    }

    fun delete(draftId: String) {
        requireDraftId(draftId)
        synchronized(composerDraftManifestIoLock) {
            // Recorded under the lock before removal, so a persist waiting on the lock sees the id
            // and returns.
            composerDraftDeletedIds += draftId
            // Keeps at most 512 ids; the 513th delete evicts the oldest.
            while (composerDraftDeletedIds.size > composerDraftDeletedIdLimit) {
                composerDraftDeletedIds.remove(composerDraftDeletedIds.first())
            }
            deleteDirectory(draftDirectory(draftId))
        }
    }

    fun deleteVoiceCopy(draftId: String, rawPath: String) {
        requireDraftId(draftId)
        val directory = draftDirectory(draftId).canonicalFile
        val voice = runCatching { File(rawPath).canonicalFile }.getOrNull()
        // Only voice-1.m4a directly inside this draft's directory is deleted; any other path is
        // ignored without error.
        if (voice != null && voice.parentFile == directory && voice.name == "voice-1.m4a") {
            if (voice.delete()) fsyncDirectory(directory)
        }
    }

    internal fun cleanupExpired(nowMillis: Long = System.currentTimeMillis()) {
        root.listFiles().orEmpty().asSequence()
            .filter { it.isDirectory }
            .take(composerDraftCleanupScanLimit)
            .filter { nowMillis - it.lastModified() > 604_800_000L }
            .forEach(::deleteDirectory)
    }

    private fun draftDirectory(draftId: String): File {
        requireDraftId(draftId)
        // Canonical form must be a direct child of root.
        return File(root, draftId).canonicalFile.also { require(it.parentFile == root) }
    }

    /**
     * FileProvider throws IllegalArgumentException if the file lies outside the paths configured
     * for this authority.
     */
    private fun contentUri(file: File): Uri = FileProvider.getUriForFile(
        appContext,
        "com.alnemex.app.fileprovider",
        file,
    )

    private fun validateRestoredPath(directory: File, rawPath: String): File? {
        val canonical = runCatching { File(rawPath).canonicalFile }.getOrNull() ?: return null
        // The file must sit directly in the draft's directory, not in a subdirectory or elsewhere.
        if (canonical.parentFile != directory.canonicalFile) return null
        return canonical.takeIf {
            it.isFile && it.length() in 1..4_294_967_296L
        }
    }

    private fun confinedFile(directory: File, name: String): File {
        val directoryCanonical = directory.canonicalFile
        // Accepts root itself as well as a direct child of root.
        require(directoryCanonical.parentFile == root || directoryCanonical == root)
        return File(directoryCanonical, name).canonicalFile.also {
            require(it.parentFile == directoryCanonical)
        }
    }

    private fun atomicWrite(target: File, replaceExisting: Boolean = false, writer: (FileOutputStream) -> Unit) {
        // An existing target is refused unless the caller replaces it; the rename below then
        // replaces it in one step.
        require(replaceExisting || !target.exists())
        // The .part name is fixed per target, and a leftover from an interrupted write is removed
        // first.
        val temporary = File(requireNotNull(target.parentFile), "${target.name}.part")
        runCatching { temporary.delete() }
        try {
            FileOutputStream(temporary, false).use { stream ->
                writer(stream)
                // Syncing before the rename ensures the data is on disk before the new name
                // becomes visible.
                stream.fd.sync()
            }
            // Empty output is rejected here even if the writer returned normally.
            require(temporary.length() in 1..4_294_967_296L)
            Os.rename(temporary.absolutePath, target.absolutePath)
            // The directory fsync makes the rename itself durable.
            fsyncDirectory(requireNotNull(target.parentFile))
        } catch (error: Throwable) {
            runCatching { temporary.delete() }
            throw error
        }
    }

    /**
     * Same write sequence as atomicWrite but always replaces the target, with a 1 MiB cap for
     * manifests.
     */
    private fun atomicReplace(target: File, bytes: ByteArray) {
        require(bytes.size in 1..1_048_576)
        val temporary = File(requireNotNull(target.parentFile), "${target.name}.part")
        runCatching { temporary.delete() }
        try {
            FileOutputStream(temporary, false).use { stream ->
                stream.write(bytes)
                stream.fd.sync()
            }
            Os.rename(temporary.absolutePath, target.absolutePath)
            fsyncDirectory(requireNotNull(target.parentFile))
        } catch (error: Throwable) {
            runCatching { temporary.delete() }
            throw error
        }
    }

    private fun copyBounded(input: InputStream, output: FileOutputStream) {
        // 64 KiB chunks.
        val buffer = ByteArray(65536)
        var copied = 0L
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            copied += count
            // Fails before writing the chunk that crosses 4 GiB. The caller's catch then deletes
            // the partial file.
            require(copied <= composerDraftMaxItemBytes)
            output.write(buffer, 0, count)
        }
        // An empty stream is rejected, so no zero-length file is ever adopted.
        require(copied > 0L)
    }
}
