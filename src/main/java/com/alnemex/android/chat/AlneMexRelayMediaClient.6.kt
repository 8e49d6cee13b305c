package com.alnemex.android.chat

import com.alnemex.android.protocol.ParsedAlneMexChatPayload
import com.alnemex.android.wallet.WalletV2AdvancedPersistenceGate
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class AlneMexRelayMediaClient internal constructor(
    private val uploadConfigs: List<AlneMexRelayConfig>,
    private val credentialConfigs: List<AlneMexRelayConfig>,
    private val recordsAutomaticPoolHealth: Boolean
) {

    private suspend fun downloadAndDecryptRelayPayload(
        payload: ParsedAlneMexChatPayload,
        onProgress: (RelayDownloadProgressEvent) -> Unit = {},
        singleAttempt: Boolean = false
    ): ByteArray {
        val downloadUrl = payload.downloadUrl ?: throw IllegalArgumentException("Relay-Anhang enthaelt keine Download-URL.")
        val key = Base64.getDecoder().decode(payload.keyBase64 ?: throw IllegalArgumentException("Relay-Anhang enthaelt keinen Schluessel."))
        val encrypted = if (singleAttempt) {
            // A size of zero or below is passed as unknown.
            getEncryptedBlobSingleAttempt(downloadUrl, payload.relayUser, payload.relayPassword, payload.sizeBytes?.takeIf { it > 0L }, onProgress)
        } else {
            getEncryptedBlob(downloadUrl, payload.relayUser, payload.relayPassword, payload.sizeBytes?.takeIf { it > 0L }, onProgress)
        }
        // Blob layout is a 12-byte GCM nonce followed by the ciphertext. The tag is appended, so
        // at least one byte must follow the nonce.
        require(encrypted.size > 12) { "Relay-Anhang ist unvollstaendig." }
        val nonce = encrypted.copyOfRange(0, 12)
        val ciphertext = encrypted.copyOfRange(12, encrypted.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        // doFinal verifies the 128-bit tag and throws on a wrong key or altered data, so no
        // unauthenticated plaintext is returned.
        val plaintext = cipher.doFinal(ciphertext)
        val expectedHash = payload.sha256Hex?.trim()?.lowercase().orEmpty()
        // The hash is optional. A null or blank value skips the check, and case and surrounding
        // whitespace are ignored.
        if (expectedHash.isNotEmpty()) {
            check(sha256Hex(plaintext) == expectedHash) { "Relay-Anhang Hash stimmt nicht." }
        }
        return plaintext
    }

    private suspend fun downloadAndDecryptRelayPayloadToFile(
        payload: ParsedAlneMexChatPayload,
        target: File,
        replaceExisting: Boolean,
        onProgress: (RelayDownloadProgressEvent) -> Unit = {}
    ): Long {
        // The context is captured so ensureActive can be called inside the non-suspending lambda
        // below.
        val currentJob = coroutineContext
        val downloadUrl = payload.downloadUrl ?: throw IllegalArgumentException("Relay-Anhang enthaelt keine Download-URL.")
        val key = Base64.getDecoder().decode(payload.keyBase64 ?: throw IllegalArgumentException("Relay-Anhang enthaelt keinen Schluessel."))
        val encryptedFile = getEncryptedBlobFile(
            downloadUrl = downloadUrl,
            relayUser = payload.relayUser,
            relayPassword = payload.relayPassword,
            expectedSizeBytes = payload.sizeBytes?.takeIf { it > 0L },
            onProgress = onProgress
        )
        try {
            currentJob.ensureActive()
            require(encryptedFile.length() > 12L) { "Relay-Anhang ist unvollstaendig." }
            target.parentFile?.mkdirs()
            val temporary = File.createTempFile(target.nameWithoutExtension, ".part", target.parentFile)
            return runWithRelayOwnedTemporaryFile(temporary) { ownedTemporary ->
                val digest = MessageDigest.getInstance("SHA-256")
                var sizeBytes = 0L
                encryptedFile.inputStream().use { encryptedInput ->
                    val nonce = ByteArray(12)
                    readFully(encryptedInput, nonce)
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                    // A missing or non-positive size becomes 1, so progress never reports a zero
                    // total.
                    val totalBytes = payload.sizeBytes?.takeIf { it > 0L } ?: 1L
                    onProgress(RelayDownloadProgressEvent(0L, totalBytes, RelayDownloadPhase.Finalizing))
                    CipherInputStream(encryptedInput, cipher).use { plainInput ->
                        FileOutputStream(ownedTemporary).use { output ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                // Cancellation is checked before and after each blocking read, so
                                // a cancelled job stops without writing the chunk it just read.
                                currentJob.ensureActive()
                                val count = plainInput.read(buffer)
                                if (count < 0) break
                                currentJob.ensureActive()
                                output.write(buffer, 0, count)
                                digest.update(buffer, 0, count)
                                sizeBytes += count.toLong()
                            }
                        }
                    }
                }
                val expectedHash = payload.sha256Hex?.trim()?.lowercase().orEmpty()
                val actualHash = digest.digest().joinToString("") { "%02x".format(it) }
                // The target is only replaced after the whole stream is decrypted and the hash
                // matches. Otherwise the temporary file is handed back to
                // runWithRelayOwnedTemporaryFile instead.
                check(expectedHash.isEmpty() || actualHash == expectedHash) { "Relay-Anhang Hash stimmt nicht." }
                currentJob.ensureActive()
                WalletV2AdvancedPersistenceGate.withExternalMutation {
                    publishRelayOwnedTemporaryFile(ownedTemporary, target, sizeBytes, actualHash, replaceExisting)
                }
                sizeBytes
            }
        } finally {
            // The encrypted download is removed on success, failure and cancellation alike.
            encryptedFile.delete()
        }
    }

    @Throws(IOException::class)
    private fun readFully(input: FileInputStream, target: ByteArray) {
        var offset = 0
        while (offset < target.size) {
            // read may return fewer bytes than requested, so the loop continues until the nonce is
            // full. End of stream before 12 bytes counts as a truncated attachment.
            val count = input.read(target, offset, target.size - offset)
            if (count < 0) {
                throw IllegalStateException("Relay-Anhang ist unvollstaendig.")
            }
            offset += count
        }
    }

    /**
     * Endpoints shared by several configs are kept once, at their first position. They are
     * reordered by health only when health recording is enabled.
     */
    private suspend fun orderedUploadEndpoints(): List<AlneMexRelayEndpointConfig> {
        val result = mutableListOf<AlneMexRelayEndpointConfig>()
        val seen = mutableSetOf<AlneMexRelayEndpointConfig>()
        for (config in uploadConfigs) {
            val endpoints = if (recordsAutomaticPoolHealth) {
                routeSelector.orderedEndpoints(config.uploadEndpoints)
            } else {
                config.uploadEndpoints
            }
            for (endpoint in endpoints) {
                if (seen.add(endpoint)) result += endpoint
            }
        }
        return result
    }

    private fun recordUploadSweepOutcome(
        successUploadUrl: String?,
        failedUploadUrls: List<String>,
        latencyMs: Double?
    ) {
        if (recordsAutomaticPoolHealth) {
            routeSelector.recordUploadSweepOutcome(successUploadUrl, failedUploadUrls, latencyMs)
        }
    }

    /**
     * Credentials are looked up across all endpoints of the credential configs, not only the
     * upload endpoints.
     */
    internal fun credentialsFor(uri: URI): Pair<String, String>? {
        return relayCredentialsFor(uri, credentialConfigs.flatMap { it.endpoints })
    }

    private suspend fun getEncryptedBlob(
        downloadUrl: String,
        relayUser: String?,
        relayPassword: String?,
        expectedSizeBytes: Long?,
        onProgress: (RelayDownloadProgressEvent) -> Unit
    ): ByteArray = withContext(Dispatchers.IO) {
        getEncryptedBlobWork(downloadUrl, relayUser, relayPassword, expectedSizeBytes, onProgress)
    }

}
