package com.alnemex.android.chat

import com.alnemex.android.protocol.AlneMexChatPayload
import java.io.File

// Two private value types describe a prepared relay upload, one with the encrypted file on disk
// and one with the encrypted bytes in memory, and each builds the file-reference payload for its upload.
object AlneMexRelayMediaClient {

    /**
     * As with any array in a data class, equals and hashCode compare encryptedBlob by reference,
     * not by content.
     */
    private data class PreparedRelayUpload(
        val fileId: String,
        val extension: String,
        val fileName: String,
        val mimeType: String,
        val sizeBytes: Int,
        val createdAt: String,
        val expiresAt: String,
        val keyBase64: String,
        val sha256Hex: String,
        val encryptedBlob: ByteArray,
    ) {
        /**
         * The upload URL goes through requireRelayReferenceUrlWithoutUserInfo first. Endpoint
         * credentials go in their own fields, trimmed, and a blank value becomes null: a password
         * of "  " is passed as null.
         */
        fun payloadFor(
            uploadUrl: String,
            endpoint: AlneMexRelayEndpointConfig,
            caption: String?,
            durationSeconds: Double?,
            waveformBars: List<Float>?,
            qualityTier: String?,
        ): String = AlneMexChatPayload.buildRelayFileReferencePayload(
            fileId = fileId,
            fileName = fileName,
            sizeBytes = sizeBytes,
            mimeType = mimeType,
            sha256Hex = sha256Hex,
            extension = extension,
            createdAt = createdAt,
            expiresAt = expiresAt,
            url = requireRelayReferenceUrlWithoutUserInfo(uploadUrl),
            keyBase64 = keyBase64,
            username = endpoint.username.trim().takeIf { it.isNotEmpty() },
            password = endpoint.password.trim().takeIf { it.isNotEmpty() },
            caption = caption,
            durationSeconds = durationSeconds,
            waveformBars = waveformBars,
            qualityTier = qualityTier,
        )
    }

    /**
     * Holds an encrypted file on disk; its length is kept as a Long.
     */
    private data class PreparedRelayFileUpload(
        val fileId: String,
        val extension: String,
        val fileName: String,
        val mimeType: String,
        val sizeBytes: Int,
        val createdAt: String,
        val expiresAt: String,
        val keyBase64: String,
        val sha256Hex: String,
        val encryptedFile: File,
        val encryptedSizeBytes: Long,
    ) {
        /**
         * Builds the same payload as PreparedRelayUpload.payloadFor, so changes must be made in
         * both. The payload carries sizeBytes; encryptedSizeBytes is never put in it.
         */
        fun payloadFor(
            uploadUrl: String,
            endpoint: AlneMexRelayEndpointConfig,
            caption: String?,
            durationSeconds: Double?,
            waveformBars: List<Float>?,
            qualityTier: String?,
        ): String = AlneMexChatPayload.buildRelayFileReferencePayload(
            fileId = fileId,
            fileName = fileName,
            sizeBytes = sizeBytes,
            mimeType = mimeType,
            sha256Hex = sha256Hex,
            extension = extension,
            createdAt = createdAt,
            expiresAt = expiresAt,
            url = requireRelayReferenceUrlWithoutUserInfo(uploadUrl),
            keyBase64 = keyBase64,
            username = endpoint.username.trim().takeIf { it.isNotEmpty() },
            password = endpoint.password.trim().takeIf { it.isNotEmpty() },
            caption = caption,
            durationSeconds = durationSeconds,
            waveformBars = waveformBars,
            qualityTier = qualityTier,
        )
    }

}
