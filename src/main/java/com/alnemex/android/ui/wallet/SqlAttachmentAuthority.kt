/*
 * Decides whether a stored presentation row and a local file still match the message and
 * attachment they claim to back. Source checks compare the row's kind, scope and id against the
 * displayed message, in either the local-store or the fast-display id domain. The authority
 * builders normalize fields so that rows, and a row and a file, compare by value. The file check
 * runs on the IO dispatcher and tests size before hashing.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.MessageEntity
import com.alnemex.android.db.TimelinePayloadPresentationEntity
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.Locale
import kotlin.text.Regex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Accepts only a 64-digit lowercase hex string, the length of a SHA-256 digest. Declared hashes
 * are lowercased by the builders before they reach this check.
 */
private val sqlAttachmentSha256Regex = Regex("^[0-9a-f]{64}$")

fun TimelinePayloadPresentationEntity.matchesDisplayedDirectMessageSource(
    message: MessageEntity,
): Boolean {
    return when (sourceKind) {
        "direct" -> {
            // A direct row needs a message id in the local-store domain and a numeric sourceId
            // equal to it. A non-numeric sourceId yields null and fails.
            directChatMessageIdDomain(message.id) == DirectChatMessageIdDomain.LocalStore &&
                scopeKind == "direct" &&
                scopeId == message.conversationId &&
                sourceId.toLongOrNull() == message.id
        }
        "fast" -> {
            // A fast row matches the message's trimmed txId instead, and a null txId never equals
            // the non-null sourceId.
            directChatMessageIdDomain(message.id) == DirectChatMessageIdDomain.FastDisplay &&
                scopeKind == "direct" &&
                scopeId == message.conversationId &&
                sourceId == message.txId?.trim()
        }
        else -> false
    }
}

fun FastMessageEntity.matchesDisplayedFastMessageSource(
    message: MessageEntity,
    presentation: TimelinePayloadPresentationEntity,
): Boolean {
    return presentation.sourceKind == "fast" &&
        presentation.sourceId == fastMessageId &&
        presentation.scopeKind == "direct" &&
        presentation.scopeId == conversationId &&
        message.conversationId == conversationId &&
        message.txId?.trim() == fastMessageId &&
        message.id in setOf(
            syntheticFastMessageId(this),
            syntheticSqlFastArchiveMessageId(presentation.sourceId),
        )
}

suspend fun AlneMexDatabase.containsExactDisplayedFastMessageSource(
    message: MessageEntity,
    presentation: TimelinePayloadPresentationEntity,
): Boolean {
    // Returns false when no fast row exists for the source id, skipping all other checks.
    val fast = fastMessageDao().getByFastMessageId(presentation.sourceId) ?: return false
    return fast.matchesDisplayedFastMessageSource(message, presentation)
}

fun TimelinePayloadPresentationEntity.sqlAttachmentSourceAuthority(): SqlAttachmentSourceAuthority {
    return SqlAttachmentSourceAuthority(
        sourceKind = sourceKind,
        sourceId = sourceId,
        sourceRevision = sourceRevision,
        scopeKind = scopeKind,
        scopeId = scopeId,
        presentationKind = presentationKind,
        fileId = fileId?.trim()?.takeIf { it.isNotEmpty() },
        mimeType = mimeType?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() },
        sizeBytes = sizeBytes,
        sha256Hex = sha256Hex?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() },
        inlineContentExpected = inlineContentExpected,
    )
}

fun TimelinePayloadPresentationEntity.matchesSqlAttachmentSourceAuthority(
    expected: TimelinePayloadPresentationEntity,
): Boolean {
    // Compares the normalized values as data-class instances, so any difference in source, scope,
    // kind or file fields fails.
    return sqlAttachmentSourceAuthority() == expected.sqlAttachmentSourceAuthority()
}

fun TimelinePayloadPresentationEntity.sqlAttachmentContentAuthority(): SqlAttachmentContentAuthority {
    return SqlAttachmentContentAuthority(
        expectedSizeBytes = sizeBytes,
        expectedSha256Hex = sha256Hex?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() },
    )
}

suspend fun File.matchesSqlAttachmentContentAuthority(
    authority: SqlAttachmentContentAuthority,
    requireDeclaredHash: Boolean,
): Boolean {
    return withContext(Dispatchers.IO) {
        // Stops before touching the disk if the caller's coroutine is already cancelled.
        currentCoroutineContext().ensureActive()
        if (!isFile || !canRead()) return@withContext false
        val actualSizeBytes = length()
        // Empty files are rejected even when no size or hash is declared.
        if (actualSizeBytes <= 0L) return@withContext false

        val expectedSizeBytes = authority.expectedSizeBytes
        // A declared size must be positive and exact. For example, a declared 2048 against a
        // 2047-byte file fails before any hashing.
        if (expectedSizeBytes != null && (expectedSizeBytes <= 0L || actualSizeBytes != expectedSizeBytes)) {
            return@withContext false
        }

        val expectedSha256 = authority.expectedSha256Hex
        // With no declared hash, requireDeclaredHash alone decides the result: true rejects the
        // file, false accepts it.
        if (expectedSha256 == null) return@withContext !requireDeclaredHash
        // A malformed declared hash fails outright instead of being compared.
        if (!sqlAttachmentSha256Regex.matches(expectedSha256)) return@withContext false

        sqlAttachmentFileSha256Hex() == expectedSha256
    }
}

private suspend fun File.sqlAttachmentFileSha256Hex(): String {
    return FileInputStream(this).use { input ->
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(32 * 1024)
        while (true) {
            // Checked on each 32 KiB chunk, so hashing a large file can be cancelled partway
            // through the read.
            currentCoroutineContext().ensureActive()
            val read = input.read(buffer)
            if (read < 0) break
            if (read > 0) digest.update(buffer, 0, read)
        }
        // Masks each signed byte to 0..255, so -1 renders as ff. The result is 64 lowercase hex
        // characters, comparable with the regex-checked expectation.
        digest.digest().joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}
