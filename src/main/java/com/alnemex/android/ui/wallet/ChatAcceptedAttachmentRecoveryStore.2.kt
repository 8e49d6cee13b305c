package com.alnemex.android.ui.wallet

import android.system.Os
import android.system.OsConstants
import com.alnemex.android.db.ConversationEntity
import com.alnemex.android.protocol.AlneMexReplyReferenceSnapshot
import java.io.File
import java.io.RandomAccessFile
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private const val recoveryRootDirectoryName = "alnemex-accepted-attachment-v1"

private const val cameraCacheDirectoryName = "alnemex-camera"

private const val recoveryManifestSchema = "alnemex-accepted-attachment-v1"

private const val recoveryCipherSchema = "alnemex-accepted-attachment-sealed-v1"

private const val recoveryCipherTransformation = "AES/GCM/NoPadding"

private const val recoveryKeyAlias = "alnemex_chat_accepted_attachment_v1"

private const val recoveryAndroidKeyStore = "AndroidKeyStore"

private const val recoveryGcmTagBits = 128

private const val recoveryGcmNonceBytes = 12

private const val recoveryCopyBufferBytes = 64 * 1024

private const val recoveryManifestFileName = "manifest.enc"

private const val recoveryManifestTemporaryFileName = "manifest.enc.part"

private const val recoveryLockFileName = "job.lock"

private const val recoveryCancellationFileName = "cancel.request"

/**
 * Caps on counts, sizes and string lengths bound how much a single manifest, job or recovery root
 * can hold.
 */
private const val maxRecoveryItemsPerBatch = 50

internal const val maxRecoveryTotalJobCount = 280

private const val maxRecoveryActiveJobCount = 24

internal const val maxRecoveryJobBytes = 6L * 1024 * 1024 * 1024

internal const val maxRecoveryRootBytes = 8L * 1024 * 1024 * 1024

private const val maxRecoveryItemBytes = 4L * 1024 * 1024 * 1024

private const val maxRecoverySourceUriLength = 8 * 1024

private const val maxRecoveryTargetLength = 256

private const val maxRecoveryAddressLength = 160

private const val maxRecoveryDurableReferenceLength = 512

private const val maxRecoveryFileNameLength = 512

private const val maxRecoveryMimeTypeLength = 160

private const val maxRecoveryExtensionLength = 12

private const val acceptedAttachmentExpiredFailureClass = "Expired"

private const val maxRecoveryManifestBytes = 1024 * 1024

private const val maxRecoveryCleanupScanCount = 32

private const val maxRecoveryOrphanDeletesPerScan = 32

private const val maxRecoveryRelayPayloadChars = 256 * 1024

/**
 * 1,048,576 * 3 / 4 = 786,432 characters, three quarters of the manifest byte cap.
 */
private const val maxRecoveryManifestChars = maxRecoveryManifestBytes * 3 / 4

private const val maxRecoveryVoiceWaveformBars = 256

private const val maxRecoveryVoiceDurationMillis = 24 * 60 * 60 * 1000

private const val maxRecoveryCameraPathLength = 4096

/**
 * The TTLs in milliseconds are 24 hours, 14 days, 1 hour and 7 days respectively.
 */
private const val recoveryUnreadableOrphanTtlMillis = 24L * 60 * 60 * 1000

private const val recoveryActiveJobTtlMillis = 14L * 24 * 60 * 60 * 1000

private const val recoveryUnreferencedFileTtlMillis = 60L * 60 * 1000

private const val recoveryTerminalHandoffTtlMillis = 7L * 24 * 60 * 60 * 1000

private const val recoveryCancellationTemporaryFileName =
    "cancel.request.part"

private const val recoveryCompletionAckFileName = "completion.ack"

private const val recoveryCompletionAckTemporaryFileName =
    "completion.ack.part"

private const val recoveryCapacityLockFileName = "capacity.lock"

/**
 * The marker is compared as exact bytes, trailing newline included.
 */
internal val recoveryCancellationMarker =
    "cancel-v1\n".toByteArray(Charsets.US_ASCII)

internal val recoveryCompletionAckMarker =
    "completion-ack-v1\n".toByteArray(Charsets.US_ASCII)

internal val recoveryOpaqueIdPattern =
    Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

internal val recoveryStableFastIdPattern =
    Regex("^fast_[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

internal val recoveryStableGroupEventIdPattern =
    Regex("^group_msg_[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")

internal val recoveryBindingHashPattern = Regex("^[0-9a-f]{64}$")

private val recoveryRelativeNamePattern =
    Regex("^(source|prepared)-[0-9]{3}\\.[a-z0-9]{1,12}$")

internal val recoveryFailureClassPattern = Regex("^[A-Za-z0-9_.]{1,160}$")

/**
 * This pattern accepts any 36 hex digits or hyphens and is looser than recoveryOpaqueIdPattern.
 */
internal val recoveryPreacceptDirectoryPattern = Regex("^\\.accept-[0-9a-f-]{36}\\.part$")

internal val recoveryPendingCancellationPattern =
    Regex("^\\.cancel-([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})\\.request$")

/**
 * These are plain JVM monitors, so they serialize threads within this process only.
 */
internal val recoveryKeyResolutionLock = Any()

internal val recoveryProcessCapacityLock = Any()

private fun ChatAcceptedAttachmentOwner.toJson(): JSONObject =
    JSONObject()
        .put("address", address)
        .put("binding_hash", bindingHash)
        .put("revision", revision)

internal fun JSONObject.toRecoveryOwner(): ChatAcceptedAttachmentOwner =
    ChatAcceptedAttachmentOwner(
        address = getString("address"),
        bindingHash = getString("binding_hash"),
        revision = getLong("revision"),
    )

private fun ChatWalletProvenance.toJson(): JSONObject =
    JSONObject()
        .put("address", address)
        .put("public_key", publicKeyHex)
        .put("network", network)
        .put("created_at", createdAtMillis)

internal fun JSONObject.toRecoveryWalletProvenance(): ChatWalletProvenance =
    ChatWalletProvenance(
        address = getString("address"),
        publicKeyHex = getString("public_key"),
        network = getString("network"),
        createdAtMillis = getLong("created_at"),
    )

private fun ConversationEntity.toRecoveryJson(): JSONObject =
    JSONObject()
        .put("id", id)
        .put("peer", peerAddress)
        .put("alias", alias)
        .put("created_at", createdAtMillis)
        .put("last_message_at", lastMessageAtMillis)

internal fun JSONObject.toRecoveryConversation(): ConversationEntity =
    ConversationEntity(
        id = getString("id"),
        peerAddress = getString("peer"),
        alias = optNullableRecoveryString("alias"),
        createdAtMillis = getLong("created_at"),
        lastMessageAtMillis = optNullableRecoveryLong("last_message_at"),
    )

private fun AlneMexReplyReferenceSnapshot.toRecoveryJson(): JSONObject =
    JSONObject()
        .put("target", targetTxId)
        .put("text", quotedText)
        .put("kind", quotedAttachmentKind)
        .put("name", quotedAttachmentName)
        .put("sender", quotedSenderAddress)
        .put("created_at", quotedCreatedAtMillis)
        .put("duration", quotedDurationSeconds)
        .put("thumbnail", quotedThumbnailBase64)

/**
 * Throws IllegalArgumentException for a blank target or a thumbnail longer than 32,768 characters.
 * A missing thumbnail counts as length 0.
 */
internal fun JSONObject.toRecoveryReplySnapshot(): AlneMexReplyReferenceSnapshot {
    val snapshot = AlneMexReplyReferenceSnapshot(
        targetTxId = getString("target"),
        quotedText = optNullableRecoveryString("text"),
        quotedAttachmentKind = optNullableRecoveryString("kind"),
        quotedAttachmentName = optNullableRecoveryString("name"),
        quotedSenderAddress = optNullableRecoveryString("sender"),
        quotedCreatedAtMillis = optNullableRecoveryLong("created_at"),
        quotedDurationSeconds = optNullableRecoveryDouble("duration"),
        quotedThumbnailBase64 = optNullableRecoveryString("thumbnail"),
    )
    require(snapshot.targetTxId.isNotBlank())
    require((snapshot.quotedThumbnailBase64.orEmpty()).length <= 32 * 1024)
    return snapshot
}

/**
 * org.json's put with a null value stores no key, so every null field is simply absent from the
 * JSON. The reader therefore goes through the optNullableRecovery* helpers for those fields.
 */
private fun ChatAcceptedAttachmentRecoveryItem.toJson(): JSONObject =
    JSONObject()
        .put("upload_id", uploadId)
        .put("index", index)
        .put("source_uri", sourceUri)
        .put("camera_source", cameraSourcePath)
        .put("camera_kind", cameraKind?.name)
        .put("grant", persistableGrantTaken)
        .put("file_name", fileName)
        .put("mime_type", mimeType)
        .put("size", sizeBytes)
        .put("source_path", sourceRelativePath)
        .put("prepared_path", preparedRelativePath)
        .put("prepared_name", preparedFileName)
        .put("prepared_mime", preparedMimeType)
        .put("prepared_size", preparedSizeBytes)
        .put("quality", qualityTier)
        .put("created_at", stableCreatedAtMillis)
        .put("fast_id", stableFastMessageId)
        .put("group_event_id", stableGroupEventId)
        .put("relay_payload", relayPayload)
        .put("durable_reference", durableReference)
        .put("checkpoint", checkpoint.wireValue)
        .put("capture_session_id", captureSessionId)
        .put("camera_published_uri", cameraPublishedUri)
        .put("camera_published", cameraPublished)
        .put("last_failure", lastFailureClass)
        .put(
            "voice_duration_ms",
            voiceDurationMillis,
        )
        .put(
            "voice_waveform",
            voiceWaveformBars?.let { JSONArray(it) },
        )
        .put("visual_width_px", visualWidthPx)
        .put("visual_height_px", visualHeightPx)
        .put("handoff_batch_id", handoffBatchId)
        .put("handoff_batch_index", handoffBatchIndex)
        .put("handoff_batch_size", handoffBatchSize)

/**
 * A manifest without handoff batch fields reads as a one-item batch: batch id equals upload_id,
 * index 0, size 1. An unknown checkpoint wire value throws instead of defaulting.
 */
internal fun JSONObject.toRecoveryItem(): ChatAcceptedAttachmentRecoveryItem =
    ChatAcceptedAttachmentRecoveryItem(
        uploadId = getString("upload_id"),
        index = getInt("index"),
        sourceUri = optNullableRecoveryString("source_uri"),
        cameraSourcePath = optNullableRecoveryString("camera_source"),
        cameraKind = optNullableRecoveryString("camera_kind")
            ?.let(::decodeChatCameraCaptureKind),
        persistableGrantTaken = getBoolean("grant"),
        fileName = getString("file_name"),
        mimeType = getString("mime_type"),
        sizeBytes = optNullableRecoveryLong("size"),
        sourceRelativePath = optNullableRecoveryString("source_path"),
        preparedRelativePath = optNullableRecoveryString("prepared_path"),
        preparedFileName = optNullableRecoveryString("prepared_name"),
        preparedMimeType = optNullableRecoveryString("prepared_mime"),
        preparedSizeBytes = optNullableRecoveryLong("prepared_size"),
        qualityTier = optNullableRecoveryString("quality"),
        stableCreatedAtMillis = getLong("created_at"),
        stableFastMessageId = getString("fast_id"),
        stableGroupEventId = getString("group_event_id"),
        relayPayload = optNullableRecoveryString("relay_payload"),
        durableReference = optNullableRecoveryString("durable_reference"),
        checkpoint = ChatAcceptedAttachmentCheckpoint.fromWireValue(
            getString("checkpoint"),
        ) ?: error("accepted_attachment_checkpoint"),
        captureSessionId = optNullableRecoveryString("capture_session_id"),
        cameraPublishedUri = optNullableRecoveryString("camera_published_uri"),
        cameraPublished = optBoolean("camera_published", false),
        lastFailureClass = optNullableRecoveryString("last_failure"),
        voiceDurationMillis = optNullableRecoveryLong("voice_duration_ms")?.toInt(),
        voiceWaveformBars = optJSONArray("voice_waveform")?.let { array ->
            List(array.length()) { index -> array.getDouble(index).toFloat() }
        },
        visualWidthPx = optNullableRecoveryInt("visual_width_px"),
        visualHeightPx = optNullableRecoveryInt("visual_height_px"),
        handoffBatchId = optNullableRecoveryString("handoff_batch_id")
            ?: getString("upload_id"),
        handoffBatchIndex = optNullableRecoveryInt("handoff_batch_index") ?: 0,
        handoffBatchSize = optNullableRecoveryInt("handoff_batch_size") ?: 1,
    )


/**
 * A missing key and an explicit JSON null both read as Kotlin null. optString would return "" for
 * a missing key instead.
 */
internal fun JSONObject.optNullableRecoveryString(key: String): String? =
    if (has(key) && !isNull(key)) getString(key) else null


internal fun JSONObject.optNullableRecoveryLong(key: String): Long? =
    if (has(key) && !isNull(key)) getLong(key) else null

private fun JSONObject.optNullableRecoveryInt(key: String): Int? =
    if (has(key) && !isNull(key)) getInt(key) else null

private fun JSONObject.optNullableRecoveryDouble(key: String): Double? =
    if (has(key) && !isNull(key)) getDouble(key) else null

// Associated data that binds a sealed manifest to its job id.
internal fun recoveryManifestAad(jobId: String): ByteArray =
    "$recoveryManifestSchema\u0000$jobId".toByteArray(Charsets.UTF_8)

/**
 * The index is padded to three digits, so 7 becomes "source-007.jpg". recoveryRelativeNamePattern
 * requires exactly three digits, so only indexes 0 to 999 produce names that pass
 * requireSafeRecoveryRelativeName.
 */
internal fun recoverySourceName(index: Int, extension: String?): String =
    "source-${index.toString().padStart(3, '0')}${normalizedRecoveryExtension(extension)}"

internal fun recoveryPreparedName(index: Int, extension: String?): String =
    "prepared-${index.toString().padStart(3, '0')}${normalizedRecoveryExtension(extension)}"

private fun normalizedRecoveryExtension(value: String?): String {
    // With no dot, substringAfterLast returns the whole value, so "JPEG" and "photo.JPEG" both
    // give ".jpeg". "archive.tar.gz" gives ".gz", and null, "" or "." give ".bin". Only letters
    // and digits are kept, at most 12 of them, which is the same length bound
    // recoveryRelativeNamePattern allows.
    val candidate = (value ?: "")
        .substringAfterLast('.', value ?: "")
        .lowercase(Locale.US)
        .filter { character -> character.isLetterOrDigit() }
        .take(maxRecoveryExtensionLength)
    return if (candidate.isEmpty()) ".bin" else ".$candidate"
}

/**
 * Only lowercase UUID-shaped ids pass, so uppercase ids are rejected. File names built from the id
 * can never contain a path separator or "..".
 */
internal fun requireValidRecoveryJobId(jobId: String) {
    require(recoveryOpaqueIdPattern.matches(jobId)) {
        "accepted_attachment_job_id"
    }
}

/**
 * The result is a dot-prefixed name that recoveryPendingCancellationPattern matches, with the job
 * id as capture group 1.
 */
internal fun recoveryPendingCancellationName(jobId: String): String {
    requireValidRecoveryJobId(jobId)
    return ".cancel-$jobId.request"
}

/**
 * The trailing ".part" keeps this name from matching recoveryPendingCancellationPattern, which is
 * anchored on ".request".
 */
internal fun recoveryPendingCancellationTemporaryName(jobId: String): String {
    requireValidRecoveryJobId(jobId)
    return ".cancel-$jobId.request.part"
}

internal fun requireSafeRecoveryRelativeName(value: String) {
    require(recoveryRelativeNamePattern.matches(value)) {
        "accepted_attachment_relative_name"
    }
}

/**
 * " ABC " becomes "abc". The US locale keeps case mapping independent of the device language.
 */
internal fun String.normalizedRecoveryValue(): String =
    trim().lowercase(Locale.US)

/**
 * Creates missing parent directories as well. Throws IllegalArgumentException if creation fails or
 * the path exists but is not a directory.
 */
internal fun ensureRecoveryDirectory(directory: File) {
    if (!directory.exists()) {
        require(directory.mkdirs()) { "accepted_attachment_directory_create" }
    }
    require(directory.isDirectory) { "accepted_attachment_directory_invalid" }
}

/**
 * Forces the file's data to the storage device. Mode "rw" creates an empty file if the path does
 * not exist.
 */
internal fun fsyncFile(file: File) {
    RandomAccessFile(file, "rw").use { random -> random.fd.sync() }
}

/**
 * Flushes the directory entries themselves, so a file created or renamed inside it survives a
 * crash. The descriptor is closed even when fsync throws ErrnoException.
 */
internal fun fsyncDirectory(directory: File) {
    val descriptor = Os.open(
        directory.absolutePath,
        OsConstants.O_RDONLY,
        0,
    )
    try {
        Os.fsync(descriptor)
    } finally {
        Os.close(descriptor)
    }
}

/**
 * Deletes depth-first and stops at the first child that cannot be deleted, returning false and
 * leaving the rest in place. listFiles returning null is treated as an empty directory.
 */
internal fun deleteRecoveryTree(directory: File): Boolean {
    directory.listFiles().orEmpty().forEach { child ->
        val deleted = if (child.isDirectory) {
            deleteRecoveryTree(child)
        } else {
            child.delete()
        }
        if (!deleted) return false
    }
    return directory.delete()
}
