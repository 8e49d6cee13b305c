/*
 * Keeps each composer voice attachment job in its own directory under app storage, holding a
 * copied voice.m4a and a manifest.enc passed through cipher.seal with the job id. create copies
 * the source audio, builds the dependency and persists it; read opens and validates the manifest,
 * returning null when the directory or manifest is absent and throwing on malformed content.
 * markMediaAlreadySent rewrites the manifest with the flag set, and listing runs expiry cleanup
 * first. Paths are canonicalized and checked to stay direct children of their parent, and both
 * file writes go through a synced .part file and a rename.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.system.Os
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class ChatComposerAttachmentVoiceDependencyStore(context: Context) {
    private val appContext = context.applicationContext
    private val root = File(
        appContext.filesDir,
        "alnemex-composer-voice-dependencies-v1"
    ).apply {
        // mkdirs() is false when the directory already exists, so isDirectory lets an existing
        // root pass while a failed creation throws.
        require(mkdirs() || isDirectory)
    }.canonicalFile
    private val cipher = ChatComposerDraftManifestCipher()

    fun create(
        mediaUploadId: String,
        source: File,
        durationMillis: Int,
        waveformBars: List<Float>
    ): ChatComposerAttachmentVoiceDependency {
        require(attachmentVoiceOpaqueIdRegex.matches(mediaUploadId))
        // 268_435_456 is 256 × 1024 × 1024 bytes, the same cap read applies to voice.m4a and
        // atomicCopy enforces while streaming.
        require(source.isFile && source.length() in 1L..268_435_456L)
        val jobId = UUID.randomUUID().toString().lowercase(Locale.US)
        val voiceUploadId = UUID.randomUUID().toString().lowercase(Locale.US)
        val directory = directory(jobId)
        // Throws if the directory already exists, so a job id that is already taken aborts instead
        // of mixing two jobs; this runs before the try, so nothing is deleted in that case.
        require(directory.mkdirs())
        val target = confined(directory, "voice.m4a")
        try {
            atomicCopy(source, target)
            // A durationMillis of 0 or below is stored as 1, and the fallback waveform is used
            // whenever sanitizeVoiceWaveformBars returns null.
            val dependency = ChatComposerAttachmentVoiceDependency(
                jobId = jobId,
                mediaUploadId = mediaUploadId,
                voiceUploadId = voiceUploadId,
                voiceFilePath = target.absolutePath,
                durationMillis = durationMillis.coerceAtLeast(1),
                waveformBars = sanitizeVoiceWaveformBars(waveformBars) ?: alneMexFallbackVoiceWaveformBars,
                mediaAlreadySent = false,
                createdAtMillis = System.currentTimeMillis()
            )
            persist(dependency)
            return dependency
        } catch (throwable: Throwable) {
            // Drop the partially created job directory before rethrowing.
            deleteTree(directory)
            throw throwable
        }
    }

    fun read(jobId: String): ChatComposerAttachmentVoiceDependency? {
        require(attachmentVoiceOpaqueIdRegex.matches(jobId))
        val directory = directory(jobId)
        if (!directory.isDirectory) return null
        val manifestFile = confined(directory, "manifest.enc")
        if (!manifestFile.isFile) return null
        // The job id given to cipher.open is the same one persist passed to cipher.seal.
        val plaintext = cipher.open(jobId, manifestFile.readBytes())
        val manifest = JSONObject(plaintext.toString(Charsets.UTF_8))
        require(manifest.getString("schema") == "alnemex-composer-voice-dependency-v1")
        val voiceFile = File(manifest.getString("voice_path")).canonicalFile
        // The stored path is canonicalized and must resolve to voice.m4a directly inside this
        // job's directory, so a manifest cannot point at a file elsewhere.
        require(voiceFile.parentFile == directory)
        require(voiceFile.name == "voice.m4a")
        require(voiceFile.isFile && voiceFile.length() in 1L..(256L * 1024L * 1024L))
        val mediaUploadId = manifest.getString("media_upload_id").also {
            require(attachmentVoiceOpaqueIdRegex.matches(it))
        }
        val voiceUploadId = manifest.getString("voice_upload_id").also {
            require(attachmentVoiceOpaqueIdRegex.matches(it))
        }
        val durationMillis = manifest.getInt("duration_ms")
        // 86_400_000 ms is 24 hours; below, the waveform must hold 1 to 256 finite values within
        // 0..1.
        require(durationMillis in 1..86_400_000)
        val waveform = manifest.getJSONArray("waveform").toFloatList()
        require(waveform.isNotEmpty() && waveform.size <= 256)
        require(waveform.all { it.isFinite() && it in 0f..1f })
        val mediaAlreadySent = manifest.getBoolean("media_already_sent")
        val createdAt = manifest.getLong("created_at")
        require(createdAt > 0L)
        return ChatComposerAttachmentVoiceDependency(
            jobId = jobId,
            mediaUploadId = mediaUploadId,
            voiceUploadId = voiceUploadId,
            voiceFilePath = voiceFile.absolutePath,
            durationMillis = durationMillis,
            waveformBars = waveform,
            mediaAlreadySent = mediaAlreadySent,
            createdAtMillis = createdAt
        )
    }

    fun markMediaAlreadySent(dependency: ChatComposerAttachmentVoiceDependency): ChatComposerAttachmentVoiceDependency {
        // An already flagged dependency is returned unchanged without rewriting the manifest.
        if (dependency.mediaAlreadySent) return dependency
        val updated = dependency.copy(mediaAlreadySent = true)
        persist(updated)
        return updated
    }

    fun listJobIds(): List<String> {
        // Expired directories are removed before listing; names not matching the id pattern are
        // ignored and at most 100 ids are returned.
        cleanupExpired()
        return root.listFiles().orEmpty()
            .asSequence()
            .filter(File::isDirectory)
            .map(File::getName)
            .filter(attachmentVoiceOpaqueIdRegex::matches)
            .take(100)
            .toList()
    }

    fun delete(jobId: String) {
        require(attachmentVoiceOpaqueIdRegex.matches(jobId))
        deleteTree(directory(jobId))
    }

    fun deleteForMediaUploadId(mediaUploadId: String) {
        require(attachmentVoiceOpaqueIdRegex.matches(mediaUploadId))
        listJobIds().forEach { jobId ->
            val dependency = runCatching { read(jobId) }.getOrNull()
            if (dependency?.mediaUploadId == mediaUploadId) {
                delete(jobId)
            }
        }
    }

    private fun persist(dependency: ChatComposerAttachmentVoiceDependency) {
        require(attachmentVoiceOpaqueIdRegex.matches(dependency.jobId))
        val directory = directory(dependency.jobId)
        require(directory.isDirectory)
        val plaintext = JSONObject()
            .put("schema", "alnemex-composer-voice-dependency-v1")
            .put("media_upload_id", dependency.mediaUploadId)
            .put("voice_upload_id", dependency.voiceUploadId)
            .put("voice_path", dependency.voiceFilePath)
            .put("duration_ms", dependency.durationMillis)
            .put("waveform", JSONArray(dependency.waveformBars))
            .put("media_already_sent", dependency.mediaAlreadySent)
            .put("created_at", dependency.createdAtMillis)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val cipherText = cipher.seal(dependency.jobId, plaintext)
        val manifestFile = confined(directory, "manifest.enc")
        val temporary = confined(directory, "manifest.enc.part")
        // Clears a .part left by an interrupted write; the stream below also truncates.
        runCatching { temporary.delete() }
        FileOutputStream(temporary, false).use { output ->
            output.write(cipherText)
            // Syncing before the rename means manifest.enc is only replaced by fully written
            // bytes, so a reader sees either the old or the new manifest.
            output.fd.sync()
        }
        Os.rename(temporary.absolutePath, manifestFile.absolutePath)
        fsyncAttachmentVoiceDirectory(directory)
    }

    // Removes job directories whose last modification is older than 14 days.
    private fun cleanupExpired(nowMillis: Long = System.currentTimeMillis()) {
        root.listFiles().orEmpty()
            .asSequence()
            .filter(File::isDirectory)
            .take(160)
            .filter { nowMillis - it.lastModified() > 1_209_600_000L }
            .forEach { deleteTree(it) }
    }

    private fun directory(jobId: String): File {
        require(attachmentVoiceOpaqueIdRegex.matches(jobId))
        val target = File(root, jobId).canonicalFile
        // Canonicalizing resolves symlinks and dot segments, and the parent check keeps each job
        // directory a direct child of root.
        require(target.parentFile == root)
        return target
    }

    private fun confined(directory: File, name: String): File {
        val target = File(directory.canonicalFile, name).canonicalFile
        require(target.parentFile == directory.canonicalFile)
        return target
    }

    // Copies through a ".part" file, syncs it and renames it into place.
    private fun atomicCopy(source: File, target: File) {
        require(!target.exists())
        val temporary = confined(requireNotNull(target.parentFile), "${target.name}.part")
        runCatching { temporary.delete() }
        val copied = temporary.outputStream().use { output ->
            val count = source.inputStream().use { input ->
                var total = 0L
                val buffer = ByteArray(65_536)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read.toLong()
                    // Counting during the copy caps the size even if the source grew after create
                    // checked its length; a read pushing past the cap throws before it is written.
                    require(total <= 268_435_456L)
                    output.write(buffer, 0, read)
                }
                total
            }
            output.fd.sync()
            count
        }
        // An empty copy throws here, leaving the .part file to be removed when create deletes the
        // job directory.
        require(copied > 0L)
        Os.rename(temporary.absolutePath, target.absolutePath)
        fsyncAttachmentVoiceDirectory(requireNotNull(target.parentFile))
    }

    private fun JSONArray.toFloatList(): List<Float> =
        (0 until length()).map { index -> getDouble(index).toFloat() }
}
